/*
 * Posts one photo entry as JSON to a server address on a background thread and reports the outcome
 * to a caller's Handler as a message code. The constructor turns the entry into the request body.
 * onPreExecute may show a loading dialog and starts a 30-second timer. doInBackground sends the
 * POST and parses the reply through getResponseData, which reads the common fields with
 * getResponse and copies the remaining fields only on a "Y" reply. Then onPostExecute, or the
 * timer if it fires first, posts what 0, 1 or 2 to the handler.
 */
package com.melroto.valetdriver.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.melroto.valetdriver.R;
import com.melroto.valetdriver.data.PhotoEntry;
import com.melroto.valetdriver.data.PhotoUploadResponse;
import com.melroto.valetdriver.data.ResponseBase;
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
 * 사진 업로드 API 호출 Task
 */
public class PhotoUploadTask extends AsyncTask<String, String, PhotoUploadResponse>
{
    private String TAG = PhotoUploadTask.class.getSimpleName();
    /**
     * Hosts the progress dialog and supplies the resource strings for the loading text and for
     * JSON-error messages; the JSON-error strings are read while parsing on the background thread.
     */
    private Activity mActivity;
    /**
     * Built once in the constructor; doInBackground sends its string form, or an empty body when
     * it is null.
     */
    private JSONObject requestBody;
    /**
     * When false, no dialog is created and progressDialog stays null, which the later null checks
     * rely on.
     */
    private boolean isShowProgress = true;
    private ProgressDialog progressDialog = null;
    /**
     * Handler() binds to the looper of the thread that constructs the task, so the timeout
     * runnable runs on that thread; construct the task on a thread with a looper, normally the
     * main one.
     */
    private Handler timeoutHandler = new Handler();
    /**
     * Receives the outcome: what 0 with the parsed response on success, 1 with the response
     * (possibly null) on failure, 2 with no obj on timeout; when null, nothing is reported.
     */
    private Handler resultHandler;

    /**
     * Posted for 30 seconds in onPreExecute and removed in onPostExecute and onCancelled, so it
     * runs only if neither has happened within that time.
     */
    private Runnable timeoutCheckRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(progressDialog != null)
            {
                progressDialog.dismiss();
            }
            if(timeoutHandler != null)
            {
                timeoutHandler.removeCallbacks(null);
            }
            if(resultHandler != null)
            {
                // The timeout message carries no obj, so receivers must not read a response from
                // it.
                Message msg = new Message();
                msg.what = 2; //2:시간초과
                resultHandler.sendMessage(msg);
            }
        }
    };


    /**
     * The body is the photo entry alone (no base parameters).
     */
    public PhotoUploadTask(Activity act, PhotoEntry vo, boolean isShowProgress, Handler handler)
    {
        super();
        this.mActivity = act;
        this.isShowProgress = isShowProgress;
        this.resultHandler = handler;
        // vo is dereferenced here, so it must not be null; its request map is read at construction
        // time, not when the task runs.
        this.requestBody = JsonUtils.mapToJson(vo.getRequestParameterMap());

    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if(isShowProgress)
        {
            progressDialog = new ProgressDialog(mActivity);
            // Clears the default dialog background so only the custom layout set below is visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            progressDialog.show();
            // The layout is set after show() because ProgressDialog builds its own layout when
            // first shown, which would replace a view set earlier; the findViewById call below
            // depends on this layout.
            progressDialog.setContentView(R.layout.custom_progressdialog_process);
            TextView loadMessage = progressDialog.findViewById(R.id.cpp_progress_message);
            loadMessage.setText(mActivity.getResources().getString(R.string.server_loading_message));
            // The back key then only dismisses the dialog; nothing here cancels the task, so the
            // request and the timer keep running.
            progressDialog.setCancelable(true);
        }

        //timeout(network time) 30초 설정
        timeoutHandler.postDelayed(timeoutCheckRunnable, 30* 1000);
    }

    @Override
    protected PhotoUploadResponse doInBackground(String... params)
    {
        // Stays null unless a non-empty reply is read and parsed, so a skipped request or any
        // caught exception ends in a what 1 message with a null obj.
        PhotoUploadResponse voRet = null;
        String baseURL = "";
        String method = "";
        String body = "";
        StringBuffer rBuf = new StringBuffer("");

        // params[0] is the base address and params[1] the method path appended to it; either may
        // be omitted and then counts as empty.
        if(params.length > 0)
        {
            baseURL = params[0];
        }
        if(params.length > 1)
        {
            method = params[1];
        }
        if(requestBody != null)
        {
            body = requestBody.toString();
        }

        myLog.d(TAG, "*** URL:"+baseURL+method);
        myLog.d(TAG, "*** body("+"\n" + body + ")");

        // An entry with its own photo_url is posted there with an empty method, so only the
        // first part is required.
        if(TextUtils.isEmpty(baseURL) == false)
        {
            try
            {
                // For example, base "A/" and method "b" give "A/b"; with no method the base alone
                // is used.
                String fullUrl = baseURL + method;
                URL url = new URL(fullUrl);
                //socket timeout 30초 설정
                HttpRequestor hr = new HttpRequestor(url, 30);
                InputStream in = hr.sendPost("application/json", body);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));

                String line = null;
                // readLine drops line breaks, so each line gets "\n" back; a one-line reply
                // "{...}" becomes "{...}\n", which the JSON parser accepts as trailing whitespace.
                while((line = br.readLine()) != null)
                {
                    rBuf.append(line).append("\n");
                }
                br.close();
                in.close();

                myLog.d(TAG, "*** value="+rBuf.toString());

                // An empty reply leaves voRet null instead of reaching the JSON parser.
                if(TextUtils.isEmpty(rBuf.toString()) == false)
                {
                    voRet = getResponseData(rBuf.toString());
                }
            }
            catch (MalformedURLException e)
            {
                // Failures are only printed; voRet stays null and onPostExecute reports what 1.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (TimeoutException e)
            {
                e.printStackTrace();
            }
        }
        return voRet;
    }

    @Override
    protected void onPostExecute(PhotoUploadResponse response)
    {
        super.onPostExecute(response);
        // Runs on the main thread after doInBackground; progressDialog is null when isShowProgress
        // was false.
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        if(timeoutHandler != null)
        {
            if(timeoutCheckRunnable != null)
            {
                // Stops the 30-second timer so a reply that arrived in time does not also produce
                // a what 2 message.
                timeoutHandler.removeCallbacks(timeoutCheckRunnable);
            }
        }

        if(resultHandler != null)
        {
            Message msg = new Message();
            msg.obj = response;

            // equalsIgnoreCase returns false for null, so a null response, a null responseYn or
            // any value other than "Y" or "y" gives what 1; for example "N" gives 1 and "y" gives
            // 0.
            if(response != null && "Y".equalsIgnoreCase(response.getResponseYn()))
            {
                msg.what = 0; //0:성공
            }
            else
            {
                msg.what = 1; //1:실패
            }
            resultHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onCancelled()
    {
        // Cancellation dismisses the dialog and stops the timer but sends nothing to
        // resultHandler, so the caller receives no message.
        super.onCancelled();
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }

        if(timeoutHandler != null)
        {
            if(timeoutCheckRunnable != null)
            {
                timeoutHandler.removeCallbacks(timeoutCheckRunnable);
            }
        }
    }

    /**
     * Copies only the names listed in baseFields that are present in the JSON; absent names are
     * skipped. If the input cannot be parsed, the result carries the JSON-error string plus the
     * exception text as its message and no reply fields.
     */
    public ResponseBase getResponse(String input)
    {
        ResponseBase rVo = new ResponseBase();
        try
        {
            JSONObject json = new JSONObject(input);

            for(String field : rVo.baseFields)
            {
                if(json.has(field))
                {
                    rVo.setBase(field, json.getString(field));
                }
            }
            myLog.d(TAG, "**************************************************");
            myLog.d(TAG, rVo.toString());
            myLog.d(TAG, "**************************************************");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            rVo.setMessage(mActivity.getResources().getString(R.string.server_json_data_error)+"\n"+e.getMessage());
        }
        return rVo;
    }

    /**
     * Builds the typed reply in two passes over the same text: first the common fields through
     * getResponse, then, only when responseYn is "Y" in any case, the names in rVo.fields. A reply
     * with any other flag therefore carries just the request id, the flag and the message.
     */
    private PhotoUploadResponse getResponseData(String input)
    {
        PhotoUploadResponse rVo = new PhotoUploadResponse();

        try
        {
            ResponseBase pVo = getResponse(input);

            rVo.setRequestId(pVo.getRequestId());
            rVo.setResponseYn(pVo.getResponseYn());
            rVo.setMessage(pVo.getMessage());

            if("Y".equalsIgnoreCase(pVo.getResponseYn()))
            {
                // The text is parsed again because getResponse keeps its JSONObject local.
                JSONObject json = new JSONObject(input);

                for(String field : rVo.fields)
                {
                    if(json.has(field))
                    {
                        rVo.set(field, json.getString(field));
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // getResponse handles its own parse errors, so this catch covers only the second parse
            // and the field copy; it replaces the message copied above.
            e.printStackTrace();
            rVo.setMessage(mActivity.getResources().getString(R.string.server_json_data_error)+"\n"+e.getMessage());
        }
        return rVo;
    }
}
