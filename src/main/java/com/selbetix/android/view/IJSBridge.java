/*
 * Each page call on the main web view's _nb is forwarded unchanged by JSInterfacePrimaryWebView to
 * the matching method here. The same implementer also hands out that interface and its Activity.
 */
package com.selbetix.android.view;

import android.app.Activity;

/**
 * What the main web view's page can reach through _nb.
 */
public interface IJSBridge {
    void showSecondWebView(String url);

    void dismissSecondWebView();

    void printSecondWebView();

    void autoPrintSecondWebView(String url);

    void clearCache();

    void clearCookies();

    void cleanupCachedFiles();

    void loadHost(String host);

    void switchHost(String host, String appProfileId);

    JSInterfacePrimaryWebView getJavaScriptInterface();

    Activity getActivity();
}
