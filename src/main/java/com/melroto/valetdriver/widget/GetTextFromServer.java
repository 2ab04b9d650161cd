/*
 * Loads several text documents one after another on a background thread and writes each result
 * into a view of the given Activity. Each view is looked up by id only when the results arrive.
 * onPreExecute shows an optional progress view, and doInBackground calls readText once per URL.
 * onPostExecute then hides the progress view and fills the views, while onCancelled only hides it.
 */
package com.melroto.valetdriver.widget;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the text (UTF-8) of each URL and puts it into the TextView with the same position in
 * textViewIds (execute(url1, url2, ...) with ids 1, 2, ...). HTML answers (Content-Type text/html)
 * are shown as formatted text, others as they are. A URL that fails leaves its view unchanged.
 */
public class GetTextFromServer extends AsyncTask<String, Void, CharSequence[]> {
    private String TAG = GetTextFromServer.class.getSimpleName();

    private Activity mActivity;
    /**
     * Id of a view shown while loading; 0 for none.
     */
    private int progressViewId;
    private int[] textViewIds;

    public GetTextFromServer(Activity activity, int progressViewId, int... textViewIds) {
        super();
        this.mActivity = activity;
        this.progressViewId = progressViewId;
        this.textViewIds = textViewIds;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setProgressVisibility(View.VISIBLE);
    }

    @Override
    protected CharSequence[] doInBackground(String... urls) {
        // There is one slot per URL. A slot stays null when its load fails, or when a cancel
        // stopped the loop before reaching it.
        CharSequence[] texts = new CharSequence[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // URLs are loaded in sequence, so a cancel takes effect only between two loads.
            if (isCancelled()) break;
            texts[i] = readText(urls[i]);
        }
        return texts;
    }

    @Override
    protected void onPostExecute(CharSequence[] texts) {
        super.onPostExecute(texts);
        setProgressVisibility(View.GONE);

        // Stops at the shorter of the two arrays. For example, three URLs with two ids fill two
        // views, and the third text is dropped.
        for (int i = 0; i < textViewIds.length && i < texts.length; i++) {
            if (texts[i] == null) continue;
            // Views are looked up here, on the UI thread. An id that is not found, or whose view
            // is not a TextView, is skipped.
            View view = mActivity.findViewById(textViewIds[i]);
            if (view instanceof TextView) {
                ((TextView) view).setText(texts[i]);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(int visibility) {
        // Id 0 means there is no progress view, so nothing is looked up.
        if (progressViewId == 0) return;
        View progress = mActivity.findViewById(progressViewId);
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }

    /**
     * The text at url, or null when it can not be read.
     */
    @SuppressWarnings("deprecation")
    private CharSequence readText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            //timeout(network time) 30초 설정
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);

            int responseCode = conn.getResponseCode();
            // Any status other than 200 gives null, which later leaves the matching view
            // untouched.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                myLog.e(TAG, "*** text load failed: " + responseCode + " " + url);
                return null;
            }

            // Read before the body. It may be null when the server sends no Content-Type.
            String contentType = conn.getContentType();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // The bytes are decoded as UTF-8 whatever charset the Content-Type names.
            String text = new String(out.toByteArray(), "UTF-8");

            // A case-insensitive substring test, so "text/html; charset=UTF-8" matches, and so
            // does "TEXT/HTML".
            if (contentType != null && contentType.toLowerCase().contains("html")) {
                // Android 7 and later use the overload that takes a mode. Older versions fall back
                // to the deprecated one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                }
                return Html.fromHtml(text);
            }
            return text;
        } catch (IOException e) {
            myLog.e(TAG, "*** text load error: " + url + " (" + e.getMessage() + ")");
            return null;
        } finally {
            if (conn != null) {
                // Runs on every exit, including the early return and the IOException path.
                conn.disconnect();
            }
        }
    }
}
