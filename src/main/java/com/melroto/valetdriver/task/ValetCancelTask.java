/*
 * Sends a call-cancellation request as a JSON POST on a background thread and reports the parsed
 * reply to the caller's Handler. The constructor converts the request's parameter map into the
 * body. onPreExecute shows an optional progress dialog and arms a 30-second timer, and
 * doInBackground posts to params[0] + params[1]. getResponseData copies the common fields through
 * getResponse and, for a "Y" reply, the top-level keys named in ValetCancelResponse.fields.
 * onPostExecute clears the dialog and timer and sends what=0 or 1, while the timer sends what=2.
 */
package com.melroto.valetdriver.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.melroto.valetdriver.R;
import com.melroto.valetdriver.data.ResponseBase;
import com.melroto.valetdriver.data.ValetCancelRequest;
import com.melroto.valetdriver.data.ValetCancelResponse;
import com.melroto.valetdriver.network.HttpRequestor;
import com.melroto.valetdriver.widget.JsonUtils;
import com.melroto.valetdriver.widget.myLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 호출취소(예약) Task
 *
 */
public class ValetCancelTask extends AsyncTask<String, String, ValetCancelResponse> {
    private String TAG = ValetCancelTask.class.getSimpleName();

    private Activity mActivity;

    private boolean isShowProgress = true;

    private ProgressDialog progressDialog = null;
    /**
     * Binds to the Looper of the constructing thread, so the task has to be created on a Looper
     * thread such as the main thread.
     */
    private Handler timeoutHandler = new Handler();
    private JSONObject requestBody;

    /**
     * Receives what=0 when responseYn is "Y" in any case, 1 for other or null results (both with
     * obj set to the result), and 2 from the timer.
     */
    private Handler resultHandler;

    public ValetCancelTask(Activity activity, ValetCancelRequest request, boolean isShowProgress, Handler handler) {
        this.mActivity = activity;
        this.isShowProgress = isShowProgress;
        this.resultHandler = handler;
        this.requestBody = JsonUtils.mapToJson(request.getRequestParameterMap());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (isShowProgress) {
            progressDialog = new ProgressDialog(this.mActivity);
            // The transparent background lets only the custom layout show.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Shown before setContentView so the custom layout replaces the content ProgressDialog
            // sets up on its first show.
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progressdialog_process);
            TextView progressTitle = progressDialog.findViewById(R.id.cpp_progress_message);
            progressTitle.setText(this.mActivity.getResources().getString(R.string.server_loading_message));
            // Cancelling the dialog only dismisses it; the task keeps running.
            progressDialog.setCancelable(true);
        }
        // The timer is removed in onPostExecute and onCancelled; otherwise it fires after 30000
        // ms.
        timeoutHandler.postDelayed(timeoutCheckRunnable, 30000L);

    }

    @Override
    protected ValetCancelResponse doInBackground(String... params) {
        String serverAddress = "";

        try {
            String body = "";
            StringBuffer output = new StringBuffer("");

            String baseURL = "";
            String userAPI = "";

            // params[0] is the base address and params[1] the API path; if either is missing or
            // empty, no request is sent and the result is null.
            if (params.length > 0) {
                baseURL = params[0];
            }
            if (params.length > 1) {
                userAPI = params[1];
            }
            if (requestBody != null) {
                body = requestBody.toString();
            }

            myLog.d(TAG, "*** URL:" + baseURL + userAPI);
            myLog.d(TAG, "*** body(\n" + body + ")");
            if (!TextUtils.isEmpty(baseURL) && !TextUtils.isEmpty(userAPI)) {
                // Joined with no separator, so the arguments themselves must supply any slash.
                serverAddress = baseURL + userAPI;

                URL url = new URL(serverAddress);

                int timeoutSeconds = 30;
                HttpRequestor requestor = new HttpRequestor(url, timeoutSeconds);
                InputStream responseInputStream = requestor.sendPost("application/json", body);

                BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));

                String line;
                // Rebuilds the reply line by line with "\n" endings; an empty stream leaves output
                // empty and the method returns null.
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                    output.append("\n");
                }
                reader.close();

                responseInputStream.close();
                body = output.toString();
                myLog.d(TAG, "*** value=" + output.toString());
                if (!TextUtils.isEmpty(output.toString())) {
                    return getResponseData(body);
                }
            } else {
                return null;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();

        }
        return null;
    }

    @Override
    protected void onPostExecute(ValetCancelResponse result) {
        super.onPostExecute(result);

        if (progressDialog != null) progressDialog.dismiss();

        if (timeoutHandler != null && timeoutCheckRunnable != null) timeoutHandler.removeCallbacks(timeoutCheckRunnable);

        if (resultHandler != null) {
            Message m = new Message();

            m.obj = result;
            // equalsIgnoreCase is false for a null responseYn, so a missing flag counts as
            // failure.
            if (result != null && "Y".equalsIgnoreCase(result.getResponseYn())) {
                m.what = 0;
            } else {
                m.what = 1;
            }

            resultHandler.sendMessage(m);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null) progressDialog.dismiss();
        if (timeoutHandler != null && timeoutCheckRunnable != null) timeoutHandler.removeCallbacks(timeoutCheckRunnable);

    }


    /**
     * Copies each base field found in the reply into a fresh ResponseBase. On unparseable input,
     * the message is set to the localized error text plus the parser message and the other fields
     * stay at their defaults.
     */
    public ResponseBase getResponse(String response) {
        ResponseBase resultData = new ResponseBase();

        try {
            JSONObject jsonObject = new JSONObject(response);

            int cnt = resultData.baseFields.length;
            for (int i = 0; i < cnt; i++) {
                String field = resultData.baseFields[i];
                if (jsonObject.has(field)) {

                    resultData.setBase(field, jsonObject.getString(field));
                }
            }

            myLog.d(TAG, "**************************************************");
            myLog.d(TAG, resultData.toString());
            myLog.d(TAG, "**************************************************");

        } catch (JSONException e) {
            e.printStackTrace();
            String error = e.getMessage();
            resultData.setMessage(mActivity.getResources().getString(R.string.server_json_data_error) + "\n" + error);
        }

        return resultData;

    }

    private ValetCancelResponse getResponseData(String response) {
        ValetCancelResponse returnData = new ValetCancelResponse();

        try {
            ResponseBase responseBase = this.getResponse(response);

            returnData.setRequestId(responseBase.getRequestId());
            returnData.setResponseYn(responseBase.getResponseYn());
            returnData.setMessage(responseBase.getMessage());

            // The reply is parsed a second time here, and only a "Y" reply fills the
            // cancel-specific fields.
            if ("Y".equalsIgnoreCase(responseBase.getResponseYn())) {
                // 데이터 가공 부분
                JSONObject jsonObject = new JSONObject(response);

                int cnt = returnData.fields.length;

                for (int i = 0; i < cnt; i++) {
                    String field = returnData.fields[i];
                    if (jsonObject.has(field)) {
                        // Only keys that are present are set, so absent keys keep whatever
                        // ValetCancelResponse initialises them to.
                        returnData.set(field, jsonObject.getString(field));
                    }
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            String error = jsonException.getMessage();
            // This catch runs when the second parse fails; the earlier copied flag stays as it
            // was, so a "Y" flag still yields what=0 with this message.
            returnData.setMessage(mActivity.getResources().getString(R.string.server_json_data_error) + "\n" + error);

        }

        return returnData;
    }

    /**
     * Posted for 30 seconds after onPreExecute. It dismisses the dialog and sends what=2 without
     * stopping doInBackground, so onPostExecute may still send what=0 or 1 later.
     */
    private Runnable timeoutCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) progressDialog.dismiss();
            if (timeoutHandler != null) timeoutHandler.removeCallbacks(null);

            if (resultHandler != null) {
                Message m = new Message();
                m.what = 2;
                resultHandler.sendMessage(m);
            }
        }
    };
}
