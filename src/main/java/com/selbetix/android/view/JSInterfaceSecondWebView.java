package com.selbetix.android.view;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selbetix.android.viewmodel.MainViewModal;

/**
 * The second web view's _nb object: the page can dismiss and print its own view.
 */
public class JSInterfaceSecondWebView {
    /**
     * Only dismiss and print are exposed, so a page in the second view can't load hosts or clear
     * data through _nb.
     */
    private final IJSBridgeSecondWebView mBridge;

    public JSInterfaceSecondWebView(WebView webView, IJSBridgeSecondWebView bridge, MainViewModal viewModal) {
        mBridge = bridge;
    }

    @JavascriptInterface
    public void dismissSecondWebView() {
        mBridge.dismissSecondWebView();
    }

    @JavascriptInterface
    public void printSecondWebView() {
        mBridge.printSecondWebView();
    }
}
