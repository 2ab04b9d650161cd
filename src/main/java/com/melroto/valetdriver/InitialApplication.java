package com.melroto.valetdriver;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melroto.valetdriver.data.CheckUpdateRequest;
import com.melroto.valetdriver.data.CheckUpdateResponse;
import com.melroto.valetdriver.network.HttpRequestor;
import com.melroto.valetdriver.network.UrlManager;
import com.melroto.valetdriver.widget.JsonUtils;
import com.melroto.valetdriver.widget.myLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start-up work of the splash screen: the device id and the FCM push token, then the update check
 * with the server. Every result comes back on the main thread through InitialListener.
 */
public class InitialApplication {
    private static final String TAG = InitialApplication.class.getSimpleName();

    /**
     * Server method of the update check (URL = UrlManager.getServerUrl + this).
     */
    private static final String METHOD_CHECK_UPDATE = "check_update";

    private Activity mActivity;
    private InitialListener mListener;

    public interface InitialListener {
        void onUpdated(String deviceid, String token);
        void onError(String msg, String deviceid);
        void responseSuccess(CheckUpdateResponse data);
        void responseFailure(CheckUpdateResponse data);
        void responseTimeout(CheckUpdateResponse data);
    }

    public InitialApplication(Activity activity, InitialListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Keeps the stored device id (a new random one on the first start), initialises Firebase from
     * the app's resources and asks Firebase Messaging for the push token. onUpdated gets the id and
     * the token; when Firebase is not configured or the token cannot be fetched, onError gets the
     * reason and the id.
     */
    public void initGoogleAppId() {
        final String deviceId = Common.getDefaultUUID(mActivity, UUID.randomUUID().toString());
        myLog.d(TAG, "*** initGoogleAppId deviceId: " + deviceId);

        try {
            FirebaseApp.initializeApp(mActivity.getApplicationContext());

            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(mActivity, token -> {
                        myLog.d(TAG, "*** FCM token: " + token);
                        if (TextUtils.isEmpty(token)) {
                            notifyError(null, deviceId);
                        } else if (mListener != null) {
                            mListener.onUpdated(deviceId, token);
                        }
                    })
                    .addOnFailureListener(mActivity, e -> {
                        myLog.e(TAG, "*** FCM token failed: " + e.getMessage());
                        notifyError(e.getMessage(), deviceId);
                    });
        } catch (Exception e) {
            // No default FirebaseApp: the resources hold no Firebase project settings.
            e.printStackTrace();
            myLog.e(TAG, "*** Firebase: " + e.getMessage());
            notifyError(e.getMessage(), deviceId);
        }
    }

    private void notifyError(String reason, String deviceId) {
        String msg = mActivity.getResources().getString(R.string.conn_issue_desc2);
        if (!TextUtils.isEmpty(reason)) {
            msg = msg + "\n(" + reason + ")";
        }
        if (mListener != null) {
            mListener.onError(msg, deviceId);
        }
    }

    /**
     * Sends the update check. responseSuccess when the server answers "Y", responseFailure for any
     * other answer or a network error (data null then), responseTimeout when no answer came within
     * 30 seconds (data null).
     */
    public void checkAppUpdate(CheckUpdateRequest request) {
        myLog.d(TAG, "*** checkAppUpdate: " + request.toString());
        new CheckUpdateTask(request).execute(UrlManager.getServerUrl(mActivity), METHOD_CHECK_UPDATE);
    }

    private class CheckUpdateTask extends AsyncTask<String, String, CheckUpdateResponse> {
        private JSONObject requestBody;
        // Set once a result or the timeout has been reported, so the listener hears only one.
        private boolean isReported = false;

        CheckUpdateTask(CheckUpdateRequest request) {
            requestBody = JsonUtils.mapToJson(request.getRequestParameterMap());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            timeoutHandler.postDelayed(timeoutCheckRunnable, 30000L);
        }

        @Override
        protected CheckUpdateResponse doInBackground(String... params) {
            String serverUrl = "";
            String method = "";
            StringBuffer sb = new StringBuffer("");
            CheckUpdateResponse result = null;

            if (params.length > 0) serverUrl = params[0];
            if (params.length > 1) method = params[1];

            String jsonString = "";
            if (requestBody != null) jsonString = requestBody.toString();
            myLog.d(TAG, "*** URL:" + serverUrl + method);
            myLog.d(TAG, "*** body(\n" + jsonString + ")");

            if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(method)) {
                try {
                    URL url = new URL(serverUrl + method);
                    HttpRequestor httpRequester = new HttpRequestor(url, 30);
                    InputStream is = httpRequester.sendPost("application/json", jsonString);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String str;
                    while ((str = reader.readLine()) != null) {
                        sb.append(str + "\n");
                    }
                    reader.close();
                    is.close();

                    myLog.d(TAG, "*** value=" + sb.toString());
                    if (!TextUtils.isEmpty(sb.toString())) result = getResponseData(sb.toString());

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CheckUpdateResponse result) {
            super.onPostExecute(result);
            timeoutHandler.removeCallbacks(timeoutCheckRunnable);
            if (isReported || mListener == null) return;
            isReported = true;

            if (result != null && "Y".equalsIgnoreCase(result.getResponseYn())) {
                mListener.responseSuccess(result);
            } else {
                mListener.responseFailure(result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            timeoutHandler.removeCallbacks(timeoutCheckRunnable);
        }

        private Handler timeoutHandler = new Handler();
        private Runnable timeoutCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (isReported || mListener == null) return;
                isReported = true;
                mListener.responseTimeout(null);
            }
        };

        /**
         * Base fields first; the check's own fields only when the answer is "Y".
         */
        private CheckUpdateResponse getResponseData(String value) {
            CheckUpdateResponse data = new CheckUpdateResponse();
            try {
                JSONObject jRoot = new JSONObject(value);
                for (String key : data.baseFields) {
                    if (jRoot.has(key)) data.setBase(key, jRoot.getString(key));
                }

                if ("Y".equalsIgnoreCase(data.getResponseYn())) {
                    for (String key : data.fields) {
                        if (jRoot.has(key)) data.set(key, jRoot.getString(key));
                    }
                }
                myLog.d(TAG, "*** " + data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                data.setMessage(mActivity.getResources().getString(R.string.server_json_data_error) +
                        "\n" + e.getMessage());
            }
            return data;
        }
    }
}
