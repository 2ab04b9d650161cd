/*
 * Launch screen that plays the logo fade, checks network and permissions, then runs a startup
 * chain before sending the driver onward. Control passes from onResume through initApplication,
 * the InitialApplication listener, initPosition, updateLocation and doCheckUpdate. The update
 * result reaches loadHandler, which calls loadMain on success, or shows a retry alert on failure
 * or timeout. Results are shared through preference keys ("recommender", "haveupdate",
 * "require_join", "userlang", "agree") and static App setters for location, FCM token, call centre
 * number and pending query parameters. loadMain reads those keys to choose the call list, login or
 * agreement screen, then finishes this activity.
 */
package com.melroto.valetdriver;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.data.CheckUpdateRequest;
import com.melroto.valetdriver.data.CheckUpdateResponse;
import com.melroto.valetdriver.data.QueryParams;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.sensors.GPSTracker;
import com.melroto.valetdriver.service.TTSService;
import com.melroto.valetdriver.share.KakaoTalklink;
import com.melroto.valetdriver.widget.CustomAlertDialog;
import com.melroto.valetdriver.widget.myLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
    private static final String TAG = "SplashScreen";

    private static int SPLASH_TIME_OUT;
    /**
     * Base context captured in onCreate; alertMessage reads its button labels through it, so
     * alertMessage must not run before onCreate.
     */
    private Context mContext;

    /**
     * Timings in milliseconds: the logo fades in over 1000, holds for fadeDelay (1000) after the
     * fade-in ends, then fades out over 500 when more images follow.
     */
    private final static int fadeInDuration = 1000;   // Configure time values here
    private final static int fadeOutDuration = 500;
    private final static int fadeDelay = 1000;

    /**
     * Shared animation objects built by setAnimationInit; animate replaces their listeners on
     * every call, so setAnimationInit must run first.
     */
    AlphaAnimation animFadeIn, animFadeOut;
    /**
     * Request codes for startActivityForResult; onActivityResult reruns loadMain when either comes
     * back, whatever the result code.
     */
    public static final int REQUEST_SETTING_GPS = 98;
    public static final int REQUEST_ENABLE_BT = 99;

    private InitialApplication initialApplication;
    /**
     * Receives the outcome of the update check: codes 0 to 2 continue to loadMain, code 3 shows
     * the server message or a fallback text, and any other code closes the screen.
     */
    private final Handler loadHandler = new Handler(msg -> {
        CheckUpdateResponse data = (CheckUpdateResponse) msg.obj;
        switch( msg.what )
        {
            case  0 : // SHOW_MAIN_MENU
            case  1 : // SHOW_LOGIN_MAIN
            case  2 : // SHOW_MAIN_RS
                loadMain();
                break;
            case  3 : // messsage
                String msgbox = "";

                if( data != null && !TextUtils.isEmpty(data.getMessage()) ){
                    msgbox = data.getMessage();
                }else {
                    msgbox = getResources().getString(R.string.update_check_error);
                }

                // Pressing OK calls doCheckUpdate again, so repeated failures or timeouts keep
                // cycling through this alert until a check succeeds.
                Common.alertMessage(this, getResources().getString(R.string.app_name), msgbox, getResources().getString(R.string.btn_ok), new Handler(msg1 -> {
                    doCheckUpdate();
                    return true;
                }));
                break;
            default :
                finish();
                break;
        }
        return true;
    });
    /**
     * Per-instance guard so the TTS service is started once by onCreate and not again by loadMain.
     */
    boolean isRunningTTSService = false;
    /**
     * Set only in responseSuccess and read in loadMain to choose between the call list and the
     * login screen.
     */
    private boolean hasLogin = false;

    /**
     * Set by the first back press; it also stops onResume from opening the no-connection screen
     * after the user has started to leave.
     */
    private boolean isBackPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro);
        LocaleUtils.initialize(this);
        mContext = getBaseContext();

        // The flag starts false on every new instance, so this start runs once per creation.
        if (!isRunningTTSService) {
            startService(new Intent(this, TTSService.class));
            isRunningTTSService = true;
        }
    }


    /**
     * Runs on every return to the foreground, including the return from location settings, so the
     * animation and the permission and init chain restart each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ImageView gif = findViewById(R.id.logo);
        int[] imageGallery = {
                R.drawable.intro_loading_icon
        };

        // Enable hardware acceleration for the intro animation
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Must precede animate, which attaches listeners to the fields created here.
        setAnimationInit();
        // One image, index 0, no looping: the logo fades in, waits fadeDelay, and since
        // images.length - 1 is 0 and not greater than 0, no fade-out runs and the progress bar is
        // shown instead.
        animate(gif, imageGallery, 0, false);


        if(Common.checkNetworkConnect(SplashScreen.this)){

            // The callback given here is what starts initApplication and the rest of the startup
            // chain.
            new PermissionManager(SplashScreen.this, new CallMethodObject(){
                @Override
                public Object call() {
                    initApplication();
                    return null;
                }
            }).checkPermissionAll();

        }else {

            if( !isBackPressed ){
                Intent intent = new Intent(SplashScreen.this, CheckInternetConnection.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                SplashScreen.this.startActivity(intent);
            }
            // The splash screen closes in the offline case whether or not the connection screen
            // was opened.
            finish();

        }
    }

    // check outside link
    private void checkOutsideLink() {
        // Two sources feed the pending query: intent extras, used whenever response_id is present,
        // or else a link URI whose host is "madedriver" and which carries both response_id and
        // title. In the URI case lat and lon still come from the extras. Because loadMain calls
        // this after responseSuccess, a link overwrites any query that setStatusData stored.
        if(getIntent() != null) {
            String  title = getIntent().getStringExtra("title");
            String  response_id = getIntent().getStringExtra("response_id");
            String  action = getIntent().getStringExtra("action");

            String  lat = getIntent().getStringExtra("lat");
            String  lon = getIntent().getStringExtra("lon");

            myLog.d(TAG, "*** checkOutsideLink getIntent().getAction(): " + getIntent().getAction() + ", response_id: "+response_id +", title: "+title +", action: "+action);

            if( !TextUtils.isEmpty(response_id) ){
                App.setQueryParam( new QueryParams(title, "", response_id, action, lat, lon) );

            }else { // URL TYPE
                Uri uri = getIntent().getData();

                if(uri != null) {
                    String  host = uri.getHost();
                    String  responseNo = uri.getQueryParameter("response_id");
                    String  outsidetitle = uri.getQueryParameter("title");
                    String  outsideaction = uri.getQueryParameter("action");

                    String  startlatitude = getIntent().getStringExtra("lat");
                    String  startlongitude = getIntent().getStringExtra("lon");

                    myLog.d(TAG, "*** checkOutsideLink host:"+host+", title:"+outsidetitle+", responseNo:"+responseNo + ", action:"+outsideaction);

                    // Links with any other host are ignored and leave the stored query as it was.
                    if (!TextUtils.isEmpty(host) && "madedriver".equals(host) ) {
                        if( !TextUtils.isEmpty(responseNo) && !TextUtils.isEmpty(outsidetitle) ){
                            App.setQueryParam( new QueryParams(outsidetitle, "", responseNo, outsideaction, startlatitude, startlongitude) );
                        }
                    }
                }
            }

        }
    }

    /**
     * Resets "recommender" to the first config value and drops "haveupdate" before each check, so
     * only the latest response can raise them.
     */
    private void doCheckUpdate(){
        // default set
        Common.saveSharedPreferencesString("recommender", Constant.CONFIG_RECOMMENDER_VALUE[0], SplashScreen.this);
        Common.removeSharedPreferences("haveupdate", SplashScreen.this);

        // Null only if initApplication never ran; the screen then reports it and closes.
        if( initialApplication != null ){
            CheckUpdateRequest request = new CheckUpdateRequest(SplashScreen.this);

            // Coordinates are sent only when updateLocation stored a location; otherwise the
            // request keeps its own defaults.
            if( App.getCurrentLocation() != null ){
                request.setLat( App.getCurrentLocation().getLatitude() );
                request.setLon( App.getCurrentLocation().getLongitude() );
            }
            // set FCM TOKEN
            request.setFcmToken( App.getFcmToken() );

            // RUN check update
            initialApplication.checkAppUpdate(request);

        }else{
            Toast.makeText(SplashScreen.this, "APPLICATION IS NOT Initialized!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // INSTANCE
    private void initApplication(){
        myLog.d(TAG, "*** initApplication!");

        // Created once per activity instance; later calls reuse the same listener and only run
        // initGoogleAppId again.
        if( initialApplication == null ){
            initialApplication = new InitialApplication(SplashScreen.this, new InitialApplication.InitialListener() {
                @Override
                public void onUpdated(String deviceid, String token) {
                    myLog.d(TAG, "*** onUpdated!");
                    myLog.e(TAG, "*** HashKey(K): "+KakaoTalklink.getInstance(SplashScreen.this).getKeyHash());

                    // Stores the device id and FCM token before initPosition, so doCheckUpdate can
                    // send the token.
                    Common.setNewDefaultUUID(SplashScreen.this, deviceid);
                    App.setFcmToken(token);
                    initPosition();
                }

                @Override
                public void onError(String msg, String deviceid) {
                    myLog.e(TAG, "*** ERROR: "+msg);
                    try {
                        // Continue takes the same path as onUpdated, minus the token; if the alert
                        // itself throws, only a toast is shown and initPosition is not reached.
                        Common.alertMessage(SplashScreen.this, getResources().getString(R.string.app_name), msg, getResources().getString(R.string.btn_continue), new Handler(msg1 -> {
                            Common.setNewDefaultUUID(SplashScreen.this, deviceid);
                            initPosition();
                            return true;
                        }));
                    }catch (Exception e){
                        e.printStackTrace();
                        myLog.e(TAG, "*** Exception: "+e.getMessage());
                        Toast.makeText(SplashScreen.this, msg, Toast.LENGTH_SHORT).show();

                    }
                }

                @Override
                public void responseSuccess(CheckUpdateResponse data) {
                    myLog.d(TAG, "*** responseSuccess!");

                    if( data != null && !TextUtils.isEmpty(data.getMessage()) ){
                        Toast.makeText(SplashScreen.this, data.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // "Y" selects the second recommender value; any other value keeps the first
                    // one written by doCheckUpdate.
                    if( data != null && "Y".equals(data.getRecommenderYn()) ){
                        Common.saveSharedPreferencesString("recommender", Constant.CONFIG_RECOMMENDER_VALUE[1], SplashScreen.this);
                    }

                    // Any member flag other than "Y" in any letter case marks a required join,
                    // which checkDeviceEnvironment turns into clearing the join preferences.
                    if( data != null && !"Y".equals(Common.toUpperString(data.getMemberYn())) ){
                        Common.saveSharedPreferencesString("require_join", "Y", SplashScreen.this);
                    }

                    if( data != null && "Y".equals(Common.toUpperString(data.getUpdateYn())) ){
                        Common.saveSharedPreferencesString("haveupdate", "Y", SplashScreen.this);
                    }

                    // A non-empty call status carries an encoded job, decoded into the pending
                    // query by setStatusData.
                    if( data != null && !TextUtils.isEmpty(data.getCallStatus()) ){ // Set new job info
                        setStatusData(data);
                    }

                    Common.saveSharedPreferencesString("driver_grade", data.getDriverGrade(), SplashScreen.this);

                    // The server number gets a "tel:" prefix; the resource fallback is stored as
                    // it is.
                    if( data != null && !TextUtils.isEmpty(data.getCallcenterTel()) ){
                        App.setCallCenterTel("tel:"+data.getCallcenterTel());
                    }else{
                        App.setCallCenterTel(getResources().getString(R.string.cscenter_phone_number));
                    }

                    myLog.d(TAG, "*** HashKey: "+Common.getKeyHash(SplashScreen.this));

                    // LOGIN CHECK
                    if( "on".equalsIgnoreCase(data.getRecommenderYn()) ){
                        hasLogin = true;
                    }

                    // RUN
                    Message msg = new Message();
                    // Sent through the handler instead of calling loadMain directly, so routing
                    // happens on a later turn of the handler's message loop.
                    msg.what = 0; // SHOW_MAIN_MENU
                    msg.obj = data;
                    loadHandler.sendMessage(msg);

                }

                @Override
                public void responseFailure(CheckUpdateResponse data) {
                    myLog.e(TAG, "*** responseFailure: "+((data != null && !TextUtils.isEmpty( data.getMessage() ))?data.getMessage():getResources().getString(R.string.update_check_error)));

                    Message msg = new Message();
                    // Failure and timeout take the same route: a message alert whose OK retries
                    // the check.
                    msg.what = 3; // ERROR MESSAGE
                    msg.obj = data;
                    loadHandler.sendMessage(msg);
                }

                @Override
                public void responseTimeout(CheckUpdateResponse data) {
                    myLog.e(TAG, "*** responseTimeout: "+((data != null && !TextUtils.isEmpty( data.getMessage() ))?data.getMessage():getResources().getString(R.string.update_check_error)));

                    Message msg = new Message();
                    msg.what = 3; // ERROR MESSAGE
                    msg.obj = data;
                    loadHandler.sendMessage(msg);
                }
            });
        }

        // INIT GOOGLE_APPID
        initialApplication.initGoogleAppId();
    }

    // AUTO STATUS
    private void setStatusData(CheckUpdateResponse checkUpdateResponse){
        // The call status is Base64 text of a JSON object whose "data" member may hold response_id
        // and action; each missing key falls back to the matching response field. Any decode or
        // parse error is printed and leaves the pending query unchanged.
        final String callStatus = checkUpdateResponse.getCallStatus();

        try {

            // Bytes are turned into text with the platform default charset.
            String decode64 = new String(Common.getBase64decode(callStatus));
            JSONObject object = new JSONObject(decode64);
            JSONObject data = object.getJSONObject("data");

            myLog.d(TAG, "*** json: "+data.toString());

            String response_id = data.has("response_id") ? data.getString("response_id") : checkUpdateResponse.getResponseId();
            String action = data.has("action") ? data.getString("action") : checkUpdateResponse.getCallStatus();
            App.setQueryParam( new QueryParams("", "", response_id, action, checkUpdateResponse.getCustomerLat(), checkUpdateResponse.getCustomerLon()) );

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    // CHECK SYSTEM CONFIGURATIONS
    @SuppressWarnings("deprecation")
    private boolean checkDeviceEnvironment() {
        // Returns true when a dialog was shown and routing must wait for its button; false lets
        // loadMain move on. Checks run in order: required join, pending update, network, GPS. A
        // required join only clears preferences and returns false, so loadMain then opens the
        // agreement flow.
        boolean returnValue = false;
        boolean checked = true;

        // Update user configurations
        String require_join = Common.getConfig(this, "require_join");
        // The initial true is always overwritten here.
        checked = "Y".equals(require_join);

        if (checked) {
            // Reset join state so the agreement steps run again
            joinMember();
        } else {
            String haveupdate = Common.getConfig(this, "haveupdate");
            if ("Y".equals(haveupdate))
            {
                alertMessage(getResources().getString(R.string.app_name), getResources().getString(R.string.server_have_update), true, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if( msg.what == 0 ){
                            // Button 0 (Setting) starts the app download; button 1 stores "P" so
                            // the next loadMain passes this check and continues.
                            Common.appDownload(SplashScreen.this, getPackageName());
                        }else{
                            Common.saveSharedPreferencesString("haveupdate", "P", SplashScreen.this);
                            loadMain();
                        }
                    }
                });

                returnValue = true;

            } else if (!Common.checkNetworkConnect(this)) {
                // Single-button alert; its only message closes the screen.
                alertMessage(getResources().getString(R.string.app_name), getResources().getString(R.string.can_not_connect_server), false, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        finish();
                    }
                });

                returnValue = true;

            } else if (!Common.checkGpsOn(this)) {

                // Setting opens location settings, and their result reruns loadMain, so this alert
                // returns if GPS is still off; No closes the screen.
                alertMessage(getResources().getString(R.string.app_name), getResources().getString(R.string.setting_check_gps), true, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if( msg.what == 0 ){
                            Intent intent= new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, REQUEST_SETTING_GPS);
                        }else{
                            finish();
                        }
                    }
                });

                returnValue = true;

            }
        }
        return returnValue;
    }

    /**
     * Clearing all three keys makes loadMain send the driver to Agreement; removing "require_join"
     * as well keeps this from repeating on the next pass.
     */
    private void joinMember() {
        Common.removeSharedPreferences("userlang", this);
        Common.removeSharedPreferences("agree", this);
        Common.removeSharedPreferences("require_join", this);
    }

    @SuppressWarnings("deprecation")
    private void alertMessage(String title, String msg, boolean isCancel, Handler handler){
        CustomAlertDialog mesgBox = new CustomAlertDialog(this);
        myLog.d(TAG, "Create alterDialog box!");

        mesgBox.setTitle(title);
        mesgBox.setMessage(msg);
        mesgBox.setCancelable(false);

        if (isCancel) {
            mesgBox.setYesButton(mContext.getString(isCancel ? R.string.btn_setting : R.string.btn_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mesgBox != null) {
                        mesgBox.dismiss();
                        if( handler != null ){
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            });

            mesgBox.setNoButton(mContext.getString(R.string.btn_no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mesgBox != null) {
                        mesgBox.dismiss();
                        if( handler != null ){
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            });
        } else {
            mesgBox.setCloseButton(mContext.getString(R.string.btn_neutral), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mesgBox != null) {
                        mesgBox.dismiss();
                        if( handler != null ){
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
            });
        }

        mesgBox.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        mesgBox.setCancelable(false);
        // Errors while creating or showing the dialog are printed and otherwise ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mesgBox.create();
            }
            mesgBox.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 인트로 벨리데이션 체크 로직
    private void loadMain() {
        // Runs first so a link or notification query overrides one stored from the call status.
        checkOutsideLink();

        // When a dialog was shown, nothing below runs and the activity stays open for that
        // dialog's handler.
        if (!checkDeviceEnvironment()) {

            if( !isRunningTTSService ){
                startService(new Intent(SplashScreen.this, TTSService.class));
                isRunningTTSService = true;
            }

            // All three setup keys present means setup is done, and hasLogin picks the call list
            // or the login screen.
            if( Common.isSetConfig(SplashScreen.this, "userlang") && Common.isSetConfig(SplashScreen.this, "agree") && Common.isSetConfig(SplashScreen.this, "recommender") ){
                // 로그인 여부 확인
                if( hasLogin ){
                    // GO CALL LIST
                    Intent nextintent = new Intent(SplashScreen.this, CallListActivity.class);
                    nextintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    nextintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    nextintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    SplashScreen.this.startActivity(nextintent);
                }else{
                    // GO LOGIN
                    Intent nextintent = new Intent(SplashScreen.this, LoginActivity.class);
                    nextintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    nextintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    nextintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    SplashScreen.this.startActivity(nextintent);
                }

            }else{
                // "userlang" is filled from the configured locale first, so step 0 is reached only
                // if that key still reads as unset afterwards. Example: after joinMember, the
                // language is saved again and "agree" is missing, so step is 1.
                int step = 0;
                if( !Common.isSetConfig(SplashScreen.this, "userlang") ){
                    String langName = Common.getConfigLanguageLocale(SplashScreen.this).getLanguage();
                    Common.saveSharedPreferencesString("userlang", langName, SplashScreen.this);
                }

                if( !Common.isSetConfig(SplashScreen.this, "userlang") ){
                    step = 0;
                }else if( !Common.isSetConfig(SplashScreen.this, "agree") ){
                    step = 1;
                }else if( !Common.isSetConfig(SplashScreen.this, "recommender") ){
                    step = 2;
                }else{
                    step = 3;
                }

                Intent nextintent = new Intent(SplashScreen.this, Agreement.class);
                nextintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                nextintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                nextintent.putExtra("step", step);
                SplashScreen.this.startActivity(nextintent);
            }

            // Reached only after starting the next screen.
            finish();
        }
    }

    /**
     * Fade-in accelerates and keeps full opacity when done (fill after); fade-out decelerates and
     * has no fill setting.
     */
    private void setAnimationInit(){
        animFadeIn = new AlphaAnimation(0, 1);
        animFadeOut = new AlphaAnimation(1, 0);
        animFadeIn.setDuration(fadeInDuration);
        animFadeOut.setDuration(fadeOutDuration);
        animFadeIn.setFillAfter(true);

        // Best in and out interpolators for a nice smooth animation :)
        animFadeIn.setInterpolator(new AccelerateInterpolator());
        animFadeOut.setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Builds a fresh fade-in on each call, so calling it again restarts the fade on the same view;
     * the view is made visible once the fade ends.
     */
    private void fadeinView(final View view){
        AlphaAnimation animFadeIn = new AlphaAnimation(0, 1);
        animFadeIn.setDuration(fadeInDuration);
        animFadeIn.setFillAfter(true);

        animFadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}

        });

        animFadeIn.setInterpolator(new AccelerateInterpolator());
        view.startAnimation(animFadeIn);
    }


    /**
     * Recursive slideshow: hides the view, sets images[imageIndex], and fades it in. Once the
     * fade-in ends and fadeDelay passes, the intro message fades in, then the image fades out if
     * more remain, or the progress bar appears. The end of a fade-out advances the index, or
     * restarts at 0 when forever is true. With two images: image 0 in, hold, out, image 1 in,
     * hold, progress bar.
     */
    private void animate(final ImageView imageView, final int images[], final int imageIndex, final boolean forever) {

        //imageView 를 OUT시키기 위한 애니메이션 효과 셋팅
        myLog.v(TAG, "########## images = " + images[imageIndex] + ", number = "+imageIndex);

        //Visiblity 효과를 주기 위해 setVisibility()를 사용한다.
        //처음에 이미지가 배정되지 않은 트랜지션 이미지뷰를 감추기위해서 사용한다.
        imageView.setVisibility(View.INVISIBLE);	//ImageView Visibility
        imageView.setImageResource(images[imageIndex]);	//ImageView에 이미지 배정
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                myLog.e(TAG, "########### animFadeOut onAnimationEnd");

                //fade_out 애니메이션이 끝나는 시점이다.
                //index가 마지막이 아니라면 배열의 다음꺼를 사용한다.
                if (images.length - 1 > imageIndex) {
                    // Each step sets new listeners on the shared animations before starting the
                    // next fade-in.
                    animate(imageView, images, imageIndex + 1, forever);	//Calls itself until it gets to the end of the array
                }
                //마지막이면 초기화
                else {
                    if (forever == true){
                        animate(imageView, images, 0, forever);	//Calls itself to start the animation all over again in a loop if forever = true
                    }else{
                        // Posted to the UI thread because it touches a view from an animation
                        // callback.
                        SplashScreen.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressBar progressBar = findViewById(R.id.progress_bar);
                                if( progressBar != null ){
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {
                myLog.d(TAG, "################## animFadeOut  onAnimationStart ");
            }
        });

        //Add animation listener
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                myLog.e(TAG, "########### animFadeIn onAnimationEnd");

                // Compares against the current field, which setAnimationInit can replace.
                if( animation == animFadeIn) {
                    myLog.d(TAG, "############ go animFadeOut!");

                    //fade_in 이미지를 1초 동안 그대로 둔후 fade_out 애니메이션이 위에서 실행되도록 한다.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            fadeinView(findViewById(R.id.introMessage));

                            if (images.length - 1 > imageIndex) {
                                imageView.startAnimation(animFadeOut);
                            } else {
                                SplashScreen.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressBar progressBar = findViewById(R.id.progress_bar);
                                        if( progressBar != null ){
                                            progressBar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }

                        }
                    }, fadeDelay);
                }

            }


            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {
                myLog.d(TAG, "################## animFadeIn  onAnimationStart ");
            }
        });

        imageView.startAnimation(animFadeIn);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen uses the fade-in and fade-out transition resources.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Either request reruns the full loadMain check sequence, including the link and environment
     * checks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch( requestCode ){
            case REQUEST_SETTING_GPS :
                loadMain();
                break;

            case REQUEST_ENABLE_BT :
                loadMain();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast; since the flag is never cleared, any later press
        // exits.
        if( !isBackPressed ){
            isBackPressed = true;
            Toast.makeText(this, "Twice back press then exit.", Toast.LENGTH_SHORT).show();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Starts GPS updates only to get a quick fix; updateLocation stops them right away, so one
     * snapshot, possibly null, is used.
     */
    private void initPosition(){
        myLog.d(TAG, "*** initPosition ");
        GPSTracker.getInstance(this).requestUpdateGPS();
        Location location = GPSTracker.getInstance(this).getFastLocation();
        updateLocation(location);
    }

    /**
     * 위치정보 업데이트
     * @param location 위치정보
     */
    private void updateLocation(Location location){
        myLog.d(TAG, "*** updateLocation: "+(location != null ? location.toString() :"null"));

        // A null location keeps whatever location App already held.
        GPSTracker.getInstance(this).stopUsingGPS();
        if( location != null ){
            App.setCurrentLocation(location);
        }
        // Continues the startup chain whether or not a location was found.
        doCheckUpdate();
    }
}
