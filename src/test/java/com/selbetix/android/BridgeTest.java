/*
 * Calls the _nb bridges directly, the way page script would, under Robolectric against a
 * PortalStub started with no white-list domains. setUp launches MainActivity, waits for the main
 * view's first URL and takes the registered primary interface. Each test then checks the web
 * views' shadows, the second view's visibility and the last script the activity evaluated in the
 * main page. Two shadows replace printing: one records every adapter handed to PrintManager.print,
 * and one gives WebView a print adapter that counts onFinish calls.
 */
package com.selbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.selbetix.android.view.JSInterfacePrimaryWebView;
import com.selbetix.android.view.JSInterfaceSecondWebView;
import com.selbetix.android.view.PrintAdapterWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import portal.PortalStub;

/** The page's _nb, the second web view and printing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.RecordingPrintManager.class, BridgeTest.PrintableWebView.class})
public class BridgeTest {
    /** The device's print system: records what is handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * The list is static, so the test reads what the shadow recorded. setUp clears it so each
         * test starts from an empty list.
         */
        static final List<PrintDocumentAdapter> printed = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed.add(adapter);
            // No PrintJob is returned; the tests only look at the recorded adapter.
            return null;
        }
    }

    /** A web view with the renderer's print adapter, which Robolectric's WebView lacks; it counts finishes. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        /**
         * setUp resets this count to 0 before each test.
         */
        static int finished;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // Layout and write do nothing and never answer their callbacks. Only onFinish is
            // observed, reached through PrintAdapterWrapper.
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                     LayoutResultCallback callback, Bundle extras) {
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                    WriteResultCallback callback) {
                }

                @Override
                public void onFinish() {
                    finished++;
                }
            };
        }
    }

    private PortalStub portal;
    private MainActivity activity;
    private JSInterfacePrimaryWebView nb;

    @Before
    public void setUp() throws Exception {
        RecordingPrintManager.printed.clear();
        PrintableWebView.finished = 0;
        // No white-list domains are given; none of these tests follow links.
        portal = AppHost.startPortal();
        activity = AppHost.launch(null).get();
        // AppHost.await idles the main looper and sleeps 10 ms per round, for at most 1000 rounds,
        // about 10 s, before it fails with "timed out".
        AppHost.await(() -> shadowOf(activity.mWebView).getLastLoadedUrl() != null);
        // The shadow returns the object under the name it was registered with; the cast lets the
        // test call it like page script.
        nb = (JSInterfacePrimaryWebView) shadowOf(activity.mWebView).getJavascriptInterface("_nb");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    private WebView secondWebView() {
        return activity.findViewById(R.id.second_web_view);
    }

    private String mainJavascript() {
        // Callbacks to the page are expected as javascript: strings, so the last one evaluated
        // shows how a bridge call ended.
        return shadowOf(activity.mWebView).getLastEvaluatedJavascript();
    }

    @Test
    public void showLoadsTheSecondWebViewItsOwnBridgeDismissesItAndItShowsAgainAfterItsRendererWent() throws Exception {
        nb.showSecondWebView("http://portal.example/pz/invoice/3");
        // The condition is true at once, so the loop body never runs. The single idle after the
        // loop still runs whatever the bridge call posted to the main looper.
        AppHost.await(() -> true);
        View frame = activity.findViewById(R.id.second_web_view_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals("http://portal.example/pz/invoice/3", shadowOf(secondWebView()).getLastLoadedUrl());

        ((JSInterfaceSecondWebView) shadowOf(secondWebView()).getJavascriptInterface("_nb")).dismissSecondWebView();
        AppHost.await(() -> true);
        // The expected state is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, frame.getVisibility());

        // its renderer goes; the page can show it again
        shadowOf(secondWebView()).getWebViewClient().onRenderProcessGone(secondWebView(), null);
        nb.showSecondWebView("http://portal.example/pz/invoice/4");
        AppHost.await(() -> true);
        assertEquals("http://portal.example/pz/invoice/4", shadowOf(secondWebView()).getLastLoadedUrl());
    }

    @Test
    public void printNeedsASecondWebViewThenPrintsItAndCallsBack() throws Exception {
        // With no second view shown, printing must not reach PrintManager, and the page gets the
        // error callback instead.
        nb.printSecondWebView();
        AppHost.await(() -> true);
        assertEquals("javascript:jrSelbetix_print_second_webview_callback({\"error\":\"second webview not visible (0)\"});",
                mainJavascript());
        assertTrue(RecordingPrintManager.printed.isEmpty());

        nb.showSecondWebView("http://portal.example/pz/invoice/3");
        AppHost.await(() -> true);
        ((JSInterfaceSecondWebView) shadowOf(secondWebView()).getJavascriptInterface("_nb")).printSecondWebView();
        AppHost.await(() -> true);
        assertEquals(1, RecordingPrintManager.printed.size());
        assertEquals("javascript:jrSelbetix_print_second_webview_callback({\"status\":\"ok\"});", mainJavascript());
    }

    @Test
    public void autoPrintPrintsOnceLoadedAndDismissesWhenThePrintJobFinishes() throws Exception {
        // Auto print waits for the page: right after the call nothing has been printed.
        nb.autoPrintSecondWebView("http://portal.example/pz/invoice/3");
        AppHost.await(() -> true);
        assertTrue(RecordingPrintManager.printed.isEmpty());

        // The page finish is simulated by calling the second view's client directly; printing is
        // expected to follow it.
        shadowOf(secondWebView()).getWebViewClient().onPageFinished(secondWebView(), "http://portal.example/pz/invoice/3");
        AppHost.await(() -> !RecordingPrintManager.printed.isEmpty());
        // The adapter the print system receives is the wrapper, not the renderer's adapter.
        PrintAdapterWrapper wrapper = (PrintAdapterWrapper) RecordingPrintManager.printed.get(0);

        // This is the print system's end-of-job call. The delegate's count becomes 1, then the
        // listener hides the second view and calls the auto-print callback with ok "1".
        wrapper.onFinish();
        AppHost.await(() -> true);
        assertEquals(1, PrintableWebView.finished);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.second_web_view_frame).getVisibility());
        assertEquals("javascript:jrSelbetix_auto_print_second_webview_callback({\"ok\":\"1\"});", mainJavascript());
    }

    @Test
    public void switchHostToThePortalStandInRunsTheBackendTasksWithTheNewProfile() throws Exception {
        // The new profile is registered with an empty white list, so the portal can answer the
        // settings call for it.
        portal.profiles.put("other_profile", List.of());
        String host = "http://127.0.0.1:" + portal.port();
        nb.switchHost(host, "other_profile");
        // The switch is done once the new host's /pz/splash is loaded in the main view.
        AppHost.await(() -> (host + "/pz/splash").equals(shadowOf(activity.mWebView).getLastLoadedUrl()));
        // The new profile id is expected in the user agent, between semicolons.
        assertTrue(activity.mWebView.getSettings().getUserAgentString().contains(";app_profile_id=other_profile;"));
    }

    @Test
    public void clearCookiesAndCleanupCachedFiles() throws Exception {
        CookieManager.getInstance().setCookie("https://portal.example", "session=1");
        nb.clearCookies();
        // clearCookies is expected to have taken effect by the time it returns, with no looper
        // idle in between.
        assertNull(CookieManager.getInstance().getCookie("https://portal.example"));

        // The directory is chosen the way the app is expected to choose it: the external cache
        // when storage is mounted, else the internal cache.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? activity.getExternalCacheDir() : activity.getCacheDir();
        // A file named this way is expected to be deleted by cleanupCachedFiles.
        File cached = new File(dir, "paw.1.jpg");
        assertTrue(cached.createNewFile());
        nb.cleanupCachedFiles();
        assertFalse(cached.exists());
    }
}
