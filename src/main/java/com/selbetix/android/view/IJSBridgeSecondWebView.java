package com.selbetix.android.view;

/**
 * What the second web view's page can reach through _nb.
 */
public interface IJSBridgeSecondWebView {
    /**
     * The only calls the second view's page gets; the rest of IJSBridge stays with the main page.
     */
    void dismissSecondWebView();

    void printSecondWebView();
}
