/*
 * Registered on the main web view as _nb. Every void method passes the page's arguments unchanged
 * to the IJSBridge. The two getters answer on their own: the push token comes from MainViewModal's
 * static field, and the notification flag comes from the view modal given here. Calls from page
 * script arrive on the WebView's own thread, not the UI thread.
 */
package com.selbetix.android.view;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selbetix.android.viewmodel.MainViewModal;

/**
 * The main web view's _nb object: hands the page's calls to the bridge.
 */
public class JSInterfacePrimaryWebView {
    private final IJSBridge mBridge;
    private final MainViewModal mViewModal;

    /**
     * Only the bridge and the view modal are kept; the web view argument is not stored.
     */
    public JSInterfacePrimaryWebView(WebView webView, IJSBridge bridge, MainViewModal viewModal) {
        mBridge = bridge;
        mViewModal = viewModal;
    }

    @JavascriptInterface
    public void showSecondWebView(String url) {
        mBridge.showSecondWebView(url);
    }

    @JavascriptInterface
    public void dismissSecondWebView() {
        mBridge.dismissSecondWebView();
    }

    @JavascriptInterface
    public void printSecondWebView() {
        mBridge.printSecondWebView();
    }

    @JavascriptInterface
    public void autoPrintSecondWebView(String url) {
        mBridge.autoPrintSecondWebView(url);
    }

    @JavascriptInterface
    public void clearCache() {
        mBridge.clearCache();
    }

    @JavascriptInterface
    public void clearCookies() {
        mBridge.clearCookies();
    }

    @JavascriptInterface
    public void cleanupCachedFiles() {
        mBridge.cleanupCachedFiles();
    }

    @JavascriptInterface
    public void loadHost(String host) {
        mBridge.loadHost(host);
    }

    @JavascriptInterface
    public void switchHost(String host, String appProfileId) {
        mBridge.switchHost(host, appProfileId);
    }

    /**
     * This is null until PushNotificationService.onNewToken has stored a token. The field is
     * static, so every _nb instance returns the same value.
     */
    @JavascriptInterface
    public String getPushToken() {
        return MainViewModal.pushToken;
    }

    /**
     * Returns whatever MainViewModal.setNotificationsEnabled last stored. MainActivityTest reads
     * it here after the rationale dialog and after a permission grant.
     */
    @JavascriptInterface
    public boolean getNotificationsEnabled() {
        return mViewModal.isNotificationsEnabled();
    }
}
