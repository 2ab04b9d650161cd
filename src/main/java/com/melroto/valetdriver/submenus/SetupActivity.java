/*
 * Shows the settings screen. It has a title bar whose back control closes the activity, two
 * switches that store opt-outs for call notifications and SMS in shared preferences, and three
 * menu rows that each open a GuideView page for a terms document. onCreate must inflate the layout
 * before setTitleUI and setUI look up their views. A switch that is on leaves its preference key
 * absent, and a switch that is off stores "1" under it, so with no keys stored both switches start
 * on. onCreate and finish each set the animation for entering and leaving.
 */
package com.melroto.valetdriver.submenus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.App;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.GuideView;
import com.melroto.valetdriver.R;

public class SetupActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = SetupActivity.class.getSimpleName();

    /**
     * SMS 알림수신거부여부
     */
    public static final String SETUP_STOP_SMS =  "sms_enable";
    /**
     * 콜 알림수신거부여부
     */
    public static final String SETUP_STOP_NOTIFICATION =  "notification_enable";

    /**
     * 액티비티 생성시 화면 초기화
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //상태바 색상보정----------------------------------------
        Common.setTaskBarColored(this, 0);
        //-----------------------------------------------------------------------------------------
        //이전 액티비티에 애니효과 준다.(사라지는효과)
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);
        //화면 UI셋팅함수
        setContentView(R.layout.setup);
        // An empty right-menu label, no listener and GONE together hide the right-hand title
        // control on this screen.
        setTitleUI(this.getResources().getString(R.string.setup_title),"",null,View.GONE);
        setUI();
    }

    /**
     * 상단 타이틀 설정
     * @param title : 서브 타이틀 값
     * @param rMenuName : 오른쪽 메뉴이름 값
     * @param clickEvt : 오른쪽 메뉴 onClick이벤트 리스너
     * @param visible : 오른쪽 메뉴 visibility 값
     */
    private void setTitleUI(String title, String rMenuName, View.OnClickListener clickEvt, int visible)
    {
        TextView top_title = findViewById(R.id.sub_top_title);
        top_title.setText(title);
        findViewById(R.id.sub_top_back_btn_box).setVisibility(View.VISIBLE);
        findViewById(R.id.sub_top_back_btn_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This calls the overridden finish below, so leaving through the back control also
                // plays the closing animation.
                finish();
            }
        });

        TextView top_right_cmd = findViewById(R.id.sub_top_right_cmd);
        top_right_cmd.setText(rMenuName);
        top_right_cmd.setOnClickListener(clickEvt);
        // visible is a View visibility constant and is applied exactly as given.
        top_right_cmd.setVisibility(visible);
    }

    /**
     * 화면 UI셋팅함수
     */
    private void setUI()
    {
        //이벤트 리스너 등록
        findViewById(R.id.setup_menu01).setOnClickListener(this);
        // Every row reports to this activity, but only setup_menu05 to setup_menu07 have a case in
        // onClick, so taps on the other rows do nothing.
        findViewById(R.id.setup_menu02).setOnClickListener(this);
        findViewById(R.id.setup_menu03).setOnClickListener(this);
        findViewById(R.id.setup_menu04).setOnClickListener(this);
        findViewById(R.id.setup_menu05).setOnClickListener(this);
        findViewById(R.id.setup_menu06).setOnClickListener(this);
        findViewById(R.id.setup_menu07).setOnClickListener(this);

        //이용약관 고객센터 전화번호 셋팅
        TextView menu04 = findViewById(R.id.setup_menu04_tel);
        // The call center number from App is formatted into the setup_menu04_tit resource, so that
        // string needs a format placeholder for it.
        menu04.setText(this.getResources().getString(R.string.setup_menu04_tit, App.getCallCenterTel()));


        //Switch Button 이벤트 리스너 등록


        CompoundButton.OnCheckedChangeListener onChecked = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Both switches share this one listener and are told apart by view id.
                switch (compoundButton.getId()) {
                    case R.id.setup_menu01_switch:
                        if(b)
                        {
                            // Turning a switch on deletes the key rather than writing a new value,
                            // because the reading side counts anything other than "1", including a
                            // missing key, as enabled.
                            Common.removeSharedPreferences(SETUP_STOP_NOTIFICATION, SetupActivity.this);
                        }
                        else
                        {
                            Common.saveSharedPreferencesString(SETUP_STOP_NOTIFICATION, "1", SetupActivity.this);
                        }
                    break;
                    case R.id.setup_menu02_switch:
                        if(b)
                        {
                            Common.removeSharedPreferences(SETUP_STOP_SMS, SetupActivity.this);
                        }
                        else
                        {
                            Common.saveSharedPreferencesString(SETUP_STOP_SMS, "1", SetupActivity.this);
                        }
                        break;
                }
            }
        };

        //push알림 수신여부/SMS알림 수신여부
        Switch setSwitch01 = findViewById(R.id.setup_menu01_switch);
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // fire onCheckedChanged and write the preference back.
        setSwitch01.setChecked(!"1".equals(Common.getSharedPreferencesString(SETUP_STOP_NOTIFICATION, this)));
        setSwitch01.setOnCheckedChangeListener(onChecked);

        Switch setSwitch02 = findViewById(R.id.setup_menu02_switch);
        setSwitch02.setChecked(!"1".equals(Common.getSharedPreferencesString(SETUP_STOP_SMS, this)));
        setSwitch02.setOnCheckedChangeListener(onChecked);
    }

    /**
     * 팝업에서 보여줄 컨텐츠
     * @param viewId : 클릭된 뷰 ID
     */
    private void callPopupContent(int viewId)
    {
        // For a view id with no case, these defaults stay, and GuideView is still started with an
        // empty title and a contentUrl of 0.
        int contentUrl = 0;
        String title = "";
        switch (viewId)
        {
            case R.id.agree_01_more:
            case R.id.setup_menu05:
                title = SetupActivity.this.getResources().getString(R.string.agree_01_tit);
                // The intent carries the resource id itself, not the string it names.
                contentUrl = R.string.agree_01_content_url;
                break;
            case R.id.agree_02_more:
            case R.id.setup_menu06:
                title = SetupActivity.this.getResources().getString(R.string.agree_02_tit);
                contentUrl = R.string.agree_02_content_url;
                break;
            case R.id.agree_03_more:
            case R.id.setup_menu07:
                title = SetupActivity.this.getResources().getString(R.string.agree_03_tit);
                contentUrl = R.string.agree_03_content_url;
                break;
            default:
                break;
        }


        Intent intent = new Intent(SetupActivity.this, GuideView.class);
        intent.putExtra("title", title);
        intent.putExtra("contentUrl", contentUrl);
        //액티비티 플래그 추가
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);

    }

    /**
     * OnClick이벤트 처리
     * @param view : view객체
     */
    public void onClick(View view)
    {
        //항목클릭시 이벤트를 처리하기 위해 메뉴에 따라 아래와 같이 항목별로 처리한다.
        switch (view.getId())
        {
            case R.id.setup_menu05:
            case R.id.setup_menu06:
            case R.id.setup_menu07:
                // The row id is passed on so callPopupContent can pick the matching pair: rows 05,
                // 06 and 07 map to the agree_01, agree_02 and agree_03 title and content
                // resources.
                callPopupContent(view.getId());
                break;
        }

    }

    /**
     * 상단메뉴 Animation
     */
    public void finish() {
        // The transition override comes right after super.finish() so it applies to this closing
        // transition.
        super.finish();
        //CustomAnimations 적용(이전 액티비티에 애니효과 준다.)
        overridePendingTransition(R.anim.fade_out_100_50,R.anim.slide_out_right);
    }
}
