/*
 * Activity that shows a local HTML guide page from the app's assets in a WebView, chosen by the
 * "url" and "depth" string extras of its launching intent. onCreate applies the task bar colour
 * and locale, then setUI routes on url: "service" shows nothing, "setting" goes to an empty
 * handler, and any other value goes to submenu_webcontent. That path refuses urls with a ".."
 * segment, inflates the guide layout and header, builds an asset path under a language folder and
 * hands it to initWebView, which attaches clients, settings and a script bridge before loading.
 * The overridden finish, used by the header back button and every early exit here, always reports
 * RESULT_OK with an empty intent.
 */
package com.melroto.valetdriver.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.melroto.valetdriver.widget.myLog;

import java.util.Locale;

public class SubContent extends AppCompatActivity implements View.OnClickListener, MyWebInterface {
    private Context mContext;

    private String TAG = SubContent.class.getSimpleName();

    /**
     * Header title view; it stays null until submenu_webcontent runs, so title updates before that
     * are ignored.
     */
    public TextView title;

    private WebView mWebView;
    /**
     * Parsed from the "depth" extra; stays 0 when the extra is missing or empty.
     */
    private int menuDepth=0;

//##################################################################################################
// SUB MENU INITIALIZE
//##################################################################################################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read later only in setWebViewOptions, to build the geolocation database path.
        mContext = getBaseContext();
        //====== SET COLORED BACK TASKBAR
        Common.setTaskBarColored(this, 0);
        //======= Change Language ==========
        LocaleUtils.initialize(this);

        // The language is only logged here and does not affect which page loads.
        String lang = Locale.getDefault().getLanguage();
        myLog.d(TAG,"*** lang:"+lang);

        setUI();
    }

    /**
     * Looks up header views in the current content view, so setContentView must run first or these
     * are null and the calls below throw. Back closes through the overridden finish, the title is
     * cleared until the page reports one, and the right label shows cmd with a listener that does
     * nothing. The title view is returned so onTitleChanged can write into it.
     */
    private TextView sub_top_common(String cmd) { 
        LinearLayout sub_top_back_btn = findViewById(R.id.sub_top_back_btn_box);
        TextView sub_top_title = findViewById(R.id.sub_top_title);
        TextView sub_top_right_cmd = findViewById(R.id.sub_top_right_cmd);

        //========================== SET BACK COMMAND
        sub_top_back_btn.setOnClickListener(new View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View view) {
                                                                           finish();
                                                                       }
                                                                   }
        );
        //========================== CHANGE TITLE STRING
        sub_top_title.setText("");

        //======================== SET ACTION DEPENDENT CMD
        sub_top_right_cmd.setText(cmd);

        sub_top_right_cmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        } );

        return sub_top_title;
    }

    private void setUI() {
        // With no intent extras there is nothing to show, so the activity closes at once.
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            String url = getIntent().getExtras().getString("url");
            String depth = getIntent().getExtras().getString("depth");

            if(!TextUtils.isEmpty(depth)) {
                // Precondition: depth must be a decimal integer string, otherwise parseInt throws
                // NumberFormatException.
                menuDepth = Integer.parseInt(depth);
            }

            // No content view is set for "service", so the activity stays up with an empty window.
            if("service".equals(url)) {
                // nothing is shown for the service menu
            } else if("setting".equals(url)) {
                submenu_setting(url);
            } else {
                submenu_webcontent(url);
            }
        } else {
            finish();
        }
    }

    private void submenu_setting(String url){
    }

    private void submenu_webcontent(String url) {
        // The url is appended to an asset path, so one containing a ".." segment closes the
        // activity before any layout is set.
        if(!staysInAssetFolder(url)) {
            finish();
            return;
        }

        setContentView(R.layout.guide);

        title = sub_top_common("");

        mWebView = findViewById(R.id.guide_webview);
        String userLang = Common.getConfig(this,"userlang");
        String code = TextUtils.isEmpty(userLang) ? Locale.KOREA.getCountry() : userLang;
        String webPath = "file:///android_asset/" + code.toLowerCase(Locale.getDefault()) + "/" + url;

        myLog.d(TAG,"*** web path:"+webPath);

        initWebView(webPath);
    }

    /**
     * Checks a relative path for ".." segments after dropping the query and fragment. Example:
     * "a/%2E%2E\b.html?x=1" becomes "a/%2E%2E\b.html", decodes to "a/..\b.html", turns into
     * "a/../b.html", and its ".." segment returns false. A null path passes.
     */
    private static boolean staysInAssetFolder(String relative) {
        if(relative == null) return true;
        String path = relative;
        int query = path.indexOf('?');
        if(query >= 0) path = path.substring(0, query);
        int fragment = path.indexOf('#');
        if(fragment >= 0) path = path.substring(0, fragment);
        // Decoding before the split catches percent-encoded dots, and backslashes become slashes
        // so they also separate segments.
        String decoded = Uri.decode(path).replace('\\', '/');
        for(String segment : decoded.split("/")) {
            // Trimming also rejects a segment like " .. " padded with spaces.
            if("..".equals(segment.trim())) return false;
        }
        return true;
    }

    //===============================================================
    // CLICK LISTENER
    //===============================================================
    @Override
    public void onClick(View v) {
    }

//###############################################################################################
// WEBVIEW ACTION
//###############################################################################################

    private void initWebView(String url) {
        // findViewById returns null when the layout lacks guide_webview; nothing is loaded then.
        if(mWebView == null) return;

        //커스텀 클래스 추가
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Both clients are set before loadUrl so they see the first page's events.
        mWebView.setWebViewClient(new MyWebViewClient());

        setWebViewOptions();
        // Page scripts reach this bridge as window.javascriptInterface; it is added before the
        // load so the first page has it.
        mWebView.addJavascriptInterface(new JavaScriptInterface(this,mWebView),"javascriptInterface");
        mWebView.loadUrl(url);
    }


//###############################################################################################
// CLOSE ACTIVITY WITH RESULT
//###############################################################################################
    @Override
    public void finish() {
        // The result is always RESULT_OK with no data, whether the user pressed back or an early
        // exit closed the activity.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.finish();
        // Called right after super.finish so the slide animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

//###############################################################################################
// WEBVIEW OPTION SETTING
//###############################################################################################
    private void setWebViewOptions() {
        WebSettings settings = mWebView.getSettings();

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        /* If set, JavaScript will open new windows by itself. */
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        /* 이미지를 웹뷰가 로딩하는 시점에 출력 */
        settings.setLoadsImagesAutomatically(true);

        /* local storage */
        settings.setDomStorageEnabled(true);   
        
        // Plugin state is set only from API 8 through API 18.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            settings.setPluginState(WebSettings.PluginState.ON);   
        }
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        /* 캐쉬사용 X */
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);
        // 다중 윈도우
        settings.setSupportMultipleWindows(true);
        // 인코딩
        settings.setDefaultTextEncodingName("UTF-8");
        // HTML 레이아웃 알고리즘설정
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setBuiltInZoomControls(true);
        // wide viewport사용
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true); 
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        // 자바스크립트사용
        settings.setJavaScriptEnabled(true);
        // 줌
        settings.setSupportZoom(true);
        settings.setGeolocationEnabled(true);  //지리적 위치정보 사용
        // The database path is "/data/data/" plus the app's R.string.path value.
        settings.setGeolocationDatabasePath("/data/data/" + mContext.getString(R.string.path));
        
        
        settings.setDomStorageEnabled(true); //웹앱 로컬 Dom storage
        // This later call wins over the LOAD_NO_CACHE set above, so pages use the default cache
        // policy.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);  // 기본 캐시 정책으로 되돌림
    }

    //######################################## MY CUSTOM WEBVIEW CONTROL FUNCTION ##########################################
    @Override
    public void onTitleChanged(String titleData){
        if(title != null)
            title.setText(titleData);
    }

    @Override
    protected void onDestroy() {
        // The locale is applied again as the activity is torn down, after super.onDestroy.
        super.onDestroy();
        //*** 언어 설정을 다시 초기화한다
        LocaleUtils.initialize(this);
    }

}
