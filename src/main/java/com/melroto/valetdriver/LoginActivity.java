/*
 * Login screen for a valet driver. On creation it wires the confirm button and asks the server for
 * the driver's profile. A successful reply fills in the photo, name and center and stores the
 * center and driver indices in App. Confirm sends an "on" work order built from those stored
 * indices and, if known, the current location. Depending on the reply, the screen either opens the
 * call list and finishes or shows an error dialog and stays open.
 */
package com.melroto.valetdriver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.data.ValetDriverInfoRequest;
import com.melroto.valetdriver.data.ValetDriverInfoResponse;
import com.melroto.valetdriver.data.WorkToDriverRequest;
import com.melroto.valetdriver.data.WorkToDriverResponse;
import com.melroto.valetdriver.sensors.GPSTracker;
import com.melroto.valetdriver.task.ValetDriverInfoTask;
import com.melroto.valetdriver.task.WorkToDriverTask;

public class LoginActivity  extends AppCompatActivity {

    private String TAG = LoginActivity.class.getSimpleName();
    GPSTracker gpsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Common.setTaskBarColored(this,0);
        enableButton();
        getValetDriverInfo();


    }

    /**
     * The click listener is set immediately, so confirm can be pressed before the profile reply
     * has stored the indices in App; the request then carries whatever App already holds.
     */
    private void enableButton(){
        findViewById(R.id.login_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOrderToDriver("on");
            }
        });

        // Called from onCreate on the main thread, so the background change runs straight away and
        // turns the button orange.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.login_btn_confirm).setBackgroundResource(R.drawable.selector_btn_orange);
            }
        });
    }

    private void getValetDriverInfo(){
        ValetDriverInfoRequest request = new ValetDriverInfoRequest(LoginActivity.this);
        // what == 0 means success with a ValetDriverInfoResponse in obj. Any other code is
        // ignored, which leaves the profile fields empty and the image progress showing.
        ValetDriverInfoTask task = new ValetDriverInfoTask(LoginActivity.this, request, true, new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                ValetDriverInfoResponse data = (ValetDriverInfoResponse) message.obj;
                if (message.what == 0) {
                    updateDriverInfo(data);
                }
            }});
        // The task receives two parameters: the site base URL and the member-info path.
        task.execute(new String[]{getResources().getString(R.string.url_site), getResources().getString(R.string.url_member_info)});
    }

    private void updateDriverInfo(ValetDriverInfoResponse data) {
        ImageView imgView = findViewById(R.id.login_profile_photo);
        TextView txtName = findViewById(R.id.login_driver_name);
        TextView txtCenter = findViewById(R.id.login_driver_center);
        // The progress indicator is hidden only when driver info exists; the photo is optional
        // inside it.
        if(data!=null && data.getDriverInfo()!=null) {
            if(data.getDriverInfo().getDriverPhotoBitmap()!=null) {
                imgView.setImageBitmap(data.getDriverInfo().getDriverPhotoBitmap());
            }
            findViewById(R.id.img_progress).setVisibility(View.GONE);

            txtName.setText(data.getDriverInfo().getDriverNameDecode());
            if(data.getDriverInfo().getValetCenter()!=null) {
                txtCenter.setText(data.getDriverInfo().getValetCenter().getCenterName());
                // These indices in App are what sendOrderToDriver reads to build the work request.
                App.setCenterIdx(data.getDriverInfo().getValetCenter().getCenterIdx());
            }
            App.setDriverIdx(data.getDriverInfo().getDriverIdx());
        }
    }

    private void sendOrderToDriver(String orderType){
        WorkToDriverRequest request = new WorkToDriverRequest(LoginActivity.this);
        request.setCenterIdx(App.getCenterIdx());
        request.setDriverIdx(App.getDriverIdx());

        // With no known location, latitude and longitude are simply not set on the request.
        if(App.getCurrentLocation()!=null){
            request.setDriverLat(App.getCurrentLocation().getLatitude());
            request.setDriverLon(App.getCurrentLocation().getLongitude());
        }
        request.setOrderType(orderType);

        WorkToDriverTask task = new WorkToDriverTask(LoginActivity.this, request, true, new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                WorkToDriverResponse data = (WorkToDriverResponse) message.obj;
                switch (message.what){
                    // A reply whose message is empty or "success" in any letter case goes straight
                    // to the call list. Any other text is shown first and the screen proceeds
                    // after OK. For example, "SUCCESS" leads directly to myFinish, while "already
                    // on duty" shows a dialog and then calls myFinish.
                    case 0:

                        String result = "";

                        if(data!=null && !TextUtils.isEmpty(data.getMessage()) && !"success".equalsIgnoreCase(data.getMessage())){
                            result = data.getMessage();
                        }

                        if(!TextUtils.isEmpty(result)) {
                            Common.alertMessage(LoginActivity.this
                                    , getResources().getString(R.string.dialog_error_title)
                                    , result
                                    , getResources().getString(R.string.btn_ok), new Handler() {
                                        @Override
                                        public void handleMessage(Message message) {
                                            super.handleMessage(message);
                                            myFinish();
                                        }});
                        }else{
                            myFinish();
                        }
                        break;
                    // Server-reported failure: the dialog shows the server's message or a generic
                    // error string when there is no response, and the screen stays open.
                    case 1:
                        result = data!=null ? data.getMessage() : getResources().getString(R.string.server_response_error);

                        Common.alertMessage(LoginActivity.this
                                , getResources().getString(R.string.dialog_error_title)
                                , result
                                , getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                    }});
                        break;
                    // Connection problem: a fixed connection-issue message is shown and the user
                    // can retry.
                    case 2:
                        Common.alertMessage(LoginActivity.this
                                , getResources().getString(R.string.dialog_error_title)
                                , getResources().getString(R.string.conn_issue_desc2)
                                , getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message message) {
                                        super.handleMessage(message);
                                    }});
                        break;
                }
            }
        });
        task.execute(new String[]{getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_worktodrive)});

    }

    /**
     * CLEAR_TOP drops activities above an existing call list, and SINGLE_TOP reuses that call list
     * if it is already on top. Finishing afterwards removes the login screen from the back stack.
     */
    private void myFinish(){
        Intent intent = new Intent(LoginActivity.this, CallListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If a tracker was assigned, its GPS updates stop and the reference is cleared when the
        // screen is destroyed.
        if(gpsTracker!=null){
            gpsTracker.stopUsingGPS();
            gpsTracker = null;
        }
    }
}
