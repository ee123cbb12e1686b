package com.selbetix.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalStub;

/**
 * The start, not a test: Robolectric hosts the app. Run by `mvn -q test -Dtest=AppStart`.
 * Starts the portal stand-in, launches MainActivity and prints what the web view loaded once the
 * backend tasks are done.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // ".example.com" keeps example.com and its sub-domains in the web view.
        PortalStub portal = AppHost.startPortal(".example.com");
        try {
            MainActivity activity = AppHost.launch(null).get();
            ShadowWebView webView = shadowOf(activity.mWebView);
            // The host is loaded only after the backend tasks reached the portal and called back.
            AppHost.await(() -> webView.getLastLoadedUrl() != null);
            System.out.println("Loaded host: " + webView.getLastLoadedUrl());
            System.out.println("Headers: " + webView.getLastAdditionalHttpHeaders());
            System.out.println("User agent: " + activity.mWebView.getSettings().getUserAgentString());
        } finally {
            // Frees the portal's port even when launching or waiting fails.
            portal.stop();
        }
    }
}
