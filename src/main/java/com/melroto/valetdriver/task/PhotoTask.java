/*
 * Sends a photo-list request to the server as a JSON POST, parses the reply into a
 * CarPhotoResponse and reports it to a Handler. The constructor builds the request body, and
 * execute() takes the base URL and the API path as its two parameters. onPreExecute optionally
 * shows a progress dialog and starts a 30-second timer. The background step reads the reply and
 * parses it. onPostExecute or onCancelled then closes the dialog and stops the timer. The handler
 * gets what 0 for success, 1 for failure or no reply, and 2 when the timer fires first.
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
import com.melroto.valetdriver.data.CarPhotoRequest;
import com.melroto.valetdriver.data.CarPhotoResponse;
import com.melroto.valetdriver.data.PhotoEntry;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 차량사진 리스트 조회 Task
 */
public class PhotoTask extends AsyncTask<String, String, CarPhotoResponse> {
    private String TAG = PhotoTask.class.getSimpleName();

    private Activity mActivity;

    private boolean isShowProgress = true;

    private ProgressDialog progressDialog = null;
    private Handler timeoutHandler = new Handler();
    private JSONObject requestBody;

    private Handler resultHandler;

    /**
     * The JSON body is built once, here, from the request's parameter map. A null handler means no
     * result or timeout message is sent at all.
     */
    public PhotoTask(Activity activity, CarPhotoRequest request, boolean isShowProgress, Handler handler) {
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
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.custom_progressdialog_process);
            TextView progressTitle = progressDialog.findViewById(R.id.cpp_progress_message);
            progressTitle.setText(this.mActivity.getResources().getString(R.string.server_loading_message));
            progressDialog.setCancelable(true);
        }
        // The timer runs on the looper of the thread that built the task, because timeoutHandler
        // is created in a field initializer. It fires only if neither onPostExecute nor
        // onCancelled removes it within 30 seconds.
        timeoutHandler.postDelayed(timeoutCheckRunnable, 30000L);
    }

    @Override
    protected CarPhotoResponse doInBackground(String... params) {
        String serverAddress = "";
        try {
            String body = "";
            StringBuffer output = new StringBuffer("");

            String baseURL = "";
            String userAPI = "";

            // Both parameters are needed: params[0] is the base address and params[1] the API
            // path, joined with no separator. With either one missing or empty, the task returns
            // null, which is reported as what 1.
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
                serverAddress = baseURL + userAPI;

                URL url = new URL(serverAddress);

                int timeoutSeconds = 30;
                HttpRequestor requestor = new HttpRequestor(url, timeoutSeconds);
                InputStream responseInputStream = requestor.sendPost("application/json", body);

                BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));

                String line;
                // Each line is appended with a trailing newline. Any reply with at least one line
                // is therefore non-empty, while an empty stream falls through and returns null.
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
            // Every failure path, including a read error or a timeout from the requestor, ends in
            // the null return below. That null reaches the handler as what 1 with a null obj.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();

        }
        return null;
    }

    @Override
    protected void onPostExecute(CarPhotoResponse result) {
        super.onPostExecute(result);

        // The dialog is closed and the timer removed before the message goes out, so a late timer
        // cannot also report this request.
        if (progressDialog != null) progressDialog.dismiss();

        if (timeoutHandler != null && timeoutCheckRunnable != null) timeoutHandler.removeCallbacks(timeoutCheckRunnable);

        if (resultHandler != null) {
            Message m = new Message();

            m.obj = result;
            // Success requires responseYn to equal "Y" in any case: "y" gives 0, while "N", an
            // empty value or a null result give 1. obj carries the result in both cases, so the
            // receiver can still read its message.
            if (result != null && !TextUtils.isEmpty(result.getResponseYn()) && "Y".equals(result.getResponseYn().toUpperCase())) {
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
     * Copies only the names listed in baseFields that appear in the reply, reading each as a
     * string, so numbers arrive as text. Malformed JSON is caught here and returns an object
     * holding only the error message. In that case responseYn is never set from the reply.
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

    private CarPhotoResponse getResponseData(String response) {
        CarPhotoResponse returnData = new CarPhotoResponse();

        try {
            ResponseBase responseBase = this.getResponse(response);

            returnData.setRequestId(responseBase.getRequestId());
            returnData.setResponseYn(responseBase.getResponseYn());
            returnData.setMessage(responseBase.getMessage());

            // The list is parsed only for a "Y" reply. A failure reply keeps just the request id,
            // the flag and the message.
            if (!TextUtils.isEmpty(responseBase.getResponseYn()) && "Y".equals(responseBase.getResponseYn().toUpperCase())) {
                // 데이터 가공 부분
                JSONObject jsonObject = new JSONObject(response);

                JSONArray jsonArray;
                // A missing "list" is an empty list and is still reported as success.
                if (jsonObject.has("list")) {
                    jsonArray = jsonObject.getJSONArray("list");
                } else {
                    jsonArray = new JSONArray();
                }

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int loop = 0; loop < jsonArray.length(); loop++) {
                        // Each entry is parsed on its own. With three entries where the second is
                        // not an object, the first and third are added, the message is replaced by
                        // the error text, and responseYn stays "Y".
                        try {
                            JSONObject jsonData = jsonArray.getJSONObject(loop);

                            PhotoEntry photoEntry = new PhotoEntry();

                            int cnt = photoEntry.fields.length;

                            for (int i = 0; i < cnt; i++) {
                                String field = photoEntry.fields[i];
                                // Only the names in PhotoEntry's field list are copied; extra keys
                                // in the entry are ignored.
                                if (jsonData.has(field)) {
                                    photoEntry.set(field, jsonData.getString(field));
                                }
                            }
                            returnData.addPhoto(photoEntry);

                        } catch (Exception e) {
                            e.printStackTrace();
                            String error = e.getMessage();
                            returnData.setMessage(mActivity.getResources().getString(R.string.server_json_string_error) + "\n" + error);
                        }
                    }
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            String error = jsonException.getMessage();
            returnData.setMessage(mActivity.getResources().getString(R.string.server_json_data_error) + "\n" + error);

            if(returnData.getPhotos() != null && returnData.getPhotos().size() == 0){
                returnData.setResponseYn("N");
            }

        }

        return returnData;
    }

    /**
     * Closes the dialog and sends what 2 with no obj. It does not cancel the task, so a reply that
     * arrives later still goes through onPostExecute and sends what 0 or 1 afterwards.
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
