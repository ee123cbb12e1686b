package com.selbetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selbetix.android.view.JSInterfacePrimaryWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import portal.PortalStub;

/** MainActivity's own work: permissions, links, load errors, the renderer, uploads, downloads, full screen, pause. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PortalStub portal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // This one entry is expected to match the bare domain and its sub-domains, but not a name
        // that merely ends in the same letters.
        portal = AppHost.startPortal(".example.com");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * The controller is kept so the pause test can drive the lifecycle after launch.
     */
    private void launch() throws Exception {
        controller = AppHost.launch(null);
        activity = controller.get();
        // Waiting for the first loaded URL gives the portal call on its own thread time to finish
        // before the test acts.
        AppHost.await(() -> shadowOf(activity.mWebView).getLastLoadedUrl() != null);
    }

    private WebViewClient client() {
        return shadowOf(activity.mWebView).getWebViewClient();
    }

    private JSInterfacePrimaryWebView nb() {
        return (JSInterfacePrimaryWebView) shadowOf(activity.mWebView).getJavascriptInterface("_nb");
    }

    @Test
    public void notificationRationaleNoThanksLeavesThemOffAndAGrantTurnsThemOn() throws Exception {
        // The rationale flag is set before launch, so the explanation dialog is already showing
        // when launch returns.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        launch();
        assertEquals(activity.getString(R.string.notifications_description), AppHost.modalMessage());
        // The negative button must leave notifications off, read back through _nb.
        AppHost.pressModal(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(nb().getNotificationsEnabled());

        // A granted POST_NOTIFICATIONS result under request code 1001 must turn the flag on.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(nb().getNotificationsEnabled());
    }

    @Test
    public void linksOnTheHostOrWhiteListStayOthersOpenOutside() throws Exception {
        launch();
        // Returning false keeps a link in the web view. This covers https on the host, a
        // white-listed sub-domain, and the bare domain itself.
        assertFalse(client().shouldOverrideUrlLoading(activity.mWebView, "https://portal.example/pz/shop"));
        assertFalse(client().shouldOverrideUrlLoading(activity.mWebView, "https://booking.example.com/slot"));
        assertFalse(client().shouldOverrideUrlLoading(activity.mWebView, "https://example.com/"));

        // These leave the app: the host over http, a domain that only ends in "example.com", and
        // an unrelated domain.
        for (String outside : new String[]{"http://portal.example/pz/shop", "https://notexample.com/", "https://maps.other.org/"}) {
            assertTrue(client().shouldOverrideUrlLoading(activity.mWebView, outside));
            // Each outside link must start ACTION_VIEW carrying exactly that URL.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }

        // With activity checking on, starting an intent that nothing resolves fails. An unknown
        // scheme must then show the open-failed dialog while still returning true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(activity.mWebView, "unknownscheme://nothing"));
        assertEquals(activity.getString(R.string.open_url_intent_failed), AppHost.modalMessage());
    }

    @Test
    public void subResourceErrorsLeaveThePageAndAPage503BlanksClearsCacheShowsTheCodeAndOkReloadsTheHost() throws Exception {
        launch();
        ShadowWebView webView = shadowOf(activity.mWebView);
        // One 503 response is reused, so only isForMainFrame separates the two cases below.
        WebResourceResponse unavailable = new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", Map.of(), null);
        // Failures of sub-resources, both network errors and HTTP errors, must leave the page:
        // splash stays loaded and no dialog shows.
        client().onReceivedError(activity.mWebView, request(false), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host lookup";
            }
        });
        client().onReceivedHttpError(activity.mWebView, request(false), unavailable);
        AppHost.await(() -> true);
        assertEquals("http://portal.example/pz/splash", webView.getLastLoadedUrl());
        assertNull(AppHost.modalMessage());

        // A 503 on the main frame must load about:blank, clear the cache and show the failure text
        // with " (503)" appended.
        client().onReceivedHttpError(activity.mWebView, request(true), unavailable);
        AppHost.await(() -> true);
        assertEquals("about:blank", webView.getLastLoadedUrl());
        assertTrue(webView.wasClearCacheCalled());
        assertEquals(activity.getString(R.string.url_failed_loading) + " (503)", AppHost.modalMessage());

        // The neutral button must reload the host page.
        AppHost.pressModal(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://portal.example/pz/splash", webView.getLastLoadedUrl());
    }

    /** A request of the page (main frame) or of one of its images or scripts. */
    private static WebResourceRequest request(boolean forMainFrame) {
        // Only isForMainFrame varies; the URL is always the host's splash page.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse("http://portal.example/pz/splash");
            }

            @Override
            public boolean isForMainFrame() {
                return forMainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void rendererCrashRebuildsTheWebViewLoadsTheHostAndLogsToThePortal() throws Exception {
        launch();
        WebView crashed = activity.mWebView;
        // The detail reports a real crash, as opposed to the renderer being stopped.
        client().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        // The log is posted from a background thread, so the test waits for the portal to record
        // it.
        AppHost.await(() -> !portal.logs.isEmpty());

        // A new WebView object must replace the crashed one and load the host again.
        assertNotSame(crashed, activity.mWebView);
        assertEquals("http://portal.example/pz/splash", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.webview_renderer_gone), AppHost.modalMessage());
        // The log line must carry level MAJ and the error name.
        assertTrue(portal.logs.get(0), portal.logs.get(0).contains("\"level\":\"MAJ\""));
        assertTrue(portal.logs.get(0).contains("\"name\":\"WebView-Renderer-Gone\""));
    }

    /** The page's <input type=file accept=...>. */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        // Mimics an input that accepts several files of the given types. createIntent returns
        // null, so the test checks the intents the activity builds itself.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            @Override
            public String[] getAcceptTypes() {
                return types;
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void fileUploadStartsTheChooserHandsTheResultToThePageAndLogsAnErrorAsCri() throws Exception {
        launch();
        // The camera and image permissions are granted and a camera activity is registered for
        // ACTION_IMAGE_CAPTURE, so the chooser can offer a photo intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = value -> received[0] = value;
        WebChromeClient chrome = shadowOf(activity.mWebView).getWebChromeClient();

        // Worked case: accept ".jpg", ".pdf", ".exe" must give the content intent type "image/jpg"
        // and mime types {"image/jpg", "application/pdf"}; ".exe" is dropped.
        assertTrue(chrome.onShowFileChooser(activity.mWebView, page, accepting(".jpg", ".pdf", ".exe")));
        // The activity is started for result with a chooser intent. The content intent sits inside
        // it under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", content.getType());
        assertArrayEquals(new String[]{"image/jpg", "application/pdf"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // The first initial intent captures a photo, writing to a Uri from the app's FileProvider.
        Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photoUri = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.selbetix.android.the_pawsh_palace.fileprovider", photoUri.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // An OK result with a data Uri must reach the page's callback as a one-element array.
        activity.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        chrome.onShowFileChooser(activity.mWebView, page, accepting("image/*"));
        // A cancelled result must hand the page null.
        activity.onActivityResult(1003, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // When the page's callback throws, the activity is expected to catch it and log at level
        // CRI. The log carries the profile id, the name onActivityResultError and the exception
        // text.
        chrome.onShowFileChooser(activity.mWebView, value -> {
            throw new IllegalStateException("page went away");
        }, accepting("image/*"));
        activity.onActivityResult(1003, Activity.RESULT_CANCELED, null);
        AppHost.await(() -> !portal.logs.isEmpty());
        String entry = portal.logs.get(0);
        assertTrue(entry, entry.contains("\"level\":\"CRI\"") && entry.contains("\"app_profile_id\":\"the_pawsh_palace\""));
        assertTrue(entry, entry.contains("\"name\":\"onActivityResultError\"") && entry.contains("page went away"));
    }

    @Test
    public void downloadImageEnqueuesAndAnInvalidUrlToasts() throws Exception {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The same context-menu path runs twice: once for a valid image URL and once for text that
        // is not a URL.
        for (String url : new String[]{"https://portal.example/img/dog.png", "not a url"}) {
            shadowOf(activity.mWebView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // Menu item 100 must be titled "Download Image"; performing it starts the download
            // attempt.
            activity.onCreateContextMenu(menu, activity.mWebView, null);
            assertEquals("Download Image", menu.findItem(100).getTitle());
            menu.performIdentifierAction(100, 0);
        }
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Only the valid URL may be enqueued with DownloadManager.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("https://portal.example/img/dog.png"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        // The first attempt's toast must have shown, and the invalid one must be the latest toast.
        assertTrue(ShadowToast.showedToast("Downloading image..."));
        assertEquals("Not a valid image or url.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullScreenVideoAndTheBackKey() throws Exception {
        launch();
        View video = new View(activity);
        boolean[] hidden = {false};
        // Showing a custom view must hide the web view (GONE) and show the full-screen container.
        shadowOf(activity.mWebView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        View container = activity.findViewById(R.id.fullscreenContainer);
        assertEquals(View.GONE, activity.mWebView.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());

        // Back must first leave full screen, running the hide callback, before any web history
        // step.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertEquals(View.GONE, container.getVisibility());

        // With history available, back must call goBack exactly once.
        shadowOf(activity.mWebView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());

        // With the second view open, back must dismiss it instead of stepping back, so the goBack
        // count stays 1.
        nb().showSecondWebView("http://portal.example/pz/invoice/3");
        AppHost.await(() -> true);
        activity.onBackPressed();
        AppHost.await(() -> true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.second_web_view_frame).getVisibility());
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
    }

    @Test
    public void pauseAndStopTellTheWebViewAndThePage() throws Exception {
        launch();
        // Pause must reach the web view's onPause. Stop must tell the page through a script
        // evaluated after the looper idles.
        controller.pause();
        assertTrue(shadowOf(activity.mWebView).wasOnPauseCalled());
        controller.stop();
        AppHost.await(() -> true);
        assertEquals("javascript:jrSelbetix_app_moved_to_background();", shadowOf(activity.mWebView).getLastEvaluatedJavascript());
    }
}
