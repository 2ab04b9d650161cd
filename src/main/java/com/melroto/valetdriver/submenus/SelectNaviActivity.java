/*
 * Lets the user pick a navigation app to drive from the current position to the valet location
 * given in the starting intent. Four menu entries lead to TMap through TMapTapi, two
 * package/scheme pairs started with ACTION_VIEW, and the Kakao navigation SDK. When an app is
 * launched, or when valetData is missing and the alert is dismissed, setResultData returns
 * RESULT_OK with callListData, valetData and an isRunNavi flag, and then finishes. The close
 * buttons finish without setting a result.
 */
package com.melroto.valetdriver.submenus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.kakao.kakaonavi.KakaoNaviParams;
import com.kakao.kakaonavi.KakaoNaviService;
import com.kakao.kakaonavi.Location;
import com.kakao.kakaonavi.NaviOptions;
import com.kakao.kakaonavi.options.CoordType;
import com.skt.Tmap.TMapTapi;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.calllist.CallListData;
import com.melroto.valetdriver.data.ValetData;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 길안내 선택 액티비티.
 */
public class SelectNaviActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = SelectNaviActivity.class.getSimpleName();
    private Context mContext;
    private ValetData valetData;
    private CallListData callListData;

    /**
     * Current position from the intent extras; 0 when an extra is absent.
     */
    private double my_lat;
    private double my_lon;

    /**
     * Parallel arrays indexed alike: menu 2 uses entry 1 of both and menu 3 uses entry 2.
     */
    private String[] naviPackages = new String[]{"kakaonavi.com", "kakaonavi.com", "kakaonavi.com", "kakaonavi.com"};  // 패키지명
    private String[] schemes = new String[]{"", "", "", ""};  // scheme명

    /**
     * Created in checkTmap; downloadTmap is reached only from checkTmap's alert, so it is set by
     * then.
     */
    private TMapTapi tMapTapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);

        //달려있는 액티비티의 바탕 투명도를 조정
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Dims whatever is behind this window to 70% darkness.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.select_navi);
        mContext = getBaseContext();
        LocaleUtils.initialize(SelectNaviActivity.this);
        setUI();
    }

    private void setUI() {
        findViewById(R.id.select_navi_top_close_btn).setOnClickListener(this);
        findViewById(R.id.select_navi_close_btn).setOnClickListener(this);
        findViewById(R.id.select_navi_menu1).setOnClickListener(this);
        findViewById(R.id.select_navi_menu2).setOnClickListener(this);
        findViewById(R.id.select_navi_menu3).setOnClickListener(this);
        findViewById(R.id.select_navi_menu4).setOnClickListener(this);

        // The destination and the call-list record come in as Serializable extras and are passed
        // back unchanged in the result.
        if (getIntent() != null) {
            my_lat = getIntent().getDoubleExtra("my_lat", 0);
            my_lon = getIntent().getDoubleExtra("my_lon", 0);
            valetData = (ValetData) getIntent().getSerializableExtra("valetData");
            callListData = (CallListData) getIntent().getSerializableExtra("callListData");
        }

        // Without valetData there is no destination, so after OK the caller is told no navigation
        // ran.
        if (valetData == null) {
            Common.alertMessage(SelectNaviActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.select_navi_empty_info), getResources().getString(R.string.btn_ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    setResultData(false);
                }
            });
        }
    }

    /**
     * 리턴 데이터 정의.
     *
     * @param _isRun 네비게이션 실행 여부.
     */
    private void setResultData(boolean _isRun) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("callListData", callListData);
        resultIntent.putExtra("valetData", valetData);
        resultIntent.putExtra("isRunNavi", _isRun);
        // RESULT_OK is used even when nothing was launched; callers must check isRunNavi to tell
        // the cases apart.
        this.setResult(AppCompatActivity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 선택한 네비게이션App을 실행한다.
     *
     * @param _naviPackage 네비게이션 String명.
     * @param _schemes     네비게이션 스키마명.
     * @param _btnNo       선택한 버튼 번호.
     */
    private void callNaviApp(final String _naviPackage, String _schemes, int _btnNo) {
        // When the package is missing, the Yes button (what == 0) opens its download through
        // Common.appDownload; No just leaves the chooser open.
        if (!Common.appInstalled(SelectNaviActivity.this, _naviPackage)) {
            Common.alertMessage(SelectNaviActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.select_navi_not_found), getResources().getString(R.string.btn_yes), getResources().getString(R.string.btn_no), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            Common.appDownload(SelectNaviActivity.this, _naviPackage);
                            break;
                    }
                }
            });
        } else {
            // 네비게이션 App을 스키마로 실행한다.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_schemes)));
            // Reports success as soon as the view intent is started.
            setResultData(true);
        }
    }

    /**
     * Tmap이 설치 되어 있는지 여부 확인.
     */
    private void checkTmap() {
        tMapTapi = new TMapTapi(this);
        // The key from resources is set before the installation check and route call.
        tMapTapi.setSKTMapAuthentication(getResources().getString(R.string.tmap_key));
        if (tMapTapi.isTmapApplicationInstalled()) {
            HashMap<String, String> pathInfo = new HashMap<String, String>();
            pathInfo.put("rStName", getResources().getString(R.string.app_name));
            // TMap's route map takes latitude as Y and longitude as X, for both the start point
            // and the destination.
            pathInfo.put("rStY", String.valueOf(my_lat));
            pathInfo.put("rStX", String.valueOf(my_lon));
            pathInfo.put("rGoName", valetData.getValetAddr());
            pathInfo.put("rGoY", String.valueOf(valetData.getValetLat()));
            pathInfo.put("rGoX", String.valueOf(valetData.getValetLon()));
            myLog.d(TAG, "*** pathInfo: " + pathInfo.toString());
            // As with the scheme-started apps, the caller hears that the route app was started.
            tMapTapi.invokeRoute(pathInfo);
            setResultData(true);
        } else {
            Common.alertMessage(SelectNaviActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.select_navi_not_found), getResources().getString(R.string.btn_yes), getResources().getString(R.string.btn_no), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            // Yes (what == 0) asks TMapTapi for download URLs; No leaves the
                            // chooser open.
                            downloadTmap();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Tmap 다운로드 URL을 받아 로그로 남긴다.
     */
    private void downloadTmap() {
        // Only logs the URL list returned by TMapTapi.
        ArrayList<String> urlList = tMapTapi.getTMapDownUrl();
        myLog.d(TAG, "*** downloadTmap: " + urlList.toString());
    }

    /**
     * 카카오 네비 체크.
     */
    private void checkKakaoNavi() {
        if (KakaoNaviService.isKakaoNaviInstalled(this)) {
            // A fixed placeholder name is stored back into valetData, so the returned valetData
            // carries it too.
            if (TextUtils.isEmpty(valetData.getValetAddr())) {
                valetData.setValetAddr("발렛센터-주소없음");
            }

            // The destination is built as name, x = longitude, y = latitude, and the start point
            // is given as WGS84 longitude/latitude.
            KakaoNaviService.navigate(this,
                    KakaoNaviParams.newBuilder(Location.newBuilder(valetData.getValetAddr(), valetData.getValetLon(), valetData.getValetLat()).build())
                            .setNaviOptions(NaviOptions.newBuilder().setCoordType(CoordType.WGS84).setStartX(my_lon).setStartY(my_lat).build())
                            .build());
            setResultData(true);
        } else {
            // When the app is missing, a store page opens through a market URI; no result is set
            // and the chooser stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.locnall.KimGiSa")));
        }
    }

    @Override
    public void onClick(View v) {
        // The close and cancel ids share one branch that finishes without a result; each menu id
        // maps to one launch path.
        switch (v.getId()) {
            case R.id.select_navi_top_close_btn:
            case R.id.select_navi_close_btn:
            case R.id.select_navi_cancel_btn:
                finish();
                break;
            case R.id.select_navi_menu1:
                checkTmap();
                break;
            case R.id.select_navi_menu2:
                callNaviApp(naviPackages[1], schemes[1], v.getId());
                break;
            case R.id.select_navi_menu3:
                callNaviApp(naviPackages[2], schemes[2], v.getId());
                break;
            case R.id.select_navi_menu4:
                checkKakaoNavi();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation that mirrors the one set in onCreate.
        overridePendingTransition(R.anim.fade_out_100_50, R.anim.slide_out_right);
    }
}
