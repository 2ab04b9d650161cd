/*
 * Shows a dimmed popup form where a driver types a car number and a customer phone number and
 * registers a direct valet order. onCreate sets the window dimming and layout, then setUI wires
 * both buttons to onClick and gives both fields the same keyboard handling. The register button
 * runs sendAddValetData, which checks the input lengths, builds an AddValetRequest from the fields
 * plus App's center, driver and location values, and runs AddValetTask. The task reports back
 * through a Handler whose what code picks the alert: 0 for success, which closes the popup, 1 for
 * a server message and 2 for a response error.
 */
package com.melroto.valetdriver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.data.AddValetRequest;
import com.melroto.valetdriver.data.AddValetResponse;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.task.AddValetTask;

public class AddValetPopup extends AppCompatActivity implements View.OnClickListener {
    private String TAG = AddValetPopup.class.getSimpleName();
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only FLAG_DIM_BEHIND is set, with dimAmount 0.7 on the 0 to 1 scale, so whatever lies
        // behind this window is darkened and the form stands out as a popup.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.add_valet);

        mContext = getBaseContext();
        Common.setTaskBarColored(this, 0);

        LocaleUtils.initialize(this);
        setUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both buttons go to this activity's onClick, which tells them apart by view id; both fields
     * share the editor-action handling from setEditTextEvent.
     */
    private void setUI(){
        findViewById(R.id.add_valet_close_btn).setOnClickListener(this);
        findViewById(R.id.add_valet_reg_btn).setOnClickListener(this);

        final EditText add_valet_car_number = findViewById(R.id.add_valet_car_number);
        final EditText add_valet_phone_no = findViewById(R.id.add_valet_phone_no);
        setEditTextEvent(add_valet_car_number);
        setEditTextEvent(add_valet_phone_no);
    }

    /**
     * The TextWatcher callbacks are empty. Only the editor-action listener changes behaviour: it
     * hides the soft keyboard and reports the action as handled.
     */
    private void setEditTextEvent(final EditText editText) {
        // 텍스트가 변경될때마다 호출되는 리스너
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                try {
                    // && binds tighter than ||, so the test reads Search, or Done, or (key down
                    // and Enter). When actionId is Search or Done, event is never read. Otherwise
                    // a null event throws, the catch prints it, and false is returned.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE ||
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        // hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        handled = true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_COMMA) {
                        handled = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false leaves the action to the default handling of the EditText.
                return handled;
            }
        });
    }

    /**
     * Reads both fields again by id, so it always sees their current text at the moment of the
     * click.
     */
    private void sendAddValetData() {
        final EditText add_valet_car_number = findViewById(R.id.add_valet_car_number);
        final EditText add_valet_phone_no = findViewById(R.id.add_valet_phone_no);
        String carNumber = "";
        String phoneNumber = "";
        // An empty field leaves its string as "", which the length checks below then reject.
        if (!TextUtils.isEmpty(add_valet_car_number.getText())) carNumber = add_valet_car_number.getText().toString();
        if (!TextUtils.isEmpty(add_valet_phone_no.getText())) phoneNumber = add_valet_phone_no.getText().toString();

        // 에러 체크
        if (TextUtils.isEmpty(carNumber) || TextUtils.isEmpty(phoneNumber) ||
                carNumber.length() < 7 || phoneNumber.length() < 9 || carNumber.length() > 14 || phoneNumber.length() > 14) {
            // Input passes only with a car number of 7 to 14 characters and a phone number of 9 to
            // 14 characters. For example, a 6-character car number fails, and so does a 15-digit
            // phone number. The car number is copied into a final local so the Handler can read
            // it. After the alert, focus moves to the car field when it was empty and to the phone
            // field in every other case.
            final String finalCarNumber = carNumber;
            Common.alertMessage(
                    this, getResources().getString(R.string.app_name),
                    getResources().getString(R.string.require_input_data),
                    getResources().getString(R.string.btn_ok),
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if(TextUtils.isEmpty(finalCarNumber)) add_valet_car_number.requestFocus();
                            else add_valet_phone_no.requestFocus();
                        }
                    }
            );
            // Leaving here keeps the task from starting on rejected input.
            return;
        }

        // App.getCurrentLocation never returns null. With no fix stored it yields a fresh
        // location, so ClientX (latitude) and ClientY (longitude) are both 0.0.
        AddValetRequest addValetRequest = new AddValetRequest(this);
        addValetRequest.setCarNumber(add_valet_car_number.getText().toString());
        addValetRequest.setUserMobile(add_valet_phone_no.getText().toString());
        addValetRequest.setCenterIdx(App.getCenterIdx());
        addValetRequest.setDriverIdx(App.getDriverIdx());
        addValetRequest.setClientX(App.getCurrentLocation().getLatitude());
        addValetRequest.setClientY(App.getCurrentLocation().getLongitude());
        // Every request sent from this popup carries these same two fixed values.
        addValetRequest.setUserIdx("0");
        addValetRequest.setOrderType("direct");

        // The result arrives as msg.what and a response object in msg.obj; each branch shows a
        // single alert built from the app name and string resources.
        AddValetTask addValetTask = new AddValetTask(this, addValetRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                AddValetResponse addValetResponse = (AddValetResponse) msg.obj;
                String alertText = "";
                switch (msg.what) {
                    case 1:
                        // Code 1 shows the server's own message when the response has a non-empty
                        // one, and the JSON data error string otherwise.
                        if (addValetResponse != null && !TextUtils.isEmpty(addValetResponse.getMessage())) alertText = addValetResponse.getMessage();
                        else alertText = getResources().getString(R.string.server_json_data_error);

                        Common.alertMessage(
                                AddValetPopup.this, getResources().getString(R.string.app_name),
                                alertText, getResources().getString(R.string.btn_ok), new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                }
                        );
                        break;

                    case 0:    // 성공
                        // On success, the alert's handler calls finish, so the popup closes from
                        // that alert's callback rather than straight away.
                        Common.alertMessage(
                                AddValetPopup.this, getResources().getString(R.string.app_name),
                                getResources().getString(R.string.add_valet_reg_success),
                                getResources().getString(R.string.btn_ok), new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        finish();
                                    }
                                });

                        break;

                    case 2:
                        Common.alertMessage(
                                AddValetPopup.this, getResources().getString(R.string.app_name),
                                getResources().getString(R.string.server_response_error),
                                getResources().getString(R.string.btn_ok), new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                });
                        break;
                }
            }
        });
        // Two resource strings are passed to the task: the site base and the add-valet path.
        addValetTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_add_valet));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The close button only finishes the activity. The register button may stay on this screen if
     * the input fails the checks.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.add_valet_close_btn:
                this.finish();
                break;

            case R.id.add_valet_reg_btn:
                sendAddValetData();
                break;
        }
    }
}
