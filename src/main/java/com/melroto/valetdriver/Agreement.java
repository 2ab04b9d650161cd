/*
 * Runs first-launch setup as a numbered step machine. Step 0 stores the device language, step 1
 * shows three terms with a phone field, step 2 optionally asks for a recommender code, and step 3
 * joins the member on the server and then opens CallListActivity. switchStep relies on switch
 * fall-through: a step already recorded in the saved config bumps step and falls into the next
 * case. A step that shows a screen breaks and waits, and a button handler later calls switchStep
 * again. driverInfo picks up the phone number in the terms step and is sent by memberJoin, while
 * recommender decides which recommender config value is saved after the join.
 */
package com.melroto.valetdriver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.data.DriverInfo;
import com.melroto.valetdriver.data.MemberResponse;
import com.melroto.valetdriver.data.ValetCenter;
import com.melroto.valetdriver.network.UrlManager;
import com.melroto.valetdriver.task.MemberJoinTask;
import com.melroto.valetdriver.widget.GetTextFromServer;

public class Agreement extends AppCompatActivity {
    private String TAG = Agreement.class.getSimpleName();

    /**
     * Current setup step, from 0 to 3. It can start from the intent's "step" extra and defaults to
     * 0.
     */
    private int step = 0;
    /**
     * Stays empty unless the recommender OK button is pressed with non-empty text; memberJoin
     * reads it to choose the saved recommender value.
     */
    private String recommender = "";

    private DriverInfo driverInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.setTaskBarColored(this, 0);

        // A missing "step" extra leaves step at 0, so setup starts from the language check.
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            step = bundle.getInt("step", 0);
        }

        driverInfo = new DriverInfo();

        switchStep();
    }

    /**
     * Cases have no break after a skipped step, so control falls into the next one. Example with
     * "userlang" saved and "agree" not saved: case 0 raises step to 1 and falls into case 1, which
     * shows the terms and breaks. Once the terms are accepted, checkAgreement calls this again
     * with step still 1. Now "agree" is set, so step becomes 2 and control flows on.
     */
    private void switchStep() {
        switch(step) {
            case 0:     // 언어 설정
                if(Common.isSetConfig(this, "userlang"))
                    ++step;
                else {
                    setLanguage();
                    break;
                }

            case 1:     // 약관 설정
                if(Common.isSetConfig(this, "agree"))
                    ++step;
                else {
                    setAgreement();
                    break;
                }

            case 2:     // 추천인 설정(필요없다면 생략)
                if(checkGetRecommender()) {
                    setRecommender();
                    break;
                }
                // No recommender screen is needed, so step becomes 3 and control falls straight
                // into the member join.
                ++step;

            case 3:     // 회원 조인
                // Only code 0 from memberJoin leads on to finishConfig. Failures show their own
                // alerts in memberJoin and leave the user on the current screen.
                memberJoin(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 0:
                                finishConfig();
                                break;
                        }
                    }
                });
        }
    }

    /**
     * 페이지 타이틀 버튼 설정
     */
    private void setTitleUI(String _title, String _rightCmdTitle, View.OnClickListener _rightCmdHandler, int _rightCmdVisible) {
        ((TextView)findViewById(R.id.sub_top_title)).setText(_title);
        // Passing TextView.GONE hides the right-hand title command, as the recommender screen
        // does, so only that screen's own buttons move setup forward.
        TextView rightCmd = findViewById(R.id.sub_top_right_cmd);
        rightCmd.setText(_rightCmdTitle);
        rightCmd.setOnClickListener(_rightCmdHandler);
        rightCmd.setVisibility(_rightCmdVisible);
    }

    /**
     * 단말기의 현재 언어를 설정에 저장
     */
    private void setLanguage() {
        // Stores the configured locale's language code under "userlang", the key step 0 checks,
        // then goes on to the next step.
        Common.saveSharedPreferencesString("userlang", Common.getConfigLanguageLocale(this).getLanguage(), this);
        // Calling switchStep with step at 1 goes on to the "agree" check in the same pass.
        ++step;
        switchStep();
    }

    /**
     * 약관 설정 페이지 초기화
     */
    private void setAgreement() {
        // Replaces the content view, so every findViewById below refers to the agreement layout.
        setContentView(R.layout.agreement);
        setTitleUI(
                getResources().getString(R.string.agree_title),
                getResources().getString(R.string.btn_next),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 약관 동의 버튼을 클릭했다면
                        checkAgreement();
                    }
                },
                TextView.VISIBLE
        );

        // SIM 번호 나온다면 삽입
        final String simNumber = Common.getPhoneNumber(this);
        // Both the IME handling and the SIM prefill apply to the same phone field.
        EditText agree_tel = findViewById(R.id.agree_tel);

        setEditTextEvent(agree_tel);

        // When a SIM number is found, the field is filled and disabled so it can't be changed;
        // otherwise the user types the number, which checkAgreement copies into driverInfo.
        if(!TextUtils.isEmpty(simNumber)) {
            agree_tel.setText(simNumber);
            agree_tel.setEnabled(false);
        }

        /********************
         * 약관 팝업 이벤트 *
         ********************/
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopupContent(v.getId());
            }
        };
        // All three "more" links share one listener. callPopupContent tells them apart by view id
        // to choose the title and text.
        findViewById(R.id.agree_01_more).setOnClickListener(onClickListener);
        findViewById(R.id.agree_02_more).setOnClickListener(onClickListener);
        findViewById(R.id.agree_03_more).setOnClickListener(onClickListener);
        // The inline term views are made non-focusable, so they can't take focus away from the
        // phone field.
        findViewById(R.id.agree_01_content).setFocusable(false);
        findViewById(R.id.agree_02_content).setFocusable(false);
        findViewById(R.id.agree_03_content).setFocusable(false);

        /*************************
         * 전체 동의 버튼 이벤트 *
         *************************/
        findViewById(R.id.agree_all_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allCheckAgreement();
            }
        });

        // Fetches the three term texts into their views once the listeners are in place.
        loadContent();
    }

    /**
     * Same keyboard behaviour as the popup form: Search, Done or Enter hides the keyboard, a comma
     * is reported as handled, and an exception is printed with false returned.
     */
    private void setEditTextEvent(final EditText editText) {
        // 텍스트가 변경될때마다 호출되는 리스너
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                try {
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

                return handled;
            }
        });
    }

    /**
     * 약관 내용을 서버에서 불러온다.
     */
    private void loadContent() {
        // The URL order must match the order of the view ids given to GetTextFromServer below:
        // term 1, term 2, term 3.
        String[] url = {
                getResources().getString(R.string.agree_01_content_url),
                getResources().getString(R.string.agree_02_content_url),
                getResources().getString(R.string.agree_03_content_url)
        };

        GetTextFromServer getTextFromServer = new GetTextFromServer(this, 0, R.id.agree_01_content, R.id.agree_02_content, R.id.agree_03_content);
        getTextFromServer.execute(url);
    }

    private boolean checkGetRecommender() {
        // Returns true only when the saved "recommender" value equals CONFIG_RECOMMENDER_VALUE[1].
        // A missing, empty or any other value skips the recommender screen.
        String value = Common.getConfig(this, "recommender");
        if(TextUtils.isEmpty(value)) return false;

        if(Constant.CONFIG_RECOMMENDER_VALUE[1].equals(value)) return true;
        return false;
    }

    /**
     * 추천인 정보를 설정한다.
     */
    private void setRecommender() {
        // The title's next command is set up but hidden with GONE. Only the OK and skip buttons
        // leave this screen.
        setContentView(R.layout.recommender);
        setTitleUI(
                getResources().getString(R.string.recom_title),
                getResources().getString(R.string.btn_next),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAgreement();
                    }
                },
                TextView.GONE
        );

        // The recommender text is read when a button is clicked, so callRecommenderProc gets what
        // is typed at that moment.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView recom_number = findViewById(R.id.recom_number);
                callRecommenderProc(v.getId(), recom_number.getText().toString());
            }
        };
        findViewById(R.id.recom_btn_ok).setOnClickListener(onClickListener);
        findViewById(R.id.recom_btn_skip).setOnClickListener(onClickListener);
    }

    /**
     * 전체 약관 팝업 창 호출
     */
    private void callPopupContent(int viewId) {
        // contentUrl holds a string resource id, not the URL text itself. An unmatched view id
        // leaves it 0 and the title empty.
        int contentUrl = 0;
        String title = "";
        switch(viewId) {
            case R.id.agree_01_more:
                title = getResources().getString(R.string.agree_01_tit);
                contentUrl = R.string.agree_01_content_url;
                break;

            case R.id.agree_02_more:
                title = getResources().getString(R.string.agree_02_tit);
                contentUrl = R.string.agree_02_content_url;
                break;

            case R.id.agree_03_more:
                title = getResources().getString(R.string.agree_03_tit);
                contentUrl = R.string.agree_03_content_url;
                break;
        }

        // GuideView receives the title and the resource id as extras. The three flags reuse an
        // existing GuideView instance at the top of the task instead of stacking another.
        Intent intent = new Intent(this, GuideView.class);
        intent.putExtra("title", title);
        intent.putExtra("contentUrl", contentUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The step < 3 guard keeps step at most 3, so from step 2 either button moves to 3 and
     * switchStep falls into the member join.
     */
    private void callRecommenderProc(int viewId, String _recommender) {
        switch(viewId) {
            case R.id.recom_btn_ok:
                // Pressing OK with an empty field shows the recom_desc alert and stays on this
                // screen without changing step.
                if (!TextUtils.isEmpty(_recommender)) {
                    recommender = _recommender;
                    if(step < 3) step++;
                    switchStep();
                } else {
                    Common.alertMessage(
                            this,
                            getResources().getString(R.string.dialog_notify_title),
                            getResources().getString(R.string.recom_desc),
                            getResources().getString(R.string.btn_ok),
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                }
                break;

            case R.id.recom_btn_skip:
                if(step < 3) step++;
                switchStep();
                break;
        }
    }

    /**
     * 준비 작업으로 회원 가입을 한다.
     */
    private void memberJoin(final Handler handler) {
        // saveFlag records whether a recommender code was entered. It picks which
        // CONFIG_RECOMMENDER_VALUE entry is saved after the join.
        final boolean saveFlag = (!TextUtils.isEmpty(recommender))?true:false;              // 추천인 저장 여부 플래그

        // The center id, name and photo are sent empty; only the email comes from the device
        // account.
        ValetCenter valetCenter = new ValetCenter();
        valetCenter.setCenterIdx("");

        driverInfo.setValetCenter(valetCenter);
        driverInfo.setDriverName("");
        driverInfo.setDriverPhoto("");
        driverInfo.setDriverEmail(Common.getAccountEmailAddress(this));

        // The phone is set only by checkAgreement in this activity. If step 1 was skipped because
        // "agree" was already saved, the phone is empty here, and the join stops with the
        // empty-phone alert.
        String phone = driverInfo.getDriverTel();
        if(TextUtils.isEmpty(phone)) {
            Common.alertMessage(
                    this,
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.agreement_empty_tel),
                    getResources().getString(R.string.btn_ok),
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return true;
                        }
                    }));
            return;
        }

        // Writes back the value just read, then adds the push token App holds.
        driverInfo.setDriverTel(phone);
        driverInfo.setFcmToken(App.getFcmToken());

        // Code 0 means the join succeeded, code 1 carries a server message in msg.obj, and code 2
        // shows a connection-issue alert.
        MemberJoinTask memberJoinTask = new MemberJoinTask(this, driverInfo, "add", true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String alertText = "";
                switch (msg.what) {
                    case 1:
                        MemberResponse memberResponse = (MemberResponse) msg.obj;
                        // A null response falls back to the generic server response error text.
                        alertText = (memberResponse != null)?memberResponse.getMessage():getResources().getString(R.string.server_response_error);
                        Common.alertMessage(
                                Agreement.this, getResources().getString(R.string.app_name),
                                alertText, getResources().getString(R.string.btn_ok), new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        // Inside this branch saveFlag is false, so the index is
                                        // always 0. With no recommender entered,
                                        // CONFIG_RECOMMENDER_VALUE[0] is saved after a failure. A
                                        // later run's checkGetRecommender then returns false, and
                                        // the recommender screen is skipped.
                                        if(saveFlag == false) Common.saveSharedPreferencesString("recommender", Constant.CONFIG_RECOMMENDER_VALUE[(saveFlag)?1:0], Agreement.this);
                                    }
                                }
                        );
                        break;

                    case 0:    // 성공
                        // On success the saved value is [1] when a recommender was entered and [0]
                        // otherwise. The caller's handler then gets code 0 and moves to
                        // finishConfig.
                        Common.saveSharedPreferencesString("recommender", Constant.CONFIG_RECOMMENDER_VALUE[(saveFlag)?1:0], Agreement.this);
                        if(handler != null) handler.sendEmptyMessage(0);
                        break;

                    case 2:
                        Common.alertMessage(
                                Agreement.this, getResources().getString(R.string.app_name),
                                getResources().getString(R.string.conn_issue_desc2),
                                getResources().getString(R.string.btn_ok), new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        if(saveFlag == false) Common.saveSharedPreferencesString("recommender", Constant.CONFIG_RECOMMENDER_VALUE[(saveFlag)?1:0], Agreement.this);
                                    }
                                });

                        break;
                }
            }
        });
        // The server base URL and the member-join path both come from UrlManager.
        memberJoinTask.execute(UrlManager.getServerUrl(this), UrlManager.getMemberJoin(this));
    }

    /**
     * Copies the "all" checkbox state onto the three terms. Ticking the terms one by one does not
     * update the "all" box.
     */
    private void allCheckAgreement() {
        boolean allChecked = ((CheckBox)findViewById(R.id.agree_all_checkbox)).isChecked();
        ((CheckBox)findViewById(R.id.agree_01_checkbox)).setChecked(allChecked);
        ((CheckBox)findViewById(R.id.agree_02_checkbox)).setChecked(allChecked);
        ((CheckBox)findViewById(R.id.agree_03_checkbox)).setChecked(allChecked);
    }

    /**
     * Accepting needs all three boxes. The step is not incremented here: switchStep, still at step
     * 1, can now find "agree" saved and move past it.
     */
    private void checkAgreement() {
        boolean _flag = true;

        // 1. check Agree_01
        boolean agree01Checked = ((CheckBox)findViewById(R.id.agree_01_checkbox)).isChecked();

        // 2. check Agree_02
        boolean agree02Checked = ((CheckBox)findViewById(R.id.agree_02_checkbox)).isChecked();

        // 3. check Agree_03
        boolean agree03Checked = ((CheckBox)findViewById(R.id.agree_03_checkbox)).isChecked();

        if(agree01Checked && agree02Checked && agree03Checked) {
            // _flag is always true in this branch, so CONFIG_AGREE_VALUE[1] is the value saved
            // under "agree".
            _flag = true;
            // Copies the phone field into driverInfo, which is where memberJoin later reads it.
            driverInfo.setDriverTel(((EditText)findViewById(R.id.agree_tel)).getText().toString());
            String config = Constant.CONFIG_AGREE_VALUE[(_flag)?1:0];
            Common.saveSharedPreferencesString("agree", config, this);

            switchStep();
        } else {
            Common.alertMessage(
                    this, getResources().getString(R.string.agree_title),
                    getResources().getString(R.string.agree_unchecked_message),
                    getResources().getString(R.string.btn_ok), new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                        }
                    }
            );
        }
    }

    /**
     * Opens the main list with clear-top, new-task and single-top flags, then finishes so Back
     * does not return to setup.
     */
    private void finishConfig() {
        // 메인 액티비티로 이동
        Intent intent = new Intent(this, CallListActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
