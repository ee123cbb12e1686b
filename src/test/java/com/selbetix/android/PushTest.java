/*
 * Checks that a notification message handed to PushNotificationService shows its body as a toast
 * only while MainActivity is resumed, and that a token given to onNewToken is what the web view's
 * "_nb" JavaScript interface returns. Before each test a fresh portal is started and the activity
 * launched; after it the portal is stopped. The push helper builds the message bundle and calls
 * the service directly, so no real FCM delivery is involved.
 */
package com.selbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.selbetix.android.view.JSInterfacePrimaryWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

/** Push messages shown as a toast while the app is in front, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PortalStub portal;
    private ActivityController<MainActivity> controller;
    private PushNotificationService service;

    @Before
    public void setUp() throws Exception {
        portal = AppHost.startPortal();
        controller = AppHost.launch(null);
        // Robolectric creates the service and runs its onCreate, so onMessageReceived and
        // onNewToken can be called on it like a live service.
        service = Robolectric.setupService(PushNotificationService.class);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * Only the notification flag and body are set, so the toast text asserted later is exactly the
     * body passed in.
     */
    private void push(String body) throws Exception {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1"); // a notification message, as FCM delivers it
        data.putString("gcm.n.body", body);
        service.onMessageReceived(new RemoteMessage(data));
        AppHost.await(() -> true);
    }

    @Test
    public void messageWhileInFrontShowsAToastNoneAfterPauseAndAgainAfterResume() throws Exception {
        push("Your appointment is confirmed");
        assertEquals("Your appointment is confirmed", ShadowToast.getTextOfLatestToast());

        controller.pause();
        // The reset is needed because the first toast would otherwise still be the latest one, and
        // the null check below would fail even if the paused push showed nothing.
        ShadowToast.reset();
        push("Groomed and ready");
        assertNull(ShadowToast.getLatestToast());

        // After resume the same push path shows a toast again, so toasts are gated on the resumed
        // state and not turned off for good by the pause.
        controller.resume();
        push("See you tomorrow");
        assertEquals("See you tomorrow", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedTokenTaskIsLoggedAndANewTokenIsWhatThePageReads() throws Exception {
        // No Google services here: FirebaseMessaging's token task fails, and the app goes on.
        AppHost.await(() -> ShadowLog.getLogsForTag("PAW").stream()
                .anyMatch(log -> log.msg.equals("Fetching FCM registration token failed")));
        // The token arrives only after the failed fetch has been logged, so the value read below
        // can only have come from this call.
        service.onNewToken("token-from-firebase");
        MainActivity activity = controller.get();
        // The interface is polled for until it is registered, then cast to its own type to read
        // the stored token.
        AppHost.await(() -> Shadows.shadowOf(activity.mWebView).getJavascriptInterface("_nb") != null);
        JSInterfacePrimaryWebView nb =
                (JSInterfacePrimaryWebView) Shadows.shadowOf(activity.mWebView).getJavascriptInterface("_nb");
        assertEquals("token-from-firebase", nb.getPushToken());
    }
}
