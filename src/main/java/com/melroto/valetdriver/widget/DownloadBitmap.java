/*
 * Fetches one image over HTTP on a background thread and hands the decoded Bitmap, or an error
 * text, to the caller's Handler. The work follows the AsyncTask order. onPreExecute resets and
 * shows the progress bar on the UI thread. doInBackground reads the whole body into memory and
 * publishes percentages. onPostExecute or onCancelled then hides the bar. The errorMessage field
 * carries the failure text from the background thread to onPostExecute.
 */
package com.melroto.valetdriver.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the picture at the given URL. The handler then gets message 0 with the Bitmap in obj,
 * or message 1 with a String to show. The progress bar, if any, shows while loading and follows
 * the download when the server sends a length; it is hidden at the end or on cancel.
 */
public class DownloadBitmap extends AsyncTask<String, Integer, Bitmap> {
    private String TAG = DownloadBitmap.class.getSimpleName();

    private ProgressBar progressBar;
    private Handler resultHandler;
    private String errorMessage;

    /**
     * The context is not needed for the download itself.
     */
    public DownloadBitmap(Context context, ProgressBar progressBar, Handler resultHandler) {
        super();
        this.progressBar = progressBar;
        this.resultHandler = resultHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            // Only the first argument passed to execute is read; any further URLs are ignored.
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            //timeout(network time) 30초 설정
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);

            // getResponseCode sends the request. Any status other than 200, such as 404, ends with
            // a null result and an error text that holds the code.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                myLog.e(TAG, "*** download failed: " + responseCode + " " + params[0]);
                errorMessage = "이미지를 받을 수 없습니다. (" + responseCode + ")";
                return null;
            }

            // The length is -1 when the server sends none. In that case no progress is published
            // and the bar stays at 0.
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                int loaded = 0;
                while ((read = in.read(buffer)) != -1) {
                    // Checked between reads so that a cancel stops the loop early. The null result
                    // is then not delivered, because a cancelled task calls onCancelled instead of
                    // onPostExecute.
                    if (isCancelled()) return null;
                    out.write(buffer, 0, read);
                    loaded += read;
                    if (total > 0) {
                        // The multiplication is done in long so that large files do not overflow
                        // int. For example, 8192 of 20000 bytes gives 819200 / 20000 = 40 percent.
                        publishProgress((int) (loaded * 100L / total));
                    }
                }
            } finally {
                // The stream is closed even when the loop returns early or throws.
                in.close();
            }

            byte[] data = out.toByteArray();
            // decodeByteArray returns null for bytes that are not a picture. That case gets its
            // own error text and still reaches the handler as message 1.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                errorMessage = "이미지 데이터 오류입니다.";
            }
            return bitmap;
        } catch (IOException e) {
            myLog.e(TAG, "*** download error: " + e.getMessage());
            errorMessage = "이미지 I/O 오류입니다.";
            return null;
        } finally {
            if (conn != null) {
                // Disconnect runs on every exit path, including the early returns above.
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (progressBar != null) {
            progressBar.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        hideProgress();

        // Without a handler, the result is dropped after the bar is hidden.
        if (resultHandler == null) return;
        // obtainMessage sets this handler as the target, so sendMessage delivers the message on
        // the handler's own thread.
        Message msg = resultHandler.obtainMessage();
        if (bitmap != null) {
            msg.what = 0;
            msg.obj = bitmap;
        } else {
            msg.what = 1;
            msg.obj = errorMessage;
        }
        resultHandler.sendMessage(msg);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        hideProgress();
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
