/*
 * Sends a JSON POST request on a background thread and passes the parsed reply to a caller's
 * Handler as a Message. The constructor turns the request's parameter map into a JSON body.
 * onPreExecute can show a progress dialog and schedules a timeout check. doInBackground posts the
 * body to params[0] + params[1] and parses the reply text. onPostExecute or onCancelled then
 * dismiss the dialog and cancel the timeout check. Message codes are 0 for success, 1 for a
 * failure or null result, and 2 for a timeout.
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
import com.melroto.valetdriver.data.ResponseBase;
import com.melroto.valetdriver.data.ToDriverRequest;
import com.melroto.valetdriver.data.ToDriverResponse;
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

public class ToDriverTask extends AsyncTask<String, String, ToDriverResponse> {
	private String TAG = ToDriverTask.class.getSimpleName();

	private Activity mActivity;
	private Handler resultHandler;
	private boolean isShowProgress = true;
	private ProgressDialog progressDialog = null;

	private JSONObject requestBody;

	public ToDriverTask(Activity act, ToDriverRequest request , boolean isShowPrg, Handler handler) {
		super();
		mActivity = act;
		isShowProgress = isShowPrg;
		resultHandler = handler;
		// The request must be non-null. The body is built once here, so later changes to the
		// request do not reach the server.
		requestBody = JsonUtils.mapToJson(request.getRequestParameterMap());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// When this is false, no dialog is created and progressDialog stays null. The null checks
		// in the other callbacks rely on that.
		if (isShowProgress) {
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.show();
			progressDialog.setContentView(R.layout.custom_progressdialog_process);
			
		    String message = mActivity.getResources().getString(R.string.server_loading_message);
		    TextView txt_msg = progressDialog.findViewById(R.id.cpp_progress_message);
		    txt_msg.setText(message);
		    // The dialog can be cancelled, but dismissing it does not cancel this task.
		    progressDialog.setCancelable(true);
		}
	    
	    // Report a timeout (what = 2) if no result arrives within 30 seconds
	    timeoutHandler.postDelayed(timeoutCheckRunnable, 30000L);
	    
	}

	@Override
	protected ToDriverResponse doInBackground(String... params) {
		String baseURL = "";
		StringBuffer sb = new StringBuffer("");
		ToDriverResponse result = null;
		String method = "";
		
		if (params.length > 0 ) baseURL = params[0];
		// The two parts are joined with no separator added. A base ending in "/api/" and a method
		// "toDriver" give "/api/toDriver".
		if (params.length > 1 ) method  = params[1];
		
		String jsonString = "";
		// A null body is sent as an empty string.
		if (requestBody != null) jsonString = requestBody.toString();
		myLog.d(TAG, "*** URL:" + baseURL + method);
		myLog.d(TAG, "*** body(\n" + jsonString + ")");
        
		// If the base or the method is empty, no request is made and null is returned.
		// onPostExecute then reports what = 1.
		if ( ! TextUtils.isEmpty(baseURL) ) {
			if( ! TextUtils.isEmpty(method) ) {
				try {
					URL url = new URL(baseURL +  method);
					HttpRequestor httpRequester = new HttpRequestor(url, 30);
					InputStream is = httpRequester.sendPost("application/json", jsonString);

					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String str = "";

					while ((str = reader.readLine()) != null) {
						// Each line gets a trailing newline, so sb is empty only when the stream
						// had no lines.
						sb.append(str + "\n");
					}
					reader.close();
					is.close();

					myLog.d(TAG, "*** value=" + sb.toString());
					if( ! TextUtils.isEmpty(sb.toString())) result = getResponseData(sb.toString());
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(ToDriverResponse result) {
		super.onPostExecute(result);

		if (progressDialog != null) progressDialog.dismiss();
		if (timeoutHandler != null) if (timeoutCheckRunnable != null) timeoutHandler.removeCallbacks(timeoutCheckRunnable);
		
		if (resultHandler != null) {
			Message msg = new Message();
			msg.obj = result;
			// Only a response flag equal to "Y", ignoring case, counts as success. In every case
			// msg.obj still carries the result, so a failure reply's message can be read.
			if( result != null && "Y".equalsIgnoreCase(result.getResponseYn())) {
				msg.what = 0;
			}else{
				msg.what = 1;
			}
			resultHandler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onCancelled() {
		// Cancelling sends no message to resultHandler. The caller gets no callback.
		super.onCancelled();
		
		if (progressDialog != null) progressDialog.dismiss();
		if (timeoutHandler != null) if (timeoutCheckRunnable != null) timeoutHandler.removeCallbacks(timeoutCheckRunnable);
	}
	
	/**
	 * Field initializers run at construction, so this Handler is bound to the Looper of the thread
	 * that creates the task.
	 */
	private Handler timeoutHandler = new Handler();
	private Runnable timeoutCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// If the request completes after this fires, onPostExecute still sends its own 0 or 1
			// message afterwards.
			if (progressDialog != null) progressDialog.dismiss(); 
			if (timeoutHandler != null) timeoutHandler.removeCallbacks(null);
			if (resultHandler != null) {
				Message msg = new Message();
				msg.what = 2;
				resultHandler.sendMessage(msg);
			}
		}
	};
	
	
	
	/**
	 * Copies each base field present in the JSON as a string. Absent keys are left unset. On a
	 * parse error it returns the partly filled object, with the message set to the error text plus
	 * the exception message.
	 */
	public ResponseBase getResponse( String value ) {
	    ResponseBase retData = new ResponseBase();
        try {
            JSONObject jRoot = new JSONObject(value);
            for (String key : retData.baseFields) {
                if (jRoot.has(key)) retData.setBase(key, jRoot.getString(key));
            }
            myLog.d(TAG, "**************************************************");
            myLog.d(TAG, retData.toString());
            myLog.d(TAG, "**************************************************");
        } catch (JSONException e) {
            e.printStackTrace();
            retData.setMessage(mActivity.getResources().getString(R.string.server_json_data_error) + 
            		"\n" + e.getMessage());
        }
        return retData;
    }
	
    /**
     * The reply is parsed twice: once for the base fields, and again here for the payload fields.
     * Payload fields are copied only when the flag is "Y".
     */
    private ToDriverResponse getResponseData(String value) {
        ToDriverResponse data = new ToDriverResponse();
        try {
            ResponseBase baseData = getResponse(value);
            data.setRequestId(baseData.getRequestId());
            data.setResponseYn(baseData.getResponseYn());
            data.setMessage(baseData.getMessage());

            String strStatus = baseData.getResponseYn();
            if ("Y".equalsIgnoreCase(strStatus)) {
                JSONObject jRoot = new JSONObject(value);
                for (String key : data.fields) {
                    if (jRoot.has(key)) {
                        data.set(key, jRoot.getString(key));
                    }
                }
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
            // This overwrites the message copied from the base parse.
            data.setMessage(mActivity.getResources().getString(R.string.server_json_data_error) + 
            		"\n" + e.getMessage());
        }
        return data;
    }
    
    
}
