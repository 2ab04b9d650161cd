/*
 * Shows one web page inside the guide layout, with a title bar whose text follows the page's
 * title. onCreate sets the enter animation, keeps the base context, initializes LocaleUtils and
 * calls setUI. setUI inflates the layout, resets the title bar and, when an intent is present,
 * loads its "url" extra through initWebView. initWebView attaches a chrome client that reports
 * title changes, a MyWebViewClient, the settings from setWebViewOptions and a JavaScriptInterface
 * object that page scripts can reach. finish plays the matching exit animation.
 */
package com.melroto.valetdriver.submenus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.webview.JavaScriptInterface;
import com.melroto.valetdriver.webview.MyWebChromeClient;
import com.melroto.valetdriver.webview.MyWebInterface;
import com.melroto.valetdriver.webview.MyWebViewClient;
import com.melroto.valetdriver.widget.myLog;

import java.util.Locale;

/**
 * 액티비티 : WebContentActivity(웹컨텐츠보여주는 액티비티)
 */
//웹액티비티 클래스 선언(Activity클래스 상속) - OnClickListener/MyWebInterface 인터페이스 구현을 사용함으로 인터페이스 추가
public class WebContentActivity extends AppCompatActivity implements View.OnClickListener, MyWebInterface {

    /**
     * 내부 전역변수 선언부분
     */
    private Context mContext = null; //컨택스트
    /**
     * This stays null if the layout has no guide_webview, and setUI and initWebView both check for
     * that before using it.
     */
    private WebView mWebView = null; //웹뷰
    /**
     * Holds the title view returned by sub_top_common, but the title callbacks look the view up
     * again by id instead of using this field.
     */
    public TextView title;

    private String TAG = WebContentActivity.class.getSimpleName();
    //-----------------------------------------------------------------------------------------
    // 액티비티 : onCreate
    //-----------------------------------------------------------------------------------------
    /**
     * 액티비티 시작후 바로 실행되는영역(onResume이전에 실행)
     *
     * @param savedInstanceState : saveInstanceState
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            /*이전 액티비티에 애니효과 준다.(사라지는효과)*/
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);
        // Kept for setWebViewOptions, which reads the path string resource through it to build the
        // geolocation database path.
        mContext = getBaseContext();
        //-----------------------------------------------------------------------------------------
        // 상태바 색상보정 (색상지정)
        //-----------------------------------------------------------------------------------------
        Common.setTaskBarColored(this, 0);

        //-----------------------------------------------------------------------------------------
        // 다국어 적용부분 -locale
        // Activity : WebContentActivity - onCreate영역에 아래와 같이 추가한다.
        //-----------------------------------------------------------------------------------------
        //다국어사용을 위한 라이브러리 초기화
        LocaleUtils.initialize(this);
        setUI();
    }

    @Override
    public void onTitleChanged(String str) {
        // This makes the same update as the anonymous MyWebInterface in initWebView, and that
        // anonymous instance is the one handed to the chrome client.
        TextView top_title = findViewById(R.id.sub_top_title);
        top_title.setText(str);
    }

    /**
     * 상단 타이틀 영역 설정(뒤로가기 버튼/타이틀/오른쪽 메뉴)
     *
     * @param str : 오른쪽 메뉴 텍스트
     * @return 타이틀 TextView
     */
    private TextView sub_top_common(String str) {
        // All three views are found by id, so setContentView must already have run, as it does at
        // the start of setUI.
        LinearLayout top_2depth_box = findViewById(R.id.sub_top_back_btn_box);
        TextView top_title = findViewById(R.id.sub_top_title);
        TextView top_right_cmd = findViewById(R.id.sub_top_right_cmd);

        top_2depth_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        top_2depth_box.setVisibility(View.VISIBLE);
        // The title starts empty and is filled once the page reports its title through the chrome
        // client.
        top_title.setText("");
        top_right_cmd.setText(str);
        // The right-hand command gets a listener that does nothing, so the text passed in (empty
        // from setUI) is only displayed.
        top_right_cmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return top_title;
    }

    //-----------------------------------------------------------------------------------------
    // 액티비티 : setUI
    //-----------------------------------------------------------------------------------------

    /**
     * UI셋팅하는 영역으로 XML데이터를 이용한 화면을 구성한다.
     */
    private void setUI() {
        // --------------------------- XML 화면표시 영역
        setContentView(R.layout.guide);

        //상단메뉴 생성
        title = sub_top_common("");
        //웹뷰 셋팅
        mWebView = findViewById(R.id.guide_webview);
        String curr_lang = Common.getConfig(this, "userlang");
        if (TextUtils.isEmpty(curr_lang))
        {
            // Locale.KOREA.getCountry() gives "KR", which the next line turns into "kr".
            curr_lang = Locale.KOREA.getCountry();
        }
        curr_lang = curr_lang.toLowerCase(Locale.getDefault()); //소문자로 바꿔준다.(언어)

        String webstart_url;

        // If there is no intent, the WebView is left blank and the title bar stays empty.
        if (getIntent() != null) {
            webstart_url = getIntent().getStringExtra("url");
            myLog.d(TAG, "*** web path:" + webstart_url);
            if (mWebView != null) {
                initWebView(webstart_url); //웹뷰생성
            }
        }// end if(getIntent()!=null)
    }

    @SuppressLint("AddJavascriptInterface")
    private void initWebView(String url) {
        if (mWebView == null) return; // notfound view id (webview)
        //웹클라이언트생성 (상속 : WebChromeClient)
        MyWebChromeClient mWebChromeClient = new MyWebChromeClient();

        /*       webview -> activity/web로 통신하기위해 사용
                 MyWebInterface 인터페이스를 이용해 onTitleChanged함수를 등록(해당액티비티에서 webview로부터 값을 전달받기위한 인터페이스함수 등록)*/

        mWebChromeClient.setMyWebInterface(new MyWebInterface() {
            @Override
            public void onTitleChanged(String str) {
                myLog.d(TAG, "*** onTitleChanged: " + str);
                TextView title = findViewById(R.id.sub_top_title);
                title.setText(str);
            }
        });
        // The title interface is set before loading starts, so the first page's title already
        // reaches the title bar.
        mWebView.setWebChromeClient(mWebChromeClient); //웹크롬세팅
        //웹뷰클라이언트등록
        mWebView.setWebViewClient(new MyWebViewClient());
        //웹뷰 옵셥 셋팅
        setWebViewOptions();
        mWebView.loadUrl(url);
        // Page scripts reach this object under the name javascriptInterface, and it is given this
        // activity and the same WebView.
        mWebView.addJavascriptInterface(new JavaScriptInterface(this, mWebView), "javascriptInterface");
    }

    //----------------------------------------------------------------
    // Fuction : 웹뷰 Option 셋팅
    //----------------------------------------------------------------
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewOptions() {

        WebSettings settings = mWebView.getSettings();

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);    //이미지 자동 로드 설정
        settings.setDomStorageEnabled(true);

        // Plugin state is set only from API level FROYO through JELLY_BEAN_MR2; newer levels skip
        // this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 캐시 사용안함
        //DB (local storage) Enabled
        settings.setDatabaseEnabled(true);
        //멀티윈도 Enabled
        settings.setSupportMultipleWindows(true);
        //인코딩 UTF-8 설정
        settings.setDefaultTextEncodingName("UTF-8");
        // NARROW_COLUMNS, a wide viewport and overview mode together let the page use its own
        // viewport width and start zoomed out to fit the screen.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(true);
        //위치정보 사용 설정
        settings.setGeolocationEnabled(true);
        // The geolocation database path is "/data/data/" followed by the path string resource,
        // which is read through mContext.
        settings.setGeolocationDatabasePath("/data/data/" + mContext.getString(R.string.path));
        settings.setDomStorageEnabled(true);

        // This replaces the LOAD_NO_CACHE mode set earlier in this method, so pages load with the
        // default cache policy.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Required by View.OnClickListener, but no view in this class registers the activity as its
     * listener, so the body is empty.
     */
    @Override
    public void onClick(View view)
    {
    }

    /**
     * 상단메뉴 Animation
     */
    public void finish() {
        // The transition override comes right after super.finish() so it applies to this exit.
        super.finish();
        //CustomAnimations 적용(이전 액티비티에 애니효과 준다.)
        overridePendingTransition(R.anim.fade_out_100_50,R.anim.slide_out_right);
    }
}
