/*
 * Fetches the assigned driver's information with a JSON POST on a background thread and reports
 * the parsed result to the caller's Handler. The constructor turns the request's parameter map
 * into the body. onPreExecute shows an optional progress dialog and arms a 30-second timer, and
 * doInBackground posts to params[0] + params[1] and reads the reply. getResponseData fills a
 * ValetDriverInfoResponse, its driver info and that driver info's valet center, all from the same
 * flat top-level JSON object. onPostExecute clears the dialog and timer and sends what=0 or 1; the
 * timer sends what=2.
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
import com.melroto.valetdriver.data.ValetDriverInfoRequest;
import com.melroto.valetdriver.data.ValetDriverInfoResponse;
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
 * 대리담당자 정보 조회
 */
public class ValetDriverInfoTask extends AsyncTask<String, String, ValetDriverInfoResponse> {
    private String TAG = ValetDriverInfoTask.class.getSimpleName();

    private Activity mActivity;

    private boolean isShowProgress = true;

    private ProgressDialog progressDialog = null;
    /**
     * Bound to the constructing thread's Looper, so the task must be constructed on a Looper
     * thread, normally the main thread.
     */
    private Handler timeoutHandler = new Handler();
    private JSONObject requestBody;

    /**
     * Gets what=0 for a "Y" reply in any case, 1 for anything else including a null result (obj
     * carries the result), and 2 from the timer with no obj.
     */
    private Handler resultHandler;

    public ValetDriverInfoTask(Activity activity, ValetDriverInfoRequest request, boolean isShowProgress, Handler handler) {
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
            // The transparent window background shows only the custom layout.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // show() runs before setContentView so the custom layout replaces the content
            // installed on the dialog's first show.
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progressdialog_process);
            TextView progressTitle = progressDialog.findViewById(R.id.cpp_progress_message);
            progressTitle.setText(this.mActivity.getResources().getString(R.string.server_loading_message));
            // Dismissing the dialog with back leaves the task running, because no cancel listener
            // is attached.
            progressDialog.setCancelable(true);
        }
        // Removed by onPostExecute or onCancelled; if neither runs within 30000 ms, the runnable
        // fires.
        timeoutHandler.postDelayed(timeoutCheckRunnable, 30000L);
    }

    @Override
    protected ValetDriverInfoResponse doInBackground(String... params) {
        String serverAddress = "";
        try {
            String body = "";
            StringBuffer output = new StringBuffer("");

            String baseURL = "";
            String userAPI = "";

            // params[0] is the base address and params[1] the API path; if either is absent or
            // empty, no request is made and null is returned.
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
                // Concatenated directly, so any slash between the base and the path must already
                // be in one of them.
                serverAddress = baseURL + userAPI;

                URL url = new URL(serverAddress);

                int timeoutSeconds = 30;
                HttpRequestor requestor = new HttpRequestor(url, timeoutSeconds);
                InputStream responseInputStream = requestor.sendPost("application/json", body);

                BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));

                String line;
                // Every line gets a trailing "\n"; an empty reply leaves output empty and the
                // method ends with null.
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
    protected void onPostExecute(ValetDriverInfoResponse result) {
        super.onPostExecute(result);

        if (progressDialog != null) progressDialog.dismiss();

        if (timeoutHandler != null && timeoutCheckRunnable != null) timeoutHandler.removeCallbacks(timeoutCheckRunnable);

        if (resultHandler != null) {
            Message m = new Message();

            m.obj = result;
            // equalsIgnoreCase treats a null responseYn as not "Y".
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
     * Copies the base fields present in the reply into a new ResponseBase; malformed JSON gives a
     * message made of the localized error text and the parser message.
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

    private ValetDriverInfoResponse getResponseData(String response) {
        ValetDriverInfoResponse returnData = new ValetDriverInfoResponse();

        try {
            ResponseBase responseBase = this.getResponse(response);

            returnData.setRequestId(responseBase.getRequestId());
            returnData.setResponseYn(responseBase.getResponseYn());
            returnData.setMessage(responseBase.getMessage());

            // Only a "Y" reply is parsed again for the detail objects.
            if ("Y".equalsIgnoreCase(responseBase.getResponseYn())) {
                // 데이터 가공 부분
                JSONObject jsonObject = new JSONObject(response);

                int cnt = returnData.fields.length;

                // Copies the top-level keys named in the response's own fields.
                for (int i = 0; i < cnt; i++) {
                    String field = returnData.fields[i];
                    if (jsonObject.has(field)) {
                        returnData.set(field, jsonObject.getString(field));
                    }
                }

                // The driver info reads from the same top-level object, not from a nested one, so
                // a key listed in more than one fields array is copied into each object.
                cnt = returnData.getDriverInfo().fields.length;
                for (int i = 0; i < cnt; i++) {
                    String field = returnData.getDriverInfo().fields[i];
                    if (jsonObject.has(field)) {
                        returnData.getDriverInfo().set(field, jsonObject.getString(field));
                    }
                }

                // The valet center also takes its values from top-level keys; getDriverInfo and
                // getValetCenter must return non-null objects for these loops to run.
                cnt = returnData.getDriverInfo().getValetCenter().fields.length;
                for (int i = 0; i < cnt; i++) {
                    String field = returnData.getDriverInfo().getValetCenter().fields[i];
                    if (jsonObject.has(field)) {
                        returnData.getDriverInfo().getValetCenter().set(field, jsonObject.getString(field));
                    }
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            String error = jsonException.getMessage();
            // The flag copied before the failure is kept, so a "Y" reply whose re-parse fails
            // still produces what=0, with this error text as the message.
            returnData.setMessage(mActivity.getResources().getString(R.string.server_json_data_error) + "\n" + error);

        }

        return returnData;
    }

    /**
     * Fires 30 seconds after onPreExecute unless it was removed first. It only dismisses the
     * dialog and sends what=2, so a later onPostExecute can still deliver what=0 or 1.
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
