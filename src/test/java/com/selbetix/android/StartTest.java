/*
 * Checks how MainActivity starts: the first page load with its headers, user agent, JavaScript
 * interface, notification channel and permission request; the retry modal shown when the portal
 * answers with an error; and a push "url" extra that is loaded once or opened outside. Each test
 * launches its own activity through AppHost.launch, with or without extras, then polls until the
 * web view has loaded a URL before asserting. Every test gets a new portal in setUp, and tearDown
 * stops it.
 */
package com.selbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selbetix.android.viewmodel.MainViewModal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;

import portal.PortalStub;

/** The start with the backend tasks, the push deep link and the error log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PortalStub portal;

    @Before
    public void setUp() throws Exception {
        portal = AppHost.startPortal(".example.com");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    @Test
    public void startLoadsHostWithPortalSettingsHeadersAndUserAgent() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        ShadowWebView webView = shadowOf(activity.mWebView);
        AppHost.await(() -> webView.getLastLoadedUrl() != null);

        assertEquals("http://portal.example/pz/splash", webView.getLastLoadedUrl());
        assertEquals(Map.of("xclientplatform", "android", "xclienttype", "phone", "xclientversion", "1.10.1"),
                webView.getLastAdditionalHttpHeaders());
        // The unique id is read from the "settings" preferences and not fixed in the test, since
        // PortalStub hands out a random UUID for any id it has not issued; the user agent must end
        // with that same id.
        String uniqueId = activity.getSharedPreferences("settings", 0).getString("appUniqueId", null);
        assertNotNull(uniqueId);
        assertTrue(activity.mWebView.getSettings().getUserAgentString().endsWith(
                ";app_profile_id=the_pawsh_palace;client_platform=android;client_type=phone;client_version=1.10.1"
                        + ";app_unique_id=" + uniqueId));
        assertNotNull(webView.getJavascriptInterface("_nb"));
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
        // Only the request code of the last permission request is checked, not which permission
        // was asked for.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void portalErrorShowsRetryModalWhoseOkRunsTheBackendTasksAgain() throws Exception {
        // With no profiles held, PortalStub answers the settings call with 404, which the modal
        // message shows as "(404)", and no page is loaded.
        portal.profiles.clear();
        MainActivity activity = AppHost.launch(null).get();
        AppHost.await(() -> AppHost.modalMessage() != null);
        assertEquals("An error occurred. Will try again. (404)", AppHost.modalMessage());
        assertNull(shadowOf(activity.mWebView).getLastLoadedUrl());

        // Restoring the profile with an empty white list makes the next settings call succeed, so
        // pressing the neutral button must rerun the backend tasks and load the splash page.
        portal.profiles.put(AppHost.appProfileId(), List.of());
        AppHost.pressModal(DialogInterface.BUTTON_NEUTRAL);
        AppHost.await(() -> shadowOf(activity.mWebView).getLastLoadedUrl() != null);
        assertEquals("http://portal.example/pz/splash", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void pushDeepLinkIsLoadedInsteadOfTheHostOnceIfTheLinkPolicyKeepsIt() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("url", "https://portal.example/pz/appointments/7");
        MainActivity activity = AppHost.launch(extras).get();
        AppHost.await(() -> shadowOf(activity.mWebView).getLastLoadedUrl() != null);

        assertEquals("https://portal.example/pz/appointments/7", shadowOf(activity.mWebView).getLastLoadedUrl());
        // The view model's deep link is null after loading, so a second start would not load it
        // again.
        assertNull(MainViewModal.getPNDeeplinkUrlToLoad());

        // a link off the host and the white list opens outside; the web view gets the host
        extras.putString("url", "https://elsewhere.test/offer");
        // The same extras bundle is reused with only its "url" replaced.
        MainActivity other = AppHost.launch(extras).get();
        AppHost.await(() -> shadowOf(other.mWebView).getLastLoadedUrl() != null);
        assertEquals("http://portal.example/pz/splash", shadowOf(other.mWebView).getLastLoadedUrl());
        // The link went to the next started activity as its data, while the web view loaded the
        // host.
        assertEquals("https://elsewhere.test/offer", shadowOf(other).getNextStartedActivity().getDataString());
    }
}
