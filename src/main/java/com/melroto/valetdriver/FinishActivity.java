/*
 * Shows a dimmed prompt where the driver picks rest, off or cancel, and returns the choice to the
 * calling activity. Rest and off first build a WorkToDriverRequest from the driver, center and
 * location kept in App and send it through WorkToDriverTask. The task's handler decides what
 * happens next: a clean server reply triggers the caller's handler, which sets the result and
 * closes the screen, while errors show an alert. Cancel and the back key skip the network and
 * return straight away.
 */
package com.melroto.valetdriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.data.WorkToDriverRequest;
import com.melroto.valetdriver.data.WorkToDriverResponse;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.task.WorkToDriverTask;

public class FinishActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = FinishActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window attributes, so the dim flag at 70% is the only
        // setting applied here.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);

        // finish() only schedules the close, so the layout and UI setup below still run when no
        // query params exist.
        if(App.getQueryParams() == null){
            finish();
        }

        setContentView(R.layout.finish);

        Common.setTaskBarColored(this,0);
        LocaleUtils.initialize(this);
        setUI();

    }

    /**
     * The no button is labelled "rest" and the ok button "off", so the button ids do not match
     * their labels.
     */
    private void setUI() {

        findViewById(R.id.ync_no_btn).setOnClickListener(this);
        findViewById(R.id.ync_ok_btn).setOnClickListener(this);
        findViewById(R.id.ync_cancel_btn).setOnClickListener(this);

        ((Button)findViewById(R.id.ync_no_btn)).setText(getResources().getString(R.string.menu_rest));
        ((Button)findViewById(R.id.ync_ok_btn)).setText(getResources().getString(R.string.menu_off));
        ((Button)findViewById(R.id.ync_cancel_btn)).setText(getResources().getString(R.string.btn_cancel));

    }

    /**
     * The given handler receives message 0 only after a processed reply whose message is empty or
     * "success"; every other outcome ends in an alert, and the handler is never called.
     */
    private void sendOrderToDriver(String orderType, final Handler handler) {
        WorkToDriverRequest workToDriverRequest = new WorkToDriverRequest(this);
        workToDriverRequest.setCenterIdx(App.getCenterIdx());
        workToDriverRequest.setDriverIdx(App.getDriverIdx());
        // Without a location fix, latitude and longitude stay at whatever the request object holds
        // by default.
        if(App.getCurrentLocation() != null){
            workToDriverRequest.setDriverLat(App.getCurrentLocation().getLatitude());
            workToDriverRequest.setDriverLon(App.getCurrentLocation().getLongitude());
        }
        workToDriverRequest.setOrderType(orderType);



        WorkToDriverTask workToDriverTask = new WorkToDriverTask(this, workToDriverRequest, true, new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                WorkToDriverResponse workToDriverResponse = (WorkToDriverResponse) msg.obj;
                // 0: processed, 1: server reported an error, 2: connection failure
                switch (msg.what) {
                    case 0:
                        // A reply of "Success" or "" becomes "" and counts as success; a reply
                        // such as "already off" is shown as an error and the activity closes once
                        // it is dismissed.
                        String message = (workToDriverResponse!=null && !TextUtils.isEmpty(workToDriverResponse.getMessage()) && !"success".equalsIgnoreCase(workToDriverResponse.getMessage())) ? workToDriverResponse.getMessage() : "";
                        if (!TextUtils.isEmpty(message)) {
                            Common.alertMessage(FinishActivity.this, getResources().getString(R.string.dialog_error_title), message, getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(@NonNull Message msg) {
                                    super.handleMessage(msg);
                                    finish();
                                }
                            });
                        }else{
                            if(handler!=null){
                                handler.sendEmptyMessage(0);
                            }
                        }
                        break;
                    case 1:
                        // A null response falls back to the generic server error text; the
                        // activity stays open so the driver can choose again.
                        String errorMsg = (workToDriverResponse!=null) ? workToDriverResponse.getMessage() : getResources().getString(R.string.server_response_error);
                        Common.alertMessage(FinishActivity.this, getResources().getString(R.string.dialog_error_title), errorMsg, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(@NonNull Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    // The dismiss handler does nothing here either, so after a connection failure
                    // the prompt remains for a retry.
                    case 2:
                        Common.alertMessage(FinishActivity.this, getResources().getString(R.string.dialog_error_title), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(@NonNull Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                }
            }
        });
        // The site URL and the endpoint path are passed as two separate execute arguments.
        workToDriverTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_worktodrive));
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel button's click, so it returns 0 like cancel instead of just
        // closing.
        findViewById(R.id.ync_cancel_btn).performClick();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.ync_cancel_btn:
                setResultData(0);
                break;
            case R.id.ync_no_btn:
                sendOrderToDriver("rest", new Handler(){
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);
                        setResultData(1);
                    }
                });
                break;
            case R.id.ync_ok_btn:
                sendOrderToDriver("off", new Handler(){
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);
                        setResultData(2);
                    }
                });
                break;
        }
    }

    /**
     * The result code is RESULT_OK for every choice; the caller reads the choice from the "isYes"
     * extra: 0 for cancel, 1 for rest, 2 for off.
     */
    private void setResultData(int value) {
        Intent data = new Intent();
        data.putExtra("isYes", value);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

}
