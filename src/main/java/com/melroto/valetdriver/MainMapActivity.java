package com.melroto.valetdriver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.skt.Tmap.TMapData;
import com.skt.Tmap.TMapPoint;
import com.skt.Tmap.TMapPolyLine;
import com.skt.Tmap.TMapView;
import com.melroto.valetdriver.data.CallListInfo;
import com.melroto.valetdriver.data.ValetData;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.submenus.SelectNaviActivity;
import com.melroto.valetdriver.task.GetAddressTask;
import com.melroto.valetdriver.widget.MarkerOverlay;
import com.melroto.valetdriver.widget.myLog;

import java.util.ArrayList;

/**
 * 메인메뉴 지도 표시
 */
public class MainMapActivity extends AppCompatActivity {
    private String TAG = MainMapActivity.class.getSimpleName();
    private TMapView tMapView;
    private MarkerOverlay customerMarker;
    private MarkerOverlay myMarker;
    private MarkerOverlay centerMarker;

    public static final String MARKER_ID_CUSTOMER = "customer";
    public static final String MARKER_ID_MY = "my";
    public static final String MARKER_ID_CENTER = "center";

    private TMapPoint customerPoint;                // 고객(차량) 위치 TMapPoint
    private TMapPoint myPoint;              // 발렛 본인 위치 TMapPoint
    private TMapPoint centerPoint;              // 중심 위치 TMapPoint (발렛 리스트 중심점)

    private CallListInfo callListInfo;              // 콜 리스트 정보

    private boolean updateCustomerLocation = false;     // 고객 위치 갱신 여부
    private int m_nCurrentZoomLevel;        // 현재 보기 Zoom 값

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Dims the content behind this window to 70%.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;

        getWindow().setAttributes(lp);
        setContentView(R.layout.map_main);
        Common.setTaskBarColored(this, 0);
        LocaleUtils.initialize(this);

        setUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myLog.d(TAG, "*** onResume");

        // App.getQueryParams(); : null 이 아니면 checkOutsideLink 에서 값 셋팅됨
        if(App.getQueryParams() != null){
            myLog.d(TAG, "*** onResume checkOutsideLink App.getQueryParams(): " + App.getQueryParams().toString());

            // App.getQueryParams(); 초기화 하기 전에 값 얻어놓기
            String title = App.getQueryParams().getTitle();
            String responseId = App.getQueryParams().getResponseId();
            String action = App.getQueryParams().getAction();
            String message = App.getQueryParams().getMessage();

            if("cancel".equalsIgnoreCase(action)){
                // 콜 취소 되었으므로 데이터 새로 갱신하기 위해 현재 화면 닫기...
                Common.alertMessage(this, getResources().getString(R.string.app_name),
                        message, getResources().getString(R.string.btn_ok),
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                // Runs only after the alert's handler receives its message, so the
                                // screen closes after the driver acknowledges the cancellation.
                                finish();       // 화면 닫기
                            }
                        }
                );
                App.resetQueryParam();      // 기존 값은 초기화...
            }
            else{
                // A zero latitude or longitude is taken as "no position sent", and the stored
                // customer location is kept.
                if(callListInfo != null && App.getQueryParams().getLat() != 0 && App.getQueryParams().getLon() != 0){
                    callListInfo.setUserLat(App.getQueryParams().getLat());
                    callListInfo.setUserLon(App.getQueryParams().getLon());

                    // 고객 위치 갱신되게 TMapview 초기화 하고 다시 그려주기...
                    updateCustomLocation();
                    App.resetQueryParam();      // 기존 값은 초기화...
                }
            }
        }
    }

    private void setUI() {
        LinearLayout linearLayoutTMap = findViewById(R.id.map_main_box);
        /* TMapView 설정 */
        tMapView = new TMapView(this);
        tMapView.setSKTMapApiKey(getResources().getString(R.string.tmap_key));
        tMapView.setLanguage(Common.getConfigLanguageForTMAP(this));
        tMapView.setTrackingMode(false);     // 현재위치 트랙킹 모드 설정
        linearLayoutTMap.addView(tMapView);
        linearLayoutTMap.invalidate();

        setEvent(tMapView);     // 이벤트 설정

        // Captured once at setup and not updated afterwards.
        m_nCurrentZoomLevel = tMapView.getZoomLevel();  // 현재 Zoom 값

        if(getIntent() != null){
            // 센터 위치 전달받음
            callListInfo = (CallListInfo)getIntent().getSerializableExtra("callListInfo");
            double centerLat = getIntent().getDoubleExtra("centerLat", 0);
            double centerLon = getIntent().getDoubleExtra("centerLon", 0);
            // Without center extras (0, 0) there is no centerPoint, so neither the marker below
            // nor a route is drawn.
            centerPoint = (centerLat != 0 && centerLon != 0) ? new TMapPoint(centerLat, centerLon) : null;

            // 위치 정보 있으면 센터 마커 표시
            if(centerLat != 0 && centerLon != 0){
                centerMarker = addCustomMarker(tMapView, centerPoint, MainMapActivity.MARKER_ID_CENTER,
                        getResources().getString(R.string.main_valet_text),            // [발렛]
                        R.drawable.icon_pin_gray
                );
            }

            if(callListInfo != null){
                // 발렛기사 본인 위치 표시...
                myLog.d(TAG, "*** callListInfo:" + callListInfo.toString());
                // myPoint exists only when call info was passed. Without it, setShowAllMethodMap
                // seeds its bounds from the map centre.
                myPoint = new TMapPoint(callListInfo.getMyLat(), callListInfo.getMyLon());
                myMarker = addCustomMarker(tMapView, myPoint ,MainMapActivity.MARKER_ID_MY,
                        getResources().getString(R.string.main_my_text),             // [본인]
                        R.drawable.icon_pin_ltblue
                );

                // 고객 위치 갱신
                updateCustomLocation();
            }
        }

        // 콜리스트 정보 있으면 Title 에 고객 차량번호 추가...
        if(callListInfo != null){
            TextView title = findViewById(R.id.map_main_title);
            title.setText(getResources().getString(R.string.main_user_location_tit,
                            callListInfo.getCarNumberDecode()           // 고객 차량번호 (고객정보)
            ));

            // 닫기
            findViewById(R.id.map_main_close_btn).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // 콜리스트 정보 있으면 내비 버튼 설정...
        if(callListInfo != null){
            findViewById(R.id.map_main_customer_navi_btn).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // 네비 선택 메뉴
                    showNaviMenu();
                }
            });
        }
        else{
            // Without call info there is no customer to navigate to, so the button is hidden
            // instead of left inert.
            findViewById(R.id.map_main_customer_navi_btn).setVisibility(View.GONE);
        }

        try{
            Common.updateActionBarHeight(this,
                    (LinearLayout) findViewById(R.id.map_main_top));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        findViewById(R.id.map_main_gps_box).setVisibility(View.GONE);
    }

    /**
     * 고객 위치 갱신
     */
    private void updateCustomLocation(){
        if(customerMarker != null){
            // The previous customer marker must be removed first. Otherwise a second marker with
            // the same ID would remain at the old position.
            tMapView.removeMarkerItem2(customerMarker.getID());         // 기존 정보는 제거...
        }

        // Requires callListInfo to be non-null. Both callers check it before calling.
        customerPoint = new TMapPoint(callListInfo.getUserLat(), callListInfo.getUserLon());
        callListInfo.setCurrentToStartMeter();      // 고객 위치까지 거리 갱신해주기...

        drawingPath();
    }

    /**
     * 이벤트 설정
     * @param tMapView
     */
    private void setEvent(final TMapView tMapView) {
        // The customer marker is only ever added here, so it appears once this map callback fires,
        // not when the location is first set. Each firing re-adds it under MARKER_ID_CUSTOMER,
        // after updateCustomLocation has removed the old one.
        tMapView.setOnDisableScrollWithZoomLevelListener(new TMapView.OnDisableScrollWithZoomLevelCallback() {
            @Override
            public void onDisableScrollWithZoomLevelEvent(float f, TMapPoint tMapPoint) {
                myLog.d(TAG, "** OnDisableScrollWithZoomLevelCallback: ");

                // 고객 좌표를 주소로 변환함...
                if (customerPoint != null) {
                    // The lookup runs in the background, so the map is not held up; the title
                    // and marker are set when the address (empty when the lookup fails) arrives.
                    new GetAddressTask() {
                        @Override
                        protected void onPostExecute(String address) {
                            // remainMeter holds the formatted distance from getCurrentToStartMeter.
                            // After a route is found, that is the route length set in drawingPath.
                            String remainMeter = Common.makeHumanMeter(MainMapActivity.this, callListInfo.getCurrentToStartMeter());
                            // A literal "null" text is shown as an empty address rather than the word
                            // itself.
                            if("null".equals(address)){
                                address = "";
                            }

                            // 고객위치 타이틀
                            TextView customerAddTitle = findViewById(R.id.map_main_customer_address);
                            assignTextView(customerAddTitle,
                                    getResources().getString(R.string.main_remain_meter, remainMeter)
                                            + " / "       // xxxxxMeter / user_address
                                            + address
                            );

                            // 고객 위치
                            String customTitle = getResources().getString(R.string.main_customer_text);      // [고객]
                            if(callListInfo != null){
                                customTitle = callListInfo.getCarNumberDecode();
                            }
                            customerMarker = addCustomMarkerName(tMapView, customerPoint, MainMapActivity.MARKER_ID_CUSTOMER,
                                    customTitle,        // [고객]
                                    R.drawable.icon_pin_red
                            );
                        }
                    }.execute(customerPoint);
                }
            }
        });
    }

    /**
     * 지도에 표시되는 위치값(발렛본인, 차량, 경로..)가 다 보이도록...
     */
    private void setShowAllMethodMap(TMapPolyLine path) {
        // 위도/경도 최대/최소값 구하기..
        double minLat = 0, minLon=0,
                maxLat = 0, maxLon = 0;

        // 위치값이 없는 분들 구분을 위해서 셋팅..
        minLat = myPoint==null? tMapView.getCenterPoint().getLatitude():myPoint.getLatitude();      // 발렛본인
        // The bounds are seeded from myPoint, or from the map centre when it is absent. So the box
        // always contains that seed, and the else-if branches cannot miss an extreme. Example:
        // seed (37.5, 127.0) and customer (37.6, 126.9) give lat 37.5–37.6, lon 126.9–127.0, and
        // centre (37.55, 126.95).
        minLon = myPoint==null? tMapView.getCenterPoint().getLongitude():myPoint.getLongitude();
        maxLat = myPoint==null? tMapView.getCenterPoint().getLatitude():myPoint.getLatitude();      // 발렛본인
        maxLon = myPoint==null? tMapView.getCenterPoint().getLongitude():myPoint.getLongitude();

        // LatLng path
        if(path == null){
            // Falls back to the polyline stored under ID "path", which drawingPath assigns before
            // adding it.
            path = tMapView.getPolyLineFromID("path");      // 경로 그릴 위치값들 추출...
        }

        ArrayList<TMapPoint> latLngs = new ArrayList<TMapPoint>();      // 발렛본인, 고객위치, 중심위치, 경로 위치 추가됨
        if(myPoint != null){
            latLngs.add(myPoint);               // 발렛본인
        }

        if(customerPoint != null){
            latLngs.add(customerPoint);         // 고객위치
        }

        // 발렛 리스트 중심 위치 추가
        if(centerPoint != null) {
            latLngs.add(centerPoint);           // 중심위치
        }

        // 경로 좌표 추가...
        if(path!=null){
            latLngs.addAll(path.getLinePoint());    // 경로좌표들...
        }

        for(TMapPoint point : latLngs){
            // A zero latitude or longitude is treated as "no position" and never widens the box.
            if (point.getLatitude() < minLat && point.getLatitude() != 0) {
                minLat = point.getLatitude();
            }
            else if (point.getLatitude() > maxLat && point.getLatitude() != 0) {
                maxLat = point.getLatitude();
            }
            if (point.getLongitude() < minLon && point.getLongitude() != 0) {
                minLon = point.getLongitude();
            }
            else if(point.getLongitude() > maxLon && point.getLongitude() != 0) {
                maxLon = point.getLongitude();
            }
        }

        TMapPoint leftTop = new TMapPoint(minLat, minLon);
        TMapPoint rightBottom = new TMapPoint(maxLat, maxLon);
        tMapView.zoomToTMapPoint(leftTop, rightBottom);

        // 모든 위치의 가운데로 지도 중심 이동...
        double dlon = (minLon + maxLon) / 2d;
        double dlat = (minLat + maxLat) / 2d;
        // Passed as longitude then latitude, the reverse of the TMapPoint constructor used
        // elsewhere.
        tMapView.setCenterPoint(dlon, dlat, true);       // Animation 적용은 true...
    }

    /**
     * 고객 위치 ~ 센터 위치 경로 그려주기...
     */
    private void drawingPath(){
        TMapData tmapdata = new TMapData();
        if(customerPoint == null || centerPoint == null){
            return;
        }
        tmapdata.findPathData(customerPoint, centerPoint,
                new TMapData.FindPathDataListenerCallback() {
            @Override
            public void onFindPathData(TMapPolyLine polyLine) {
                // Only one route is kept on the map. The old one is dropped before the new one is
                // added under ID "path".
                tMapView.removeTMapPath();
                polyLine.setID("path");
                polyLine.setLineWidth(Common.convertDpToPixel(getApplicationContext(), 5.0f));
                tMapView.addTMapPath(polyLine);

                // 고객위치 ~ 센터 위치 까지 남은 거리를 미터로 환산해서...
                callListInfo.setCurrentToStartMeter((int)polyLine.getDistance());

                // 시작~도착 위치 모두 보이게...
                setShowAllMethodMap(polyLine);
            }
        });
    }

    /**
     * Goes through runOnUiThread, so this can be called from map callbacks as well as the UI
     * thread.
     */
    private void assignTextView(final TextView textView, final String msg){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                textView.setText(msg);
                textView.invalidate();
            }
        });
    }

    /**
     * 마커 이미지 표시
     */
    private MarkerOverlay addCustomMarker(TMapView tMapview, TMapPoint point, String tag, String title, int res) {
        MarkerOverlay markerItem = new MarkerOverlay(this, title, res);
        // Anchor at horizontal centre and bottom edge, so the pin's tip sits on the coordinate.
        markerItem.setPosition(0.5f, 1.0f);     // anchor
        markerItem.setID(tag);

        // The marker gets its own TMapPoint instance rather than the caller's.
        TMapPoint tMapPointMarker = new TMapPoint(point.getLatitude(), point.getLongitude() );
        markerItem.setTMapPoint(tMapPointMarker);
        if(tMapview != null){
            tMapview.addMarkerItem2(tag, markerItem);
        }
        else{
            myLog.d(TAG, "*** addCustomMarker: tMapView is null!!");
        }
        return markerItem;
    }

    private MarkerOverlay addCustomMarkerName(TMapView tMapview, TMapPoint point, String tag, String customerTitle, int res) {
        String customerName = getResources().getString(R.string.map_main_car_name);
        // At a process state of 2 or higher, the marker label switches from the car-name string to
        // the user-name string.
        if(callListInfo != null && callListInfo.getProcStateValue() >= 2){
            customerName = getResources().getString(R.string.map_main_user_name);
        }

        MarkerOverlay markerItem = new MarkerOverlay(this, customerName, customerTitle, res);
        markerItem.setPosition(0.5f, 1.0f);     // anchor
        markerItem.setID(tag);

        TMapPoint tMapPointMarker = new TMapPoint(point.getLatitude(), point.getLongitude());
        markerItem.setTMapPoint(tMapPointMarker);
        if(tMapview != null){
            tMapview.addMarkerItem2(tag, markerItem);
        }
        else{
            myLog.d(TAG, "*** addCustomMarker: tMapView is null!!");
        }
        return markerItem;
    }

    /**
     * 내비 선택 메뉴 표시
     */
    private void showNaviMenu() {
        // 고객 좌표를 주소로 변환함...
        TMapPoint userPoint = new TMapPoint(callListInfo.getUserLat(), callListInfo.getUserLon());

        // The lookup runs in the background; the menu opens when the address (empty when
        // the lookup fails) arrives.
        new GetAddressTask() {
            @Override
            protected void onPostExecute(String userAddress) {
                ValetData valetData = new ValetData();
                valetData.setValetAddr(userAddress);
                valetData.setValetLat(userPoint.getLatitude());
                valetData.setValetLon(userPoint.getLongitude());

                Intent intent = new Intent(MainMapActivity.this, SelectNaviActivity.class);
                // SINGLE_TOP reuses an existing SelectNaviActivity at the top of the stack instead of
                // stacking a duplicate.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if(callListInfo != null){
                    intent.putExtra("my_lat", callListInfo.getMyLat());
                    intent.putExtra("my_lon", callListInfo.getMyLon());
                }

                intent.putExtra("valetData", valetData);
                // Request code 700 is only logged in onActivityResult. No result is acted on.
                startActivityForResult(intent, 700);
            }
        }.execute(userPoint);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        myLog.d(TAG, "*** onActivityResult requestCode (" + requestCode + ")"
                + ", resultCode (" + resultCode + ")");
    }

}
