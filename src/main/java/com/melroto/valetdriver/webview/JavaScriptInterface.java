package com.melroto.valetdriver.webview;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The object web pages reach as window.javascriptInterface (WebContentActivity, SubContent). It
 * keeps the screen and the WebView it was registered on. The app's Java code calls none of its
 * methods, and the pages' own calls are not part of these sources, so it exposes no
 * {@code @JavascriptInterface} methods.
 */
public class JavaScriptInterface {
    private Activity mActivity;
    private WebView mWebView;

    public JavaScriptInterface(Activity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
    }
}
