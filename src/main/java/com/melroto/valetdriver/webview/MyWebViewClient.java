package com.melroto.valetdriver.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.widget.myLog;

import java.net.URISyntaxException;

/**
 * Keeps web pages (http, https, file) inside the WebView and hands every other link to the
 * phone: tel: to the dialer, mailto: to a mail app, intent: to the app it names, and market:,
 * sms: and the rest to whatever app views them.
 */
public class MyWebViewClient extends WebViewClient {
    private String TAG = MyWebViewClient.class.getSimpleName();

    public MyWebViewClient() {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
            // the WebView loads it itself
            return false;
        }

        Context context = view.getContext();
        try {
            if ("intent".equalsIgnoreCase(scheme)) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // a page may only open what a browser could open
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The app is missing: the page's fallback address, else the app's store page.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                    } else if (!TextUtils.isEmpty(intent.getPackage())) {
                        Common.appDownload(context, intent.getPackage());
                    }
                }
                return true;
            }

            Intent intent;
            if ("tel".equalsIgnoreCase(scheme)) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
            } else if ("mailto".equalsIgnoreCase(scheme)) {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            myLog.e(TAG, "*** can not open url: " + url + " (" + e.getMessage() + ")");
        }
        return true;
    }
}
