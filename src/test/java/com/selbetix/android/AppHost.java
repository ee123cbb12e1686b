package com.selbetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.provider.FirebaseInitProvider;
import com.selbetix.android.viewmodel.MainViewModal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import portal.PortalStub;

/**
 * The host's part, for the start and the tests: points the app at the portal stand-in and launches
 * MainActivity from the launcher intent.
 */
public final class AppHost {
    private AppHost() {
    }

    public static String appProfileId() {
        return RuntimeEnvironment.getApplication().getString(R.string.app_profile_id);
    }

    /** Starts the portal stand-in, holding the app's profile, and points the app's http calls at it. */
    public static PortalStub startPortal(String... whiteList) throws Exception {
        PortalStub portal = new PortalStub();
        // The profile id comes from the app's own resources, so the portal holds exactly the
        // profile the app asks for.
        portal.profiles.put(appProfileId(), Arrays.asList(whiteList));
        // Net uses HttpURLConnection, which honours these properties, so every plain-http call
        // lands on the local portal whatever host the url names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        // Plain http, since http.proxyHost doesn't cover https.
        MainViewModal.webViewProtocol = "http://";
        return portal;
    }

    /** Launches MainActivity from the launcher intent, with the given extras (or none). */
    public static ActivityController<MainActivity> launch(Bundle extras) {
        // Robolectric doesn't run content providers by itself; this one sets up Firebase before
        // the activity uses it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent with its action and category, as the device would send it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) intent.putExtras(extras);
        // setup runs create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds; the portal is called on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 seconds, before timing out.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Work posted from worker threads runs only when the paused main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle so work posted just as the condition turned true has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The message of the modal that shows now, or null. */
    public static String modalMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        // android.R.id.message is the AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the modal that shows now. */
    public static void pressModal(int whichButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
        // Runs what the click posted before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
