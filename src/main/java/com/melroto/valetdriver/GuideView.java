package com.melroto.valetdriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melroto.valetdriver.widget.myLog;

/**
 * Full text of one of the terms. Extras: "title" (String) for the header, and "contentUrl", the id
 * of the string resource that holds the address of the terms page, which is shown in the web view.
 */
public class GuideView extends Activity {
    private static final String TAG = GuideView.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        String title = getIntent().getStringExtra("title");
        int contentUrl = getIntent().getIntExtra("contentUrl", 0);

        TextView topTitle = findViewById(R.id.sub_top_title);
        topTitle.setText(title);

        View backBox = findViewById(R.id.sub_top_back_btn_box);
        backBox.setVisibility(View.VISIBLE);
        backBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (contentUrl != 0) {
            String url = getResources().getString(contentUrl);
            myLog.d(TAG, "*** guide url: " + url);
            initWebView(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(String url) {
        WebView webView = findViewById(R.id.guide_webview);
        // Links in the terms open inside this view.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.loadUrl(url);
    }
}
