/*
 * Runs the driver's order list screen: it asks the server for pages of orders filtered by the
 * selected tab, shows them in a ListView, and turns row buttons, push parameters and sub-screen
 * results into server requests, many of which end in a list reload. Location arrives from a TMap
 * GPS manager and a GPSTracker into currentLocation. The reload button does nothing while
 * currentLocation is null, and push actions that need a position wait in onLocationActionSwitch
 * and processHandler until the TMap callback runs actionOnLocated. Push parameters kept in App are
 * read by procParams on each onResume and on ACTION_FILTER broadcasts. Sub-screens are started for
 * results with numeric request codes that onActivityResult routes to follow-up requests, and the
 * inner CameraModule turns camera results into rotated, cropped bitmaps that it uploads one at a
 * time.
 */
package com.melroto.valetdriver.calllist;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.skt.Tmap.TMapGpsManager;
import com.skt.Tmap.TMapPoint;
import com.skt.Tmap.TMapView;
import com.melroto.valetdriver.AddValetPopup;
import com.melroto.valetdriver.App;
import com.melroto.valetdriver.ButtonClickInterface;
import com.melroto.valetdriver.CallCancelMethod;
import com.melroto.valetdriver.CallMethod;
import com.melroto.valetdriver.CallMethodObject;
import com.melroto.valetdriver.ChooseValetActivity;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.CompleteMelroTo;
import com.melroto.valetdriver.Constant;
import com.melroto.valetdriver.FinishActivity;
import com.melroto.valetdriver.IntroAD;
import com.melroto.valetdriver.MainMapActivity;
import com.melroto.valetdriver.MainMenuActivity;
import com.melroto.valetdriver.PopupActivity;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.camera.CameraKitActivity;
import com.melroto.valetdriver.camera.CameraQuickActivity;
import com.melroto.valetdriver.camera.CameraUtil;
import com.melroto.valetdriver.data.AddDataResponse;
import com.melroto.valetdriver.data.CallListInfo;
import com.melroto.valetdriver.data.CallListRequest;
import com.melroto.valetdriver.data.CallListResponse;
import com.melroto.valetdriver.data.CallRowRequest;
import com.melroto.valetdriver.data.CallRowResponse;
import com.melroto.valetdriver.data.CancelOrderRequest;
import com.melroto.valetdriver.data.CancelOrderResponse;
import com.melroto.valetdriver.data.OrderToDriverRequest;
import com.melroto.valetdriver.data.OrderToDriverResponse;
import com.melroto.valetdriver.data.ParkingPhotoRequest;
import com.melroto.valetdriver.data.ParkingPhotoResponse;
import com.melroto.valetdriver.data.PaymentCallbackRequest;
import com.melroto.valetdriver.data.PaymentCallbackResponse;
import com.melroto.valetdriver.data.PhotoEntry;
import com.melroto.valetdriver.data.PhotoUploadResponse;
import com.melroto.valetdriver.data.ToDriverRequest;
import com.melroto.valetdriver.data.ToDriverResponse;
import com.melroto.valetdriver.data.ValetData;
import com.melroto.valetdriver.data.ValetDriverInfoRequest;
import com.melroto.valetdriver.data.ValetDriverInfoResponse;
import com.melroto.valetdriver.network.UrlManager;
import com.melroto.valetdriver.sensors.GPSTracker;
import com.melroto.valetdriver.sensors.GPSTrackerListener;
import com.melroto.valetdriver.service.ReportLocationService;
import com.melroto.valetdriver.submenus.SelectNaviActivity;
import com.melroto.valetdriver.task.CallCancelTask;
import com.melroto.valetdriver.task.CallListTask;
import com.melroto.valetdriver.task.CallRowTask;
import com.melroto.valetdriver.task.CheckIntroAdTask;
import com.melroto.valetdriver.task.GetAddressTask;
import com.melroto.valetdriver.task.OrderToDriverTask;
import com.melroto.valetdriver.task.ParkingPhotoTask;
import com.melroto.valetdriver.task.PaymentCallbackTask;
import com.melroto.valetdriver.task.PhotoUploadTask;
import com.melroto.valetdriver.task.ToDriverTask;
import com.melroto.valetdriver.task.ValetDriverInfoTask;
import com.melroto.valetdriver.widget.WeakRefHandler;
import com.melroto.valetdriver.widget.myLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Acts as the click listener for the top buttons and as the TMap location callback; the
 * WeakRefHandler message hook at the end of the class ignores every message.
 */
public class CallListActivity extends Activity implements OnClickListener, WeakRefHandler.IOnHandlerMessage, TMapGpsManager.onLocationChangedCallback {
    private static final String TAG = "CallListActivity";
    /**
     * Request code for CameraKitActivity as started by CameraModule.openCameraShot;
     * onActivityResult reads its action extra, where 2 carries the shot photos and 3 or 4 hand off
     * to CameraUtil's other camera paths.
     */
    public static final int CAMERA_MODULE_RESULT = 9000;
    /**
     * Bound in loadFromBoard. Every updateData reply turns its spinner off, and its refresh
     * gesture clears the rows and cursor before asking for the first page again.
     */
    private SwipeRefreshLayout pullToRefresh = null;
    private Dialog mDialog;

    private Context mContext;

    /**
     * Photo count from the last 110 result, shown as count/10; showCustomInOrder puts it back to 0
     * whenever the order form is redrawn.
     */
    public int customInComingPhotoCount = 0;
    /**
     * The order request for the photo step in progress: getPhotoFromCamera builds a new one, a 110
     * result replaces it with the one returned by the camera screen, and showCustomInOrder clears
     * it.
     */
    public CancelOrderRequest myCancelOrderRequest;
    GPSTracker gpsTracker;
    /**
     * gps and gpsTracker are created by initPosition only when a location permission is granted,
     * so both stay null otherwise; onDestroy closes whichever exists.
     */
    private TMapGpsManager gps = null;
    /**
     * Order filter sent with every list request. setUI and the tab listener set it to one of all,
     * stay, order, parking, delivery or finish, and autoChangeTabFromList turns it into a status
     * number through CallListRequest.getStatusInt.
     */
    private String callListOrderType = "all";

    /**
     * Last stored list response. Its lastSeq is the paging cursor that updateData and sendRequest
     * send; resetList and the refresh gesture set it to null so the next request starts without a
     * cursor.
     */
    private CallListResponse callListResponse;
    /**
     * Rows bound to listAdapter. loadFromBoard replaces its contents, updateData appends one page
     * at a time to it, and onDestroy sets it to null.
     */
    private ArrayList<CallListData> callListArrayList;
    private ValetDriverInfoResponse valetDriverInfoResponse;

    /**
     * Created anew by each loadFromBoard. While it is null, updateData hands its reply to
     * loadFromBoard instead of appending, so the first successful reply builds the whole list.
     */
    private CallListAdapter listAdapter;
    public int callResponseId = 0;

    /**
     * Set by GPSTracker updates, by onLocationChange, or by initPosition to a location with
     * provider Dummy when no location permission exists. Reload, the deferred push actions and row
     * distances all read it.
     */
    private Location currentLocation;

    private ImageView calllist_gps_icon;
    private TextView calllist_gps_address;
    /**
     * Status of the row with the latest request time, written by updateCallList and read by
     * autoChangeTabFromList to pick a tab; it keeps its old value when a response has no row with
     * a positive request time.
     */
    private int lastStatus;
    /**
     * Local broadcast actions registered together in handleDriverLocationReport. The receiver acts
     * on REFRESH_FILTER by posting runnableCode and on ACTION_FILTER by rerunning procParams; it
     * has no branch for LOCATION_FILTER.
     */
    public static final String LOCATION_FILTER = "com.melroto.valetdriver.callactivity.stop.report";
    public static final String REFRESH_FILTER = "com.melroto.valetdriver.calllistactivity.refresh.list";
    public static final String ACTION_FILTER = "com.melroto.valetdriver.calllistactivity.action";

    public static AppCompatActivity mapMainActivity;
    /**
     * Holds the one deferred push action; only the paid and req_out_parking branches of procParams
     * assign it, and actionOnLocated sends it a message when PROCESS is pending.
     */
    private Handler processHandler;
    /**
     * Values of onLocationActionSwitch: NONE means nothing is pending, LISTUP reloads on the next
     * fix, PROCESS runs processHandler.
     */
    private final int LOCATION_ACTION_NONE = -1;
    private final int LOCATION_ACTION_LISTUP = 0;
    private final int LOCATION_ACTION_PROCESS = 1;
    /**
     * Starts at 0, which equals LOCATION_ACTION_LISTUP; procParams sets NONE before choosing a
     * branch, and afterwards only procParams, including its cancel alert, and actionOnLocated
     * change it.
     */
    private int onLocationActionSwitch = 0;

    /**
     * Setup order matters: mContext must exist before initPosition checks permissions with it, and
     * cameraModule must exist before setUI, because setUI calls showCustomInOrder, which writes
     * cameraModule.shotPhotoCount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.setTaskBarColored(this, 0);
        setContentView(R.layout.main);

        mContext = this.getBaseContext();
        this.callListArrayList = new ArrayList<CallListData>();
        callListResponse = new CallListResponse();

        // When permissions are missing this sets currentLocation at once to a location at 0, 0, so
        // reload and row building are not blocked waiting for a fix.
        initPosition();
        cameraModule = new CameraModule();
        // Starts the driver info request; its reply fills the top bar and the App center and
        // driver ids that the order form and payment requests use.
        getValetDriverInfo();
        setUI();
        // May open the intro ad screen; checkAd only asks the server when the keep_ad time is more
        // than seven hours old.
        checkAd();
        // Starts the location report service and registers the broadcast receiver; onDestroy
        // undoes both.
        handleDriverLocationReport(true);
    }

    /**
     * Builds the static parts of the screen and picks the starting tab from the driver grade:
     * grade 0 gets the add valet button, grade 2 loses the tab box and lists all orders, and every
     * grade starts with one list request.
     */
    private void setUI() {
        findViewById(R.id.main_reload_btn).setOnClickListener(this);
        findViewById(R.id.main_menu_btn).setOnClickListener(this);

        if (Constant.getDriverGrade(this) == 0) {
            findViewById(R.id.main_add_valet).setOnClickListener(this);
        } else {
            findViewById(R.id.main_add_valet).setVisibility(View.GONE);
        }

        calllist_gps_icon = findViewById(R.id.main_map_gps_icon);
        calllist_gps_address = findViewById(R.id.main_map_gps_address);

        // The GPS indicator starts as a hint text when location is off and as a searching text
        // when it is on; loadFromBoard later switches the icon on.
        if (!Common.checkGpsOn(this)) {
            calllist_gps_icon.setImageResource(R.drawable.switch_off);
            calllist_gps_address.setText(getResources().getString(R.string.main_list_gps_hint));
        } else {
            calllist_gps_icon.setImageResource(R.drawable.switch_on);
            calllist_gps_address.setText(getResources().getString(R.string.main_list_gps_finding));
        }

        // One listener is shared by the five tab buttons; the checked button's id selects the
        // order type, and an id outside the five falls back to all.
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Calls with isChecked false are ignored, so only the newly checked button changes
                // the list.
                if (isChecked) {
                    boolean isOrderDraw = false;
                    switch (compoundButton.getId()) {
                        case R.id.main_range1:
                            callListOrderType = "stay";
                            break;
                        case R.id.main_range2:
                            callListOrderType = "order";
                            isOrderDraw = true;

                            // The order tab restarts its photo counter label at 0/0 whenever it is
                            // entered.
                            if (findViewById(R.id.add_valet_count) != null) {
                                ((TextView) findViewById(R.id.add_valet_count)).setText("0/0");
                            }

                            break;
                        case R.id.main_range3:
                            callListOrderType = "parking";
                            break;
                        case R.id.main_range4:
                            callListOrderType = "delivery";
                            break;
                        case R.id.main_range5:
                            callListOrderType = "finish";
                            break;
                        default:
                            callListOrderType = "all";
                            break;
                    }
                    // Every tab change shows the order form only for the order tab, drops the rows
                    // and cursor, and asks for the first page of the new type.
                    showCustomInOrder(isOrderDraw, null);
                    resetList();
                    updateData(false);
                }
            }
        };
        // The starting type is set and the first page requested before the tab listeners are
        // attached, so this setup does not go through checkListener and no radio button is checked
        // by code here.
        callListOrderType = Constant.getDriverGrade(this) == 2 ? "all" : "order";
        showCustomInOrder(true, null);
        updateData(false);
        // The empty-result panel starts hidden; it appears only when the parking or delivery tab
        // returns no rows.
        findViewById(R.id.main_result).setVisibility(View.GONE);

        ((RadioButton) findViewById(R.id.main_range1)).setOnCheckedChangeListener(checkListener);
        ((RadioButton) findViewById(R.id.main_range2)).setOnCheckedChangeListener(checkListener);
        ((RadioButton) findViewById(R.id.main_range3)).setOnCheckedChangeListener(checkListener);
        ((RadioButton) findViewById(R.id.main_range4)).setOnCheckedChangeListener(checkListener);
        ((RadioButton) findViewById(R.id.main_range5)).setOnCheckedChangeListener(checkListener);

        // set radio buttons view
        int gradeCode = Constant.getDriverGrade(this);
        // Grades 0 and 1 show the tab box; grade 2 hides it and keeps the all filter; any other
        // grade leaves the box as the layout defines it.
        switch (gradeCode) {
            case 0:
                findViewById(R.id.main_range_box).setVisibility(View.VISIBLE);
                break;
            case 1:
                findViewById(R.id.main_range_box).setVisibility(View.VISIBLE);
                break;
            case 2:
                findViewById(R.id.main_range_box).setVisibility(View.GONE);
                callListOrderType = "all";
                break;
        }

        // A failure while sizing the top box is only logged, so the rest of the setup still runs.
        try {
            LinearLayout topBox = findViewById(R.id.main_top_box);
            Common.updateActionBarHeight(this, topBox);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The GPS address box starts hidden; showAndHideGpsBox is what reveals it for seven
        // seconds.
        findViewById(R.id.main_map_gps_box).setVisibility(View.GONE);

        // The callback does nothing, so this call only shows the auto-rotation prompt when the
        // system setting has rotation off.
        checkRotateMode(new CallMethodObject() {
            @Override
            public Object call() {
                return null;
            }
        });
    }

    /**
     * Becomes true only when the auto-rotation prompt is dismissed; from then on checkRotateMode
     * skips the prompt for the life of this activity.
     */
    private boolean alreadyCheckRotate = false;

    /**
     * Runs the callback at once when the prompt was already dismissed or when the system
     * auto-rotate setting is 1; otherwise it shows the prompt and runs the callback when the
     * prompt is dismissed. While auto-rotate is on the flag stays false, so the setting is read
     * again on the next call. Exceptions from the callback are printed and not rethrown.
     */
    public void checkRotateMode(CallMethodObject callMethodObject) {

        if (!alreadyCheckRotate) {
            // A missing setting reads as 0 and is handled like auto-rotate off.
            int isAutoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (isAutoRotate != 1) {
                Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.auto_rotation_setup_message), getResources().getString(R.string.btn_ok), new Handler(msg -> {
                    try {
                        alreadyCheckRotate = true;
                        callMethodObject.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }));
            } else {
                try {
                    callMethodObject.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                callMethodObject.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onPause. The stored AutoOrientation value is read and then the key is removed,
     * so a later read finds the default 0.
     */
    public void restoreRotateMode() {
        Common.getSharedPreferencesInt("AutoOrientation", this, 0);
        Common.removeSharedPreferences("AutoOrientation", this);
    }

    /**
     * Address from the last reverse lookup in showAndHideGpsBox, used for logging and the address
     * label.
     */
    private String currentAddress;
    private Runnable animInRunnable;
    private Runnable animOutRunnable;
    /**
     * Created with the activity on the main thread, so the box animations posted to it run there.
     */
    private Handler animHandler = new Handler();

    /**
     * The address lookup runs in the background and the box is shown when it returns.
     * animOutRunnable makes the box visible and slides it in, then schedules animInRunnable to
     * hide it 7 * 1000 = 7000 ms later.
     */
    private void showAndHideGpsBox(final TMapPoint mapPoint) {

        new GetAddressTask() {
            @Override
            protected void onPostExecute(String address) {
                try {
                    currentAddress = address;
                    myLog.d(TAG, "*** addr: " + currentAddress);
                    ((ImageView) findViewById(R.id.main_map_gps_icon)).setImageResource(R.drawable.switch_on);
                    ((TextView) findViewById(R.id.main_map_gps_address)).setText(currentAddress);

                    final LinearLayout main_map_gps_box = findViewById(R.id.main_map_gps_box);
                    // Both runnables are set and cleared together, so a non-null animOutRunnable
                    // means an earlier box is showing or about to; its pending steps are cancelled
                    // so timers from two addresses do not overlap.
                    if (animOutRunnable != null) {
                        animHandler.removeCallbacks(animOutRunnable);
                        animHandler.removeCallbacks(animInRunnable);
                    }

                    // Hides the box and clears both fields, which marks that no box animation is
                    // pending.
                    animInRunnable = new Runnable() {
                        @Override
                        public void run() {
                            main_map_gps_box.startAnimation(AnimationUtils.loadAnimation(CallListActivity.this, R.anim.slide_in_top));
                            main_map_gps_box.setVisibility(View.GONE);
                            animHandler.removeCallbacks(this);
                            animInRunnable = null;
                            animOutRunnable = null;
                        }
                    };

                    animOutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            main_map_gps_box.setVisibility(View.VISIBLE);
                            main_map_gps_box.startAnimation(AnimationUtils.loadAnimation(CallListActivity.this, R.anim.slide_out_top));
                            animHandler.removeCallbacks(this);
                            // The hide step is timed from when the box was shown, not from when
                            // the address arrived.
                            animHandler.postDelayed(animInRunnable, 7 * 1000);
                        }
                    };

                    // Posted instead of run directly, so the show step runs after the current
                    // callback returns.
                    animHandler.post(animOutRunnable);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }.execute(mapPoint);
    }

    /**
     * Routes the push held in App by a case-insensitive match on its action; actions with no
     * branch do nothing. It runs from onResume and from ACTION_FILTER broadcasts, so the same
     * params can be handled more than once until a branch resets them.
     */
    private void procParams() {
        // A LISTUP or PROCESS left pending by an earlier call is dropped here unless a branch
        // below sets it again.
        onLocationActionSwitch = this.LOCATION_ACTION_NONE;

        // Branches that call App.resetQueryParam consume the push. payment_ok,
        // req_parking_already, out_parking_already, and go_parking for grades other than 1 leave
        // the params in place, so the next onResume or ACTION_FILTER broadcast handles them again.
        // For "paid" the reset happens only when the deferred handler runs.
        if (App.getQueryParams() != null && !TextUtils.isEmpty(App.getQueryParams().getResponseId())) {
            myLog.d(TAG, "*** checkOutsideLink App.getQueryParams(): " + App.getQueryParams().toString());
            String title = App.getQueryParams().getTitle();
            String responseId = App.getQueryParams().getResponseId();
            String pushMessage = App.getQueryParams().getMessage();
            String action = App.getQueryParams().getAction();

            if (!TextUtils.isEmpty(responseId)) {
                // The params are reset as soon as the alert is shown; dismissing it sets LISTUP
                // and calls actionOnLocated, which presses the reload button, and reload acts only
                // when currentLocation is set.
                if ("cancel".equalsIgnoreCase(action)) {
                    if (TextUtils.isEmpty(pushMessage)) {
                        pushMessage = getResources().getString(R.string.connected_driver_cancel_from_user);
                    }

                    myLog.d(TAG, "*** pushMessage: " + pushMessage);

                    Common.alertMessage(this, getResources().getString(R.string.app_name), pushMessage, getResources().getString(R.string.btn_ok), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            onLocationActionSwitch = LOCATION_ACTION_LISTUP;
                            actionOnLocated();
                        }
                    });

                    App.resetQueryParam();
                } else if ("req_valet_order".equalsIgnoreCase(action)) {
                    final String message = pushMessage;
                    fetchRowData(responseId, new CallMethod() {
                        @Override
                        public CallRowResponse call() {
                            CallListData callListData = new CallListData(CallListActivity.this);
                            callListData.setFromCallListInfo(callRowResponse.getCallListInfo(), currentLocation, callRowResponse.getCenterIdx(), callRowResponse.getDriverIdx());
                            openRecept(callListData, message);
                            return null;
                        }
                    });
                    App.resetQueryParam();
                } else if ("forcing_valet".equalsIgnoreCase(action)) {
                    final String message = pushMessage;
                    fetchRowData(responseId, new CallMethod() {
                        @Override
                        public CallRowResponse call() {
                            CallListData callListData = new CallListData(CallListActivity.this);
                            callListData.setFromCallListInfo(callRowResponse.getCallListInfo(), currentLocation, callRowResponse.getCenterIdx(), callRowResponse.getDriverIdx());
                            openFacing(callListData, message);
                            return null;
                        }
                    });
                    App.resetQueryParam();
                } else if ("refresh_list".equalsIgnoreCase(action)) {
                    onLocationActionSwitch = LOCATION_ACTION_LISTUP;
                    if (refreshHandler != null && runnableCode != null) {
                        refreshHandler.post(runnableCode);
                    }
                    App.resetQueryParam();
                } else if ("paid".equalsIgnoreCase(action)) {
                    final String message = pushMessage;
                    // The action is deferred through processHandler. It runs at once when a
                    // location is known. Otherwise onLocationActionSwitch is set to PROCESS and
                    // actionOnLocated runs it on the next TMap location callback. Only one
                    // handler is held, so a later deferred push replaces an earlier one that has
                    // not run yet.
                    this.processHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // responseId carries the customer position as lat/lon/id when it has
                            // more than two slash-separated parts: 37.5/127.0/88 gives the point
                            // (37.5, 127.0) and id 88. With fewer parts the whole string is the id
                            // and the point stays (0, 0); a number that fails to parse stops the
                            // copying at that field and leaves the whole string as the id.
                            String[] params = null;
                            if (!TextUtils.isEmpty(responseId)) {
                                params = responseId.split("/");
                            }
                            TMapPoint customerPosition = new TMapPoint(0, 0);
                            String drcResponseId = responseId;
                            if (params != null && params.length > 2) {
                                try {
                                    customerPosition.setLatitude(Double.parseDouble(params[0]));
                                    customerPosition.setLongitude(Double.parseDouble(params[1]));
                                    drcResponseId = params[2];
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The reset sits inside the handler, so the push stays in App until
                            // the deferred action actually runs.
                            completeParkingPayment(drcResponseId, customerPosition, message);
                            App.resetQueryParam();
                        }
                    };
                    if (currentLocation != null) {
                        this.processHandler.sendEmptyMessage(0);
                    } else {
                        onLocationActionSwitch = LOCATION_ACTION_PROCESS;
                    }
                } else if ("payment_ok".equalsIgnoreCase(action)) {
                    int driverGrade = Constant.getDriverGrade(this);
                    if (driverGrade == 0) {
                        String paymentOkMessage = pushMessage;
                        if (TextUtils.isEmpty(pushMessage)) {
                            paymentOkMessage = getResources().getString(R.string.request_payment_to_customer_from_parker);
                        }
                        Common.alertMessage(this, getResources().getString(R.string.app_name), paymentOkMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                    }
                } else if ("go_parking".equalsIgnoreCase(action)) {
                    int driverGrade = Constant.getDriverGrade(this);
                    if (driverGrade == 1) {
                        fetchRowData(responseId, new CallMethod() {
                            @Override
                            public CallRowResponse call() {
                                CallListData callListData = new CallListData(CallListActivity.this);
                                callListData.setFromCallListInfo(callRowResponse.getCallListInfo(), currentLocation, callRowResponse.getCenterIdx(), callRowResponse.getDriverIdx());
                                openGoParking(callListData);
                                return null;
                            }
                        });
                        App.resetQueryParam();
                    }
                } else if ("take_parking_photo".equalsIgnoreCase(action)) {
                    int driverGrade = Constant.getDriverGrade(this);
                    if (driverGrade == 1) {
                        fetchRowData(responseId, new CallMethod() {
                            @Override
                            public CallRowResponse call() {
                                CallListData callListData = new CallListData(CallListActivity.this);
                                callListData.setFromCallListInfo(callRowResponse.getCallListInfo(), currentLocation, callRowResponse.getCenterIdx(), callRowResponse.getDriverIdx());
                                getPhotoFromCamera(callListData, "", "parked", 100);
                                return null;
                            }
                        });
                        App.resetQueryParam();
                    }
                } else if ("req_parking".equalsIgnoreCase(action)) {
                    int driverGrade = Constant.getDriverGrade(this);
                    if (driverGrade != 0) {
                        pushMessage = TextUtils.isEmpty(pushMessage) ? getResources().getString(R.string.req_parking_question_any) : pushMessage;
                        toDriverQuestion(responseId, "1", pushMessage);
                    }
                    App.resetQueryParam();
                } else if ("out_parking".equalsIgnoreCase(action)) {
                    int driverGrade = Constant.getDriverGrade(this);
                    if (driverGrade != 0) {
                        pushMessage = TextUtils.isEmpty(pushMessage) ? getResources().getString(R.string.req_parking_outbound_any) : pushMessage;
                        toDriverOutbound(responseId, "2", pushMessage);
                    }
                    App.resetQueryParam();
                } else if ("req_out_parking".equalsIgnoreCase(action)) {
                    int driverGrade = Constant.getDriverGrade(this);
                    if (driverGrade == 0) {
                        String message = pushMessage;
                        this.processHandler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                fetchRowData(responseId, new CallMethod() {
                                    @Override
                                    public CallRowResponse call() {
                                        CallListData callListData = new CallListData(CallListActivity.this);
                                        callListData.setFromCallListInfo(callRowResponse.getCallListInfo(), currentLocation, callRowResponse.getCenterIdx(), callRowResponse.getDriverIdx());
                                        reqOutParking(callListData, message);
                                        return null;
                                    }
                                });
                            }
                        };

                        if (currentLocation != null) {
                            this.processHandler.sendEmptyMessage(0);
                        } else {
                            onLocationActionSwitch = LOCATION_ACTION_PROCESS;
                        }
                    }

                    App.resetQueryParam();
                } else if ("req_parking_already".equalsIgnoreCase(action)) {
                    String assignMessage = TextUtils.isEmpty(pushMessage) ? getResources().getString(R.string.req_assign_complete_msg) : pushMessage;
                    Toast.makeText(this, assignMessage, Toast.LENGTH_SHORT).show();
                } else if ("out_parking_already".equalsIgnoreCase(action)) {
                    String assignMessage = TextUtils.isEmpty(pushMessage) ? getResources().getString(R.string.req_assign_complete_msg) : pushMessage;
                    Toast.makeText(this, assignMessage, Toast.LENGTH_SHORT).show();
                } else if ("agree_valet".equalsIgnoreCase(action)) {
                    valetServiceFinish(responseId, pushMessage);
                    App.resetQueryParam();
                }
            }
        } else {
            actionOnLocated();
        }
    }

    /**
     * Every resume rereads the push params, then resumes a camera step that showNaviMenu left
     * saved under before_stat.
     */
    @Override
    protected void onResume() {
        super.onResume();

        procParams();

        // before_stat holds a CallListData as JSON written by showNaviMenu. It is removed before
        // the camera opens, so one saved row starts the already photo step once; the 700 result in
        // onActivityResult makes the same camera call.
        String beforeStat = Common.getSharedPreferencesString("before_stat", this);
        if (!TextUtils.isEmpty(beforeStat)) {
            Gson gson = new Gson();
            CallListData callListData = gson.fromJson(beforeStat, CallListData.class);
            Common.removeSharedPreferences("before_stat", this);

            getPhotoFromCamera(callListData, "", "already", 200);
        }
    }

    /**
     * Builds and shows the new order alert. With a row, the message holds the distance from the
     * driver to the customer, the address, car number and phone; without one, the push message or
     * a default text is shown.
     */
    private void openRecept(final CallListData callListData, String message) {
        String addr = "-";
        if (callListData != null) {
            // Reverse geocoding runs only when the decoded address is empty and both coordinates
            // are nonzero; 0 counts as unknown. Otherwise the order's own address is shown. If the
            // lookup throws, addr stays "-".
            if (TextUtils.isEmpty(callListData.getCustomerAddrURLDecode()) && callListData.getCustomerLat() != 0 && callListData.getCustomerLon() != 0) {

                GetAddressTask task = new GetAddressTask();
                try {
                    // get() holds this call until the lookup finishes; if it is interrupted or
                    // fails, addr keeps its dash.
                    addr = task.execute(new TMapPoint(callListData.getCustomerLat(), callListData.getCustomerLon())).get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            } else if (!TextUtils.isEmpty(callListData.getCustomerAddrURLDecode())) {
                addr = callListData.getCustomerAddrURLDecode();
            }

            // Distance from the row's driver position to the customer in meters as
            // Common.getDistanceMeter returns it, formatted for display by makeHumanMeter.
            double distance = Common.getDistanceMeter(callListData.getMyLat(), callListData.getMyLon(), callListData.getCustomerLat(), callListData.getCustomerLon());
            message = getResources().getString(R.string.main_req_valet_content, Common.makeHumanMeter(this, distance), addr, callListData.getCarNumberURLDecode(), callListData.getPhoneNumber());
        } else {
            message = TextUtils.isEmpty(message) ? getResources().getString(R.string.main_req_valet_order_message) : message;
        }

        // The title is repeated in bold markup above the message. Dismissal shows the order form
        // filled from this row, or an empty form when the row is null.
        Common.alertMessage(this, getResources().getString(R.string.main_req_valet_order_title), "<b>" + getResources().getString(R.string.main_req_valet_order_title) + "</b><br/><br/>" + message, getResources().getString(R.string.btn_ok), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                showCustomInOrder(true, callListData);
            }
        });
    }

    /**
     * Builds the forced order alert from the row's car number, order time, address, phone and
     * customer message. The address is looked up when empty and both coordinates are nonzero;
     * unlike openRecept there is no dash, so a failed lookup leaves the address as it was.
     */
    private void openFacing(final CallListData callListData, String message) {
        String carNumber = "";
        String requestTime = "";
        String addr = "";
        String phoneNo = "";

        if (callListData != null) {
            carNumber = callListData.getCarNumberURLDecode();
            requestTime = Common.getDateHourMin(callListData.getOrderTime());
            addr = callListData.getCustomerAddrURLDecode();
            String customerMessage = callListData.getCustomerMessage();

            if (TextUtils.isEmpty(addr) && callListData.getCustomerLat() != 0 && callListData.getCustomerLon() != 0) {

                GetAddressTask task = new GetAddressTask();
                try {
                    addr = task.execute(new TMapPoint(callListData.getCustomerLat(), callListData.getCustomerLon())).get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

            }

            // The phone goes through Common.justNumber only when present; otherwise an empty
            // string goes into the message.
            phoneNo = !TextUtils.isEmpty(callListData.getPhoneNumber()) ? Common.justNumber(callListData.getPhoneNumber()) : "";

            message = getResources().getString(R.string.main_facing_valet_content, carNumber, requestTime, addr, phoneNo, customerMessage);
        } else {
            message = TextUtils.isEmpty(message) ? getResources().getString(R.string.main_facing_valet_order_message) : message;
        }

        // Dismissal checks the delivery tab, whose listener switches the type to delivery and
        // reloads.
        Common.alertMessage(this, getResources().getString(R.string.main_facing_valet_order_title), "<b>" + getResources().getString(R.string.main_facing_valet_order_title) + "</b><br/><br/>" + message, getResources().getString(R.string.btn_ok), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ((RadioButton) findViewById(R.id.main_range4)).setChecked(true);
            }
        });
    }

    /**
     * Shows the order form when isOrderDraw is true and hides it otherwise. Every call first drops
     * the order request and both photo counters, so a registration in progress starts over
     * whenever the form is redrawn or a tab changes.
     */
    private void showCustomInOrder(boolean isOrderDraw, final CallListData callListData) {
        LinearLayout linearLayout = findViewById(R.id.main_custom_in_order);
        Button btn = findViewById(R.id.add_valet_reg_btn);
        Button phone = findViewById(R.id.add_valet_call_phone_btn);
        this.myCancelOrderRequest = null;
        this.customInComingPhotoCount = 0;
        cameraModule.shotPhotoCount = 0;

        if (isOrderDraw) {
            final EditText add_valet_car_number = findViewById(R.id.add_valet_car_number);
            final EditText add_valet_phone_no = findViewById(R.id.add_valet_phone_no);

            linearLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.add_shot_text).setVisibility(View.GONE);
            findViewById(R.id.main_result).setVisibility(View.GONE);

            Common.addButtonEvent(btn, add_valet_car_number);

            // Without a row the form is emptied and the car number field takes focus; with a row
            // the fields are filled further down.
            if (callListData == null) {
                add_valet_car_number.setText("");
                add_valet_phone_no.setText("");
                add_valet_car_number.requestFocus();
            }

            // Copies the typed car number and phone into the row before the camera opens. Without
            // a row, a new row with response id 0, the App center and driver ids and the last App
            // location is built instead.
            findViewById(R.id.add_valet_camera_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callListData != null) {
                        callListData.setCarNumber(add_valet_car_number.getText().toString());
                        callListData.setPhoneNumber(add_valet_phone_no.getText().toString());
                        getPhotoFromCamera(callListData, "", "approached", 110);
                    } else {
                        CallListData fakedCallListData = new CallListData(CallListActivity.this);
                        fakedCallListData.setCarNumber(add_valet_car_number.getText().toString());
                        fakedCallListData.setPhoneNumber(add_valet_phone_no.getText().toString());
                        fakedCallListData.setResponseId(0);

                        fakedCallListData.setCenterIdx(App.getCenterIdx());
                        fakedCallListData.setDriverIdx(App.getDriverIdx());

                        if (App.getCurrentLocation() != null) {
                            fakedCallListData.setMyLat(App.getCurrentLocation().getLatitude());
                            fakedCallListData.setMyLon(App.getCurrentLocation().getLongitude());
                        }

                        getPhotoFromCamera(fakedCallListData, "", "approached", 110);
                    }
                }
            });

            // Until a photo result calls valetRegistReady, which replaces this listener, the
            // register button only warns that no photo has been taken.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.add_valet_empty_photo), getResources().getString(R.string.btn_ok), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                        }
                    });
                }
            });

            // The map and call buttons start hidden; the map button comes back only for a row with
            // a customer address, and the call button stays hidden.
            findViewById(R.id.add_valet_user_map_btn).setVisibility(View.GONE);
            findViewById(R.id.add_valet_call_phone_btn).setVisibility(View.GONE);
            if (callListData != null) {
                add_valet_car_number.setText(callListData.getCarNumberURLDecode());
                add_valet_phone_no.setText(callListData.getPhoneNumber());
                if (!TextUtils.isEmpty(callListData.getCustomerAddrURLDecode())) {
                    findViewById(R.id.add_valet_user_map_btn).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.add_valet_user_addr)).setText(callListData.getCustomerAddrURLDecode());
                }
            }

            // This button is visible only when a non-null row with an address was given, so
            // callListData is set whenever this listener runs. The map gets the driver's position
            // as its center point, or (0, 0) before any fix.
            findViewById(R.id.add_valet_user_map_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchRowData(String.valueOf(callListData.getResponseId()), new CallMethod() {
                        @Override
                        public CallRowResponse call() {
                            openCustomerLocation(callRowResponse.getCallListInfo(), currentLocation != null ? new TMapPoint(currentLocation.getLatitude(), currentLocation.getLongitude()) : new TMapPoint(0, 0));
                            return null;
                        }
                    });
                }
            });

            // Dials the typed number as read at click time, not when the form was drawn.
            findViewById(R.id.add_valet_call_phone_btn).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(add_valet_phone_no.getText())) {
                        Common.phoneCallAction(CallListActivity.this, add_valet_phone_no.getText().toString(), 0);
                    }
                }
            });
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Registration needs an order request and at least 2 photos; a count of 1 shows the
     * under-count alert. On submit the order type becomes "direct" and the button stays disabled
     * until the next photos (a 110 result or photoSendResult) enable it. Success moves to the
     * parking tab.
     */
    private void valetRegistReady(final CancelOrderRequest cancelOrderRequest, final int count) {
        // Each call replaces the button's listener, so a click uses the request and count from the
        // latest photo result.
        findViewById(R.id.add_valet_reg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelOrderRequest != null) {
                    myLog.d(TAG, "*** valetRegistReady cancelOrderRequest: " + cancelOrderRequest.toString());
                } else {
                    myLog.d(TAG, "*** valetRegistReady myCancelOrderRequest is null");
                }
                myLog.d(TAG, "*** valetRegistReady count: " + count);
                // With a count below 2, or with no request yet, the click only shows the
                // under-count alert.
                if (cancelOrderRequest != null && count >= 2) {

                    if (findViewById(R.id.add_valet_reg_btn) != null) {
                        findViewById(R.id.add_valet_reg_btn).setEnabled(false);
                    }

                    // The type is written onto the passed request object itself, so any other
                    // holder of that object sees direct afterwards.
                    cancelOrderRequest.setOrderType("direct");
                    sendProceComplete(cancelOrderRequest, new CallCancelMethod() {
                        @Override
                        public CancelOrderResponse call() {

                            // Checking the parking tab runs the tab listener, which hides the form
                            // and reloads the list for parking.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    myLog.d(TAG, "*** main_range3 set tab! ");
                                    ((RadioButton) findViewById(R.id.main_range3)).setChecked(true);
                                }
                            });

                            return null;
                        }
                    });

                } else {
                    Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.add_valet_under_count_photo), getResources().getString(R.string.btn_ok), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                        }
                    });
                }
            }
        });

    }

    /**
     * Shows the call button while the field has text and hides it when the field is emptied. On
     * the editor side, search, done or an Enter key press hides the keyboard and consumes the
     * action.
     */
    private void setEditTextEvent(final EditText edit, final Button call) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (call != null) {
                    if (!TextUtils.isEmpty(charSequence)) {
                        call.setVisibility(View.VISIBLE);
                    } else {
                        call.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // && binds tighter than ||, so the Enter key counts only on its key-down
                    // event; search and done are accepted without looking at event.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                            || (actionId == EditorInfo.IME_ACTION_DONE)
                            || event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        return true;
                    } else {
                        // A comma key is consumed with no other effect.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_COMMA) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * The popup's answer returns as request 810: yes sends the start step and opens the parked
     * photo camera, anything else denies the parking question.
     */
    private void openGoParking(CallListData callListData) {
        myLog.d(TAG, "*** openGoParking");
        Intent intent = new Intent(this, PopupActivity.class);
        intent.putExtra("callListData", callListData);
        startActivityForResult(intent, 810);
    }

    /**
     * Opened by the first back press; request 830 returns isYes 1 to move the task to the back or
     * 2 to finish this screen.
     */
    private void openGoFinish() {
        myLog.d(TAG, "*** openGoParking");
        Intent intent = new Intent(this, FinishActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, 830);
    }

    /**
     * Offers three payment buttons; msg.what 0, 1 and 3 send card, cash and term, and any other
     * value sends nothing.
     */
    private void valetServiceFinish(final String responseId, String message) {

        String finishValetMessage = TextUtils.isEmpty(message) ? getResources().getString(R.string.last_agree_accept_message) : message;

        Common.alertMessage(this, getResources().getString(R.string.app_name), finishValetMessage, getResources().getString(R.string.btn_card_pay), getResources().getString(R.string.btn_cash_pay), getResources().getString(R.string.btn_term_pay), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        sendPaymentCallback(responseId, "card");
                        break;
                    case 1:
                        sendPaymentCallback(responseId, "cash");
                        break;
                    case 3:
                        sendPaymentCallback(responseId, "term");
                        break;
                }
            }
        });
    }

    /**
     * Reports the chosen payment type for an order. The driver id is added only once the driver
     * info reply has arrived. Success shows nothing; what 1 shows the response message, or a JSON
     * error text when there is no response, and what 2 shows a connection message.
     */
    private void sendPaymentCallback(String responseId, String paymentType) {
        PaymentCallbackRequest paymentCallbackRequest = new PaymentCallbackRequest(this);
        paymentCallbackRequest.setResponseId(responseId);

        if (valetDriverInfoResponse != null && valetDriverInfoResponse.getDriverInfo() != null) {
            paymentCallbackRequest.setDriverIdx(valetDriverInfoResponse.getDriverInfo().getDriverIdx());
        }

        paymentCallbackRequest.setOrderType(paymentType);
        PaymentCallbackTask paymentCallbackTask = new PaymentCallbackTask(this, paymentCallbackRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                PaymentCallbackResponse paymentCallbackResponse = (PaymentCallbackResponse) msg.obj;
                switch (msg.what) {
                    case 1:

                        String message = paymentCallbackResponse != null ? paymentCallbackResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                }
            }
        });

        paymentCallbackTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_payment_callback));
    }

    /**
     * The alert's dismissal opens the driver chooser with stat 3; a 600 result with action 3 then
     * sends order type 3 to the chosen driver.
     */
    private void reqOutParking(final CallListData callListData, String message) {

        String reqOutParkingMessage = TextUtils.isEmpty(message) ? getResources().getString(R.string.req_from_user_delivery_car_msg) : message;

        Common.alertMessage(this, getResources().getString(R.string.app_name), reqOutParkingMessage, getResources().getString(R.string.btn_ok), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                openChooseDriver(callListData, "3");
            }
        });

    }

    /**
     * Shows a fixed alert; nothing follows its dismissal.
     */
    private void cantReqOutParking(final String responseId) {
        Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.can_not_req_out_parking_message), getResources().getString(R.string.btn_ok), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        });
    }

    /**
     * The reply object is stored whatever msg.what is, but only a what of 0 updates the top bar
     * and the App ids.
     */
    private void getValetDriverInfo() {
        ValetDriverInfoRequest request = new ValetDriverInfoRequest(this);
        ValetDriverInfoTask task = new ValetDriverInfoTask(this, request, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                valetDriverInfoResponse = (ValetDriverInfoResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        updateDriverInfo();
                        break;
                }
            }
        });

        task.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_member_info));
    }

    /**
     * Accept sends response value 1; deny and the what value 3 both send 0.
     */
    private void toDriverQuestion(final String responseId, final String orderType, String message) {
        Common.alertMessage(this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.req_btn_accept), getResources().getString(R.string.req_btn_deny), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        procToDriverResponse(responseId, orderType, "1");
                        break;
                    case 1:
                    case 3:
                        procToDriverResponse(responseId, orderType, "0");
                        break;
                }
            }
        });
    }

    /**
     * Accept sends 1 and at the same time fetches the row to ask for delivery confirmation; the
     * two requests run side by side with no order between them. Deny and what 3 send 0.
     */
    private void toDriverOutbound(final String responseId, final String orderType, String message) {
        Common.alertMessage(this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.req_btn_accept), getResources().getString(R.string.req_btn_deny), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        procToDriverResponse(responseId, orderType, "1");
                        fetchRowData(responseId, new CallMethod() {
                            @Override
                            public CallRowResponse call() {
                                CallListData callListData = new CallListData(CallListActivity.this);
                                callListData.setFromCallListInfo(callRowResponse.getCallListInfo(), currentLocation, callRowResponse.getCenterIdx(), callRowResponse.getDriverIdx());
                                deliveryCar(callListData);
                                return null;
                            }
                        });
                        break;
                    case 1:
                    case 3:
                        procToDriverResponse(responseId, orderType, "0");
                        break;
                }
            }
        });
    }

    /**
     * Sends the driver's answer to a question push: responseValue 1 accepts, 0 denies. Callers use
     * order type 1 for req_parking questions and 810 answers, and 2 for out_parking and
     * _deliveryCar. The driver id is added only after driver info has loaded, and success shows
     * nothing.
     */
    private void procToDriverResponse(String responseId, String orderType, String responseValue) {
        ToDriverRequest request = new ToDriverRequest(this);
        request.setOrderType(orderType);
        request.setResponseId(responseId);
        request.setResponseValue(responseValue);
        if (valetDriverInfoResponse != null) {
            request.setDriverIdx(valetDriverInfoResponse.getDriverInfo().getDriverIdx());
        }

        ToDriverTask task = new ToDriverTask(this, request, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ToDriverResponse toDriverResponse = (ToDriverResponse) msg.obj;
                switch (msg.what) {
                    case 1:

                        String message = toDriverResponse != null ? toDriverResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;

                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                }
            }
        });

        task.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_response_todriver));
    }

    /**
     * UI writes go through runOnUiThread. The App center id is replaced only by a non-empty value,
     * while the driver id is copied every time.
     */
    private void updateDriverInfo() {
        if (this.valetDriverInfoResponse != null) {
            myLog.d(TAG, "*** updateDriverInfo: " + this.valetDriverInfoResponse.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView centerName = findViewById(R.id.main_top_center_name);
                    TextView driverName = findViewById(R.id.main_top_driver_name);
                    centerName.setText(valetDriverInfoResponse.getDriverInfo().getValetCenter().getCenterName());
                    driverName.setText(valetDriverInfoResponse.getDriverInfo().getDriverNameDecode());
                    findViewById(R.id.main_top_info_box).setVisibility(View.VISIBLE);
                }
            });
            if (!TextUtils.isEmpty(this.valetDriverInfoResponse.getDriverInfo().getValetCenter().getCenterIdx())) {
                App.setCenterIdx(this.valetDriverInfoResponse.getDriverInfo().getValetCenter().getCenterIdx());
            }
            App.setDriverIdx(this.valetDriverInfoResponse.getDriverInfo().getDriverIdx());
        }
    }

    /**
     * Fetches a single order row and passes the reply into the CallMethod with setCallMethod
     * before calling it; an exception from the callback is printed and swallowed. what 1 shows the
     * response message or a fixed text, what 2 a connection message.
     */
    private void getCallRow(final String responseId, final CallMethod callMethod) {
        CallRowRequest callRowRequest = new CallRowRequest(this);
        callRowRequest.setResponseId(responseId);
        CallRowTask callRowTask = new CallRowTask(this, callRowRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallRowResponse callRowResponse = (CallRowResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        try {
                            callMethod.setCallMethod(callRowResponse);
                            callMethod.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:

                        String errorMessage = (callRowResponse != null && !TextUtils.isEmpty(callRowResponse.getMessage())) ? callRowResponse.getMessage() : "Response error!";
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;

                }
            }
        });

        callRowTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_row));
    }

    /**
     * Asks the server for an intro ad when the keep_ad time, in epoch seconds, is more than 7 *
     * 3600 = 25200 seconds old. With no stored time lastTime is 0, so the request is made; a
     * stored value that is not a number makes parseLong throw.
     */
    private void checkAd() {
        long nowSeconds = System.currentTimeMillis() / 1000L;

        long lastTime = 0;
        String sLastTime = Common.getSharedPreferencesString("keep_ad", this);
        if (!TextUtils.isEmpty(sLastTime)) {
            lastTime = Long.parseLong(sLastTime);
        }

        // Example: a stored 1000 and a clock of 26300 differ by 25300, which is over 25200, so the
        // ad is checked; a clock of 26000 differs by 25000 and is not.
        if ((nowSeconds - lastTime) > (7 * 3600)) {
            CheckIntroAdTask task = new CheckIntroAdTask(CallListActivity.this, false, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0:
                            AddDataResponse addDataResponse = (AddDataResponse) msg.obj;
                            // The ad screen opens only when the reply carries an ad id; it is
                            // started from the application context, which needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            if (!TextUtils.isEmpty(addDataResponse.getAdId())) {
                                Intent intent = new Intent(CallListActivity.this, IntroAD.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("adurl", addDataResponse.getAdImageUrl());
                                intent.putExtra("url", addDataResponse.getAdUrl());
                                getApplicationContext().startActivity(intent);
                            }
                            break;
                    }
                }
            });

            task.execute(UrlManager.getServerUrl(this), UrlManager.getIntroAdPath(this));
        }
    }

    /**
     * Stores the response whose lastSeq serves as the next paging cursor; the method is
     * synchronized on the activity.
     */
    private synchronized void setListResponse(CallListResponse response) {
        this.callListResponse = response;
    }

    /**
     * Rebuilds the list from one response: replaces the rows, creates a new adapter, and installs
     * the refresh and row button listeners. updateData uses it while no adapter exists, and
     * sendRequest uses it for every successful reply.
     */
    private void loadFromBoard(CallListResponse response) {
        if (response != null && !TextUtils.isEmpty(response.getCenterIdx())) {
            App.setCenterIdx(response
                    .getCenterIdx());
        }

        setListResponse(response);

        float pixelH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.f, getResources().getDisplayMetrics());
        float pixelV = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.f, getResources().getDisplayMetrics());

        if (callListArrayList == null) {
            callListArrayList = new ArrayList<CallListData>();
        }
        // The rows are cleared and refilled in place, so the list object stays the one the new
        // adapter receives.
        this.callListArrayList.clear();
        this.callListArrayList.addAll(updateCallList(response));

        // The empty-result panel shows only for the parking and delivery tabs; a non-empty list
        // hides it for any tab.
        if (this.callListArrayList != null && this.callListArrayList.size() == 0) {
            if (this.callListOrderType == "parking" || this.callListOrderType == "delivery") {
                findViewById(R.id.main_result).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.main_result).setVisibility(View.GONE);
        }

        TextView main_top_info_text = findViewById(R.id.main_top_title);
        // The title reads as the list title with the response's driver type in parentheses.
        main_top_info_text.setText(String.format("%s(%s)", getResources().getString(R.string.main_list_title2), response.getDriverType()));

        myLog.d(TAG, "*** callListArrayList size: " + callListArrayList.size());

        ListView list = findViewById(R.id.main_list_list);
        listAdapter = new CallListAdapter(this, R.layout.list_main_row, callListArrayList);
        list.setAdapter(listAdapter);

        // Single choice mode with a transparent divider of height 0 leaves row spacing to the row
        // layout.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The Resources.getDrawable overload with a theme argument exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            list.setDivider(getResources().getDrawable(R.drawable.trans_space, null));
        } else {
            list.setDivider(getResources().getDrawable(R.drawable.trans_space));
        }
        list.setDividerHeight(0);

        listAdapter.notifyDataSetChanged();

        // The refresh gesture clears the rows and cursor first, so updateData's reply appends the
        // first page to an empty list.
        pullToRefresh = findViewById(R.id.main_list_swipe_box);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (callListArrayList != null) {
                    callListArrayList.clear();
                }
                callListResponse = null;
                updateData(false);
            }
        });

        // Row buttons map by view id to the order step, confirm, call, location map and car status
        // actions.
        listAdapter.setButtonClickListener(new ButtonClickInterface() {
            @Override
            public void onClickButton(Object data, int res) {
                CallListData callListData = (CallListData) data;
                switch (res) {
                    case R.id.valetlist_row_action_btn:
                        actionValetStep(callListData);
                        break;

                    case R.id.valetlist_row_memo_btn:
                        sendOrderConfirm(callListData);
                        break;

                    case R.id.valetlist_row_phone_btn:
                        phoneCallAction(callListData.getPhoneNumber());
                        break;

                    case R.id.valetlist_row_location_btn:
                        // Passes the valet center coordinates of the fetched row as the map's
                        // center point, unlike a row tap, which passes the driver's position.
                        fetchRowData(String.valueOf(callListData.getResponseId()), new CallMethod() {
                            @Override
                            public CallRowResponse call() {
                                openCustomerLocation(callRowResponse.getCallListInfo(), new TMapPoint(callRowResponse.getCenterLat(), callRowResponse.getCenterLon()));
                                return null;
                            }
                        });
                        break;

                    // Either the car icon or the car number opens the car status screen.
                    case R.id.valetlist_row_car_icon:
                    case R.id.valetlist_row_car_number:
                        showCarStatus(callListData);
                        break;
                }
            }

            // onAction runs the same action as a click and then redraws the list.
            @Override
            public void onAction(Object data, int res) {
                onClickButton(data, res);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemClick(int position) {
                CallListData callListData = listAdapter.getItem(position);
                myLog.d(TAG, "*** onItemClick: " + position + ": " + callListData.toString());
                setResultParent(callListData);
            }

            // Only a long press on the remain text acts, and only grade 0 gets the delete prompt.
            @Override
            public boolean onLongClickButton(Object data, int res) {
                CallListData callListData = (CallListData) data;
                switch (res) {
                    case R.id.valetlist_row_remain:
                        openDeleteValet(callListData);
                        return true;
                }

                return false;
            }

            // Reaching the last row asks for the next page with the stored cursor.
            @Override
            public void onLastRow() {
                updateData(false);
            }
        });

        if (calllist_gps_icon != null) {
            calllist_gps_icon.setImageResource(R.drawable.switch_on);
        }

        // With a location already known, updatePositionInfo runs; its first call in this activity
        // requests one more page.
        if (currentLocation != null) {
            updatePositionInfo(new TMapPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    /**
     * Only grade 0 can delete; button 0 confirms.
     */
    private void openDeleteValet(final CallListData callListData) {
        int driverGrade = Constant.getDriverGrade(this);

        if (driverGrade == 0) {
            Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.main_list_delete_valet_row), getResources().getString(R.string.btn_delete), getResources().getString(R.string.btn_cancel), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 0) {
                        procDeleteValet(callListData);
                    }
                }
            });
        }
    }

    /**
     * Sends order type delete through the cancel endpoint with a fixed message; success presses
     * reload.
     */
    private void procDeleteValet(final CallListData callListData) {
        CancelOrderRequest cancelOrderRequest = new CancelOrderRequest(this);
        cancelOrderRequest.setOrderType("delete");
        cancelOrderRequest.setResponseId(String.valueOf(callListData.getResponseId()));
        cancelOrderRequest.setDriverIdx(callListData.getDriverIdx());
        cancelOrderRequest.setCenterIdx(callListData.getCenterIdx());
        cancelOrderRequest.setCancelMessage("MANAGER DELETE!");

        sendProceComplete(cancelOrderRequest);
    }

    /**
     * Sends order type 5 through the to-driver order endpoint, with the confirm text as the
     * success message.
     */
    private void sendOrderConfirm(final CallListData callListData) {
        sendRequestInvateCar(callListData, "5", getResources().getString(R.string.confirm_from_driver));
    }

    /**
     * Fetches the row and opens the car status screen with it, using request code 500.
     */
    private void showCarStatus(final CallListData callListData) {
        getCallRow(String.valueOf(callListData.getResponseId()), new CallMethod() {
            @Override
            public CallRowResponse call() {
                doCompleteMelroTo(callRowResponse);
                return null;
            }
        });
    }

    private void doCompleteMelroTo(CallRowResponse callRowResponse) {
        Intent intent = new Intent(this, CompleteMelroTo.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("callRowResponse", callRowResponse);
        startActivityForResult(intent, 500);
    }

    /**
     * Used by the push branches and row buttons; each callback reads the reply as callRowResponse
     * because setCallMethod stores it before call runs.
     */
    private void fetchRowData(final String responseId, final CallMethod methodParam) {
        CallRowRequest callRowRequest = new CallRowRequest(this);
        callRowRequest.setResponseId(responseId);
        CallRowTask callRowTask = new CallRowTask(this, callRowRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallRowResponse callRowResponse = (CallRowResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        try {
                            methodParam.setCallMethod(callRowResponse);
                            methodParam.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:

                        String errorMessage = (callRowResponse != null && !TextUtils.isEmpty(callRowResponse.getMessage())) ? callRowResponse.getMessage() : "Response error!";
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;

                }
            }
        });

        callRowTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_row));
    }

    private void openCustomerLocation(CallListInfo callListInfo, TMapPoint centerMapPoint) {
        // A latitude or longitude of 0 counts as an unknown location. The driver's current
        // position, once there is a fix, is written into the info before it is passed to the map.
        if (callListInfo.getUserLat() != 0 && callListInfo.getUserLon() != 0) {
            // The map screen is brought forward with clear-top, new-task and single-top flags and
            // receives the info and the center point as extras.
            Intent intent = new Intent(this, MainMapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (currentLocation != null) {
                callListInfo.setMyLat(currentLocation.getLatitude());
                callListInfo.setMyLon(currentLocation.getLongitude());
            }
            intent.putExtra("callListInfo", callListInfo);
            intent.putExtra("centerLat", centerMapPoint.getLatitude());
            intent.putExtra("centerLon", centerMapPoint.getLongitude());
            startActivity(intent);
        } else {
            Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.unknown_location), getResources().getString(R.string.btn_ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            });
        }
    }

    /**
     * Runs the next step for a row by its stat: 31 and 2 confirm delivery, 12 marks it parked, 11
     * does nothing, 3 asks the driver to confirm first, 1 with procState 4 starts parking, 0 opens
     * the chooser; other values do nothing.
     */
    private void actionValetStep(final CallListData callListData) {
        myLog.d(TAG, "*** actionValetStep: " + callListData.toString());

        switch (callListData.getStat()) {
            case 31:
                myLog.d(TAG, "*** callListResponse: " + callListResponse);
                deliveryCar(callListData);
                break;
            case 12: // 차량주차
                myLog.d(TAG, "*** callListResponse: (차량주차): " + callListResponse);
                // Sends the parked step through the cancel endpoint with a fixed message, then
                // clears and reloads the list on success.
                CancelOrderRequest cancelOrderRequest = new CancelOrderRequest(CallListActivity.this);
                cancelOrderRequest.setOrderType("parked");
                cancelOrderRequest.setResponseId(String.valueOf(callListData.getResponseId()));
                cancelOrderRequest.setDriverIdx(callListData.getDriverIdx());
                cancelOrderRequest.setCenterIdx(callListData.getCenterIdx());
                cancelOrderRequest.setCancelMessage("주차완료됨!");

                sendProceComplete(cancelOrderRequest, new CallCancelMethod() {
                    @Override
                    public CancelOrderResponse call() {
                        resetList();
                        updateData(false);
                        return null;
                    }
                });
                break;
            case 11: // 입차완료/주차대기
                myLog.d(TAG, "*** callListResponse: (입차완료/주차대기): " + callListResponse);
                break;
            case 3:
                myLog.d(TAG, "*** callListResponse: " + callListResponse);
                Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.before_on_confirm_click), getResources().getString(R.string.btn_ok), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                    }
                });
                break;
            case 2: // 출차
                myLog.d(TAG, "*** callListResponse: (출차): " + callListResponse);
                deliveryCar(callListData);
                break;
            case 1: // 입차/주차
                myLog.d(TAG, "*** callListResponse: (입차/주차): " + callListResponse);
                // For stat 1 only procState 4 acts; any other procState does nothing.
                if (callListData.getProcState() == 4) {
                    // After a 300 or 910 result recorded this row's id, grade 0 goes to the driver
                    // chooser; any other case sends the start step. getPhotoFromCamera clears the
                    // recorded id, so opening the camera again turns this path off.
                    if (shotPhotoCompleteResponseId == callListData.getResponseId() && Constant.getDriverGrade(this) == 0) {
                        openChooseDriver(callListData, "1");
                    } else {
                        CancelOrderRequest requestCancelOrder = new CancelOrderRequest(this);
                        requestCancelOrder.setOrderType("start");
                        requestCancelOrder.setCenterIdx(callListData.getCenterIdx());
                        requestCancelOrder.setDriverIdx(callListData.getDriverIdx());
                        requestCancelOrder.setResponseId(String.valueOf(callListData.getResponseId()));
                        requestCancelOrder.setCancelMessage("");

                        sendProceComplete(requestCancelOrder, new CallCancelMethod() {
                            @Override
                            public CancelOrderResponse call() {
                                // Checking the order tab first runs its listener, which empties
                                // the form and reloads; showCustomInOrder then refills the form
                                // from this row. If the order tab was already checked, no listener
                                // runs and only the refill happens.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((RadioButton) findViewById(R.id.main_range2)).setChecked(true);
                                        showCustomInOrder(true, callListData);
                                    }
                                });
                                return null;
                            }
                        });

                    }
                }
                break;
            case 0:
                openChooseMessage(callListData);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the chooser with stat 0; its result returns as request 600.
     */
    private void openChooseMessage(CallListData callListData) {
        Intent intent = new Intent(CallListActivity.this, ChooseValetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("callListData", callListData);
        intent.putExtra("stat", "0");
        startActivityForResult(intent, 600);
    }

    /**
     * Opens the chooser with the given stat; callers pass 1 after a photo step and 3 for an
     * out-parking request, and the result returns as request 600.
     */
    private void openChooseDriver(CallListData callListData, String stat) {
        Intent intent = new Intent(CallListActivity.this, ChooseValetActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("callListData", callListData);
        intent.putExtra("stat", stat);
        startActivityForResult(intent, 600);
    }

    /**
     * Asks whether to photograph the arrived car; button 0 opens the camera for the approached
     * step with the given action as request type.
     */
    private void arrivedCar(final CallListData callListData, final int action) {
        String message = String.format("%s %s", callListData.getCarNumberURLDecode(), getResources().getString(R.string.arrived_car_photo_message));
        Common.alertMessage(this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.arrived_car_take_photo), getResources().getString(R.string.btn_cancel), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    getPhotoFromCamera(callListData, "", "approached", action);
                }
            }
        });
    }

    /**
     * Shown after a 300 result; button 0 opens the camera for the parked step with type 100.
     */
    private void standbyeInvateCar(final CallListData callListData) {
        String message = String.format("%s %s", callListData.getCarNumberURLDecode(), getResources().getString(R.string.please_wait_paring));
        Common.alertMessage(this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.btn_parked), getResources().getString(R.string.btn_cancel), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    getPhotoFromCamera(callListData, "", "parked", 100);
                }
            }
        });
    }

    /**
     * Confirming sends order type done with an empty message; success clears and reloads the list.
     */
    private void deliveryCar(final CallListData callListData) {

        Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.delivery_car_msg2), getResources().getString(R.string.btn_ok), getResources().getString(R.string.btn_cancel), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    sendCancelOrder(callListData, "", "done");
                }
            }
        });
    }

    /**
     * Payment-first delivery flow: button 0 asks for the parking cost, while 1 and 3 deny the
     * outbound question with order type 2.
     */
    private void _deliveryCar(final CallListData callListData) {
        String message = String.format("%s\n%s", callListData.getCarNumberURLDecode(), getResources().getString(R.string.delivery_car_msg));
        Common.alertMessage(this, getResources().getString(R.string.app_name), message, getResources().getString(R.string.delivery_parking_pay_btn), getResources().getString(R.string.btn_cancel), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        requestParkingPayment(callListData);
                        break;
                    case 1:
                    case 3:
                        procToDriverResponse(String.valueOf(callListData.getResponseId()), "2", "0");
                        break;
                }
            }
        });
    }

    /**
     * Moves to the tab matching lastStatus when it differs from the status number of the current
     * type: 0 to 4 map to the five tabs in order. Checking a tab runs its listener, which reloads
     * for that tab; values outside 0 to 4 change nothing.
     */
    private void autoChangeTabFromList() {
        if (this.callListArrayList != null && this.listAdapter != null && this.lastStatus != CallListRequest.getStatusInt(this.callListOrderType)) {
            switch (this.lastStatus) {
                case 0:
                    ((RadioButton) findViewById(R.id.main_range1)).setChecked(true);
                    break;
                case 1:
                    ((RadioButton) findViewById(R.id.main_range2)).setChecked(true);
                    break;
                case 2:
                    ((RadioButton) findViewById(R.id.main_range3)).setChecked(true);
                    break;
                case 3:
                    ((RadioButton) findViewById(R.id.main_range4)).setChecked(true);
                    break;
                case 4:
                    ((RadioButton) findViewById(R.id.main_range5)).setChecked(true);
                    break;
            }
        }
    }

    /**
     * The typed value is parsed as an int cost and stored on the row whichever button was pressed;
     * 15000 becomes 15000, and non-numeric text makes parseInt throw. Only button 0 then sends the
     * ready step, whose success opens the navigation menu.
     */
    private void requestParkingPayment(final CallListData callListData) {
        Common.alertInputMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.delivery_complete_msg), getResources().getString(R.string.delivery_complete_btn), getResources().getString(R.string.btn_cancel), true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String value = (String) msg.obj;
                if (callListData != null && !TextUtils.isEmpty(value)) {
                    int parkingCost = Integer.parseInt(value);
                    callListData.setParkingCost(parkingCost);
                }

                switch (msg.what) {
                    case 0:
                        sendCancelOrder(callListData, "", "ready");
                        break;
                }
            }
        });
    }

    /**
     * Shows the same cost input as requestParkingPayment but only logs the result.
     */
    private void requestParkingPaymentTest() {
        Common.alertInputMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.delivery_complete_msg), getResources().getString(R.string.delivery_complete_btn), getResources().getString(R.string.btn_cancel), true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String value = (String) msg.obj;

                switch (msg.what) {
                    case 0:
                        myLog.d(TAG, "*** requestParkingPaymentTest value: " + value);
                        break;
                    default:
                        myLog.d(TAG, "*** requestParkingPaymentTest case - " + msg.what);
                        break;

                }
            }
        });
    }

    /**
     * Only shows the payment message, or a default text when the push has none.
     */
    private void completeParkingPayment(final String responseId, final TMapPoint customerPoint, String message) {
        String paymentMessage = TextUtils.isEmpty(message) ? getResources().getString(R.string.complete_parking_payment) : message;
        Common.alertMessage(this, getResources().getString(R.string.app_name), paymentMessage, getResources().getString(R.string.btn_ok), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        });
    }

    private void showNaviMenu(final CallListData callListData) {
        // The order point is the customer position; the lookup on it fills the address given to
        // the navigation screen.
        TMapPoint orderPoint = new TMapPoint(callListData.getCustomerLat(), callListData.getCustomerLon());

        // The lookup runs in the background; the menu opens when the address (empty when
        // the lookup fails) arrives.
        new GetAddressTask() {
            @Override
            protected void onPostExecute(String orderAddress) {
                ValetData valetData = new ValetData();
                valetData.setValetAddr(orderAddress);
                valetData.setValetLat(orderPoint.getLatitude());
                valetData.setValetLon(orderPoint.getLongitude());

                Gson gson = new Gson();
                String callListDataJson = gson.toJson(callListData);
                // Saving the row first lets onResume continue with the already photo step however
                // this screen is returned to.
                Common.saveSharedPreferencesString("before_stat", callListDataJson, CallListActivity.this);

                Intent intent = new Intent(CallListActivity.this, SelectNaviActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("callListData", callListData);

                // The driver's position is added only when known.
                if (currentLocation != null) {
                    intent.putExtra("my_lat", currentLocation.getLatitude());
                    intent.putExtra("my_lon", currentLocation.getLongitude());
                }

                intent.putExtra("valetData", valetData);
                startActivityForResult(intent, 700);
            }
        }.execute(orderPoint);
    }

    /**
     * Drops rows and cursor and redraws; the next updateData then starts from the first page.
     */
    private void resetList() {
        if (this.callListArrayList != null) {
            this.callListArrayList.clear();
        }
        this.callListResponse = null;
        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the customer map for a tapped row by finding the matching info in the response last
     * stored by setListResponse. When nothing matches, an alert is shown whose dismissal requests
     * the list again.
     */
    private void setResultParent(CallListData callListData) {
        boolean found = false;
        if (callListResponse != null && callListData != null && callListResponse.getCallListInfoList() != null) {
            for (CallListInfo callListInfo : callListResponse.getCallListInfoList()) {
                if (callListInfo.getResponseId().equals(callListData.getResponseId())) {
                    // The row's distance is stored as whole meters; the cast drops the fraction,
                    // so 152.8 becomes 152.
                    callListInfo.setCurrentToStartMeter((int) callListData.getDistance());
                    openCustomerLocation(callListInfo, currentLocation != null ? new TMapPoint(currentLocation.getLatitude(), currentLocation.getLongitude()) : new TMapPoint(0, 0));
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            Common.alertMessage(this, getResources().getString(R.string.call_list_not_found_responseid), getResources().getString(R.string.btn_ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    sendRequest(currentLocation);
                }
            });
        }
    }

    /**
     * Requests a page like updateData but passes every successful reply to loadFromBoard, which
     * replaces the rows and the adapter.
     */
    private void sendRequest(Location location) {
        CallListRequest callListRequest = new CallListRequest(this);
        callListRequest.setOrderType(this.callListOrderType);

        // The cursor is sent only when the stored response has a positive lastSeq.
        if (this.callListResponse != null && this.callListResponse.getLastSeqLong() > 0) {
            callListRequest.setLastSeq(this.callListResponse.getLastSeq());
        }

        CallListTask task = new CallListTask(CallListActivity.this, callListRequest, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallListResponse callListResponse = (CallListResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        if (callListResponse != null && !TextUtils.isEmpty(callListResponse.getMessage())) {
                            Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), callListResponse.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                        }
                        loadFromBoard(callListResponse);
                        break;
                    case 1:
                        String errorMessage = callListResponse != null ? callListResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                }
            }
        });

        task.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_list));
    }

    /**
     * Turns one response into rows, each with distance from currentLocation and the response's
     * center and driver ids and lastSeq. It also sets lastStatus from the row with the greatest
     * request time; ties keep the first, and rows with time 0 never set it. Example: times 100,
     * 300 and 300 take the stat of the second row.
     */
    public ArrayList<CallListData> updateCallList(CallListResponse callListResponse) {
        ArrayList<CallListData> arrayList = new ArrayList<>();

        myLog.d(TAG, "*** updateCallList: response: " + callListResponse.toString());

        if (callListResponse != null && callListResponse.getCallListInfoList() != null) {
            ArrayList<CallListInfo> callListInfoArrayList = callListResponse.getCallListInfoList();

            long latestRequestTime = 0;
            for (CallListInfo callListInfo : callListInfoArrayList) {
                CallListData callListData = new CallListData(this);
                callListData.setFromCallListInfo(callListInfo, currentLocation, callListResponse.getCenterIdx(), callListResponse.getDriverIdx());
                callListData.setLastSeq(callListResponse.getLastSeq());
                myLog.d(TAG, "*** row: response_id:" + callListInfo.getResponseId() + ", addr:" + callListInfo.getUserAddr() + ", distance to start:" + callListData.getDistance());
                arrayList.add(callListData);

                if (callListData.getRequestTime() > latestRequestTime) {
                    latestRequestTime = callListData.getRequestTime();
                    lastStatus = callListData.getStat();
                }
            }
            myLog.d(TAG, "*** lastStatus: " + lastStatus);
        }

        return arrayList;
    }

    /**
     * Opens the dialer with dashes removed, so 12-34 dials 1234, but only when CALL_PHONE is
     * granted; otherwise it offers the app settings. An empty number does nothing.
     */
    private void phoneCallAction(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber.replaceAll("-", "")));
            try {
                startActivity(intent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            Common.alertMessage(this, getResources().getString(R.string.app_name), getResources().getString(R.string.permission_phone_grant_message), getResources().getString(R.string.btn_setting), getResources().getString(R.string.btn_cancel), new Handler(msg -> {

                if (msg.what == 0) {
                    // open the app settings so the permission can be granted
                    Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingIntent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(settingIntent);
                }

                return true;
            }));
        }
    }

    /**
     * Each pause removes the stored AutoOrientation value.
     */
    @Override
    public void onPause() {
        super.onPause();
        restoreRotateMode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.callListArrayList = null;
        this.listAdapter = null;

        // The receiver and report service are stopped only when handleDriverLocationReport(true)
        // registered them, which a non-null manager shows.
        if (mLocalBroadcastManager != null) {
            handleDriverLocationReport(false);
        }

        // The location updates initPosition started end with the screen.
        if (gps != null) {
            gps.CloseGps();
        }
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
    }

    /**
     * Passes the position when known; request 820 returns action 100 to finish or 99 to move the
     * task to the back.
     */
    private void openMenuAction() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (currentLocation != null) {
            intent.putExtra("lat", currentLocation.getLatitude());
            intent.putExtra("lon", currentLocation.getLongitude());
        }
        startActivityForResult(intent, 820);
    }

    /**
     * Returns as request 98, which presses reload.
     */
    private void openGpsSetup() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 98);
    }

    /**
     * Routes each finished sub-screen by request code. resultCode is checked only for 600, 700,
     * 810, 100, 200, 110, 300 and 910; 98 acts on any return, and PICK_FROM_BASE_CAMERA shows a
     * toast when no bitmap came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        myLog.d(TAG, "*** onActivityResult requestCode (" + requestCode + "), resultCode (" + resultCode + ")");
        switch (requestCode) {
            case 98:
                findViewById(R.id.main_reload_btn).performClick();
                break;
            // The chooser returns an action: 1 cancels the order with the value extra as cancel
            // message, while 2 and 3 send order types 1 and 3 to the driver id in value, which
            // also replaces the row's driver id.
            case 600: { // driver choose
                if (data != null && resultCode == RESULT_OK) {
                    int orderActionType = data.getIntExtra("action", 0);
                    String driverIdx = data.getStringExtra("value");
                    final CallListData callListData = (CallListData) data.getSerializableExtra("callListData");

                    myLog.d(TAG, "*** RESULT_CHOOSE_VALET action(" + orderActionType + ")");

                    switch (orderActionType) {
                        case 1:
                            if (callListData != null) {
                                sendCancelOrder(callListData, driverIdx, "cancel");
                            }
                            break;
                        case 2:
                            if (callListData != null && !TextUtils.isEmpty(driverIdx)) {
                                callListData.setDriverIdx(driverIdx);
                                sendRequestInvateCar(callListData, "1", getResources().getString(R.string.todriver_request_complete));
                            }
                            break;
                        case 3:
                            if (callListData != null && !TextUtils.isEmpty(driverIdx)) {
                                callListData.setDriverIdx(driverIdx);
                                sendRequestInvateCar(callListData, "3", getResources().getString(R.string.todriver_request_complete));
                            }
                            break;
                    }
                }
            }
            break;
            // Menu results are read without checking resultCode.
            case 820: {
                if (data != null) {
                    int menuResult = data.getIntExtra("action", 0);
                    switch (menuResult) {
                        case 100:
                            finish();
                            break;
                        case 99:
                            moveTaskToBack(true);
                            App.setActivity(this);
                            break;
                    }
                }
            }
            break;
            // The finish screen's answer is read without checking resultCode; isYes values other
            // than 1 and 2 do nothing.
            case 830: {
                if (data != null) {
                    int isYes = data.getIntExtra("isYes", 0);
                    switch (isYes) {
                        case 1:
                            moveTaskToBack(true);
                            App.setActivity(this);
                            break;
                        case 2:
                            finish();
                            break;
                    }
                }
            }
            break;

            // The navigation screen returns the row, which goes to the already photo step with
            // type 200.
            case 700:
                if (data != null && resultCode == RESULT_OK) {
                    CallListData callListDataResult = (CallListData) data.getSerializableExtra("callListData");
                    getPhotoFromCamera(callListDataResult, "", "already", 200);
                }
                break;

            // Yes (isYes 1) sends the start step and then opens the parked photo camera; any other
            // answer denies the parking question with order type 1.
            case 810: { // popupActivity result
                if (data != null && resultCode == RESULT_OK) {
                    final CallListData callListData = (CallListData) data.getSerializableExtra("callListData");
                    String isYes = data.getStringExtra("isYes");

                    if ("1".equals(isYes)) {
                        CancelOrderRequest requestCancelOrder = new CancelOrderRequest(this);
                        requestCancelOrder.setOrderType("start");
                        requestCancelOrder.setResponseId(String.valueOf(callListData.getResponseId()));
                        requestCancelOrder.setDriverIdx(callListData.getDriverIdx());
                        requestCancelOrder.setCenterIdx(callListData.getCenterIdx());
                        requestCancelOrder.setCancelMessage("출발하기 버튼 클릭!");

                        sendProceComplete(requestCancelOrder, new CallCancelMethod() {
                            @Override
                            public CancelOrderResponse call() {
                                getPhotoFromCamera(callListData, "", "parked", 100);
                                return null;
                            }
                        });
                    } else {
                        procToDriverResponse(String.valueOf(callListData.getResponseId()), "1", "0");
                    }
                }
            }
            break;


            // Processes the file at CameraUtil's capture URI, cropped by the returned boxinfo; no
            // preview view is passed, so the photo is only saved and uploaded.
            case CameraUtil.PICK_FROM_CAMERA: {
                if (data != null) {
                    String boxInfo = data.getStringExtra("boxinfo");
                    cameraModule.processImage(cameraModule.getmImageCaptureUri().getPath(), boxInfo, (ImageView) null);
                }
            }
            break;

            // The bitmap comes from the data extra; processImage shows a toast when it is missing.
            case CameraUtil.PICK_FROM_BASE_CAMERA: {

                Bitmap extracted = null;

                if (data != null && data.getExtras() != null) {
                    extracted = (Bitmap) data.getExtras().get("data");
                }

                cameraModule.processImage(extracted, null);
            }
            break;
            case CAMERA_MODULE_RESULT: {
                int result = 0;
                int action = 0;
                String boxinfo = "";

                // When data is null action stays 0, so the data reads under case 2 only run with
                // data present.
                if (data != null) {
                    result = data.getIntExtra("result", 0);
                    action = data.getIntExtra("action", 0);
                    boxinfo = data.getStringExtra("boxinfo");
                }

                myLog.d(TAG, "*** onActivityResult-CAMERA_MODULE_RESULT: requestCode(" + requestCode + "), resultCode(" + resultCode + ") action(" + action + ")");

                switch (action) {
                    case 2:

                        findViewById(R.id.add_shot_btn_box).setVisibility(View.GONE);
                        findViewById(R.id.add_shot_text).setVisibility(View.VISIBLE);
                        cameraModule.handleProgress(findViewById(R.id.add_valet_photo1), View.VISIBLE);

                        // max is the number of photos taken; it seeds reqSendPhoto, which
                        // sendAddValetPhotoOnce counts down to decide when to enable registration.
                        final int max = data.getExtras().getInt("max");
                        cameraModule.setReqSendPhoto(max);
                        // Reads photo1 to photo10 and stops at the first missing key; each label
                        // reads i/MAX_SHOT, so the fourth photo shows 4/ followed by MAX_SHOT.
                        for (int i = 1; i < 11; i++) {
                            String filePathKey = String.format("photo%d", i);
                            String filePath = data.getExtras().getString(filePathKey);
                            String countString = String.format("%d/%d", i, CameraKitActivity.MAX_SHOT);
                            if (!TextUtils.isEmpty(filePath)) {
                                cameraModule.processImage(filePath, boxinfo, countString);
                            } else {
                                break;
                            }
                        }
                        break;
                    // 3 and 4 hand off to CameraUtil's other camera paths.
                    case 3:
                        cameraModule.doTakePhotoAction();
                        break;
                    case 4:
                        cameraModule.doTakeBaseCamera();
                        break;
                }
            }
            break;
            // 100 and 200 send the order request returned by the camera screen.
            case 100: {
                if (data != null && resultCode == RESULT_OK) {
                    CancelOrderRequest cancelOrderRequest = (CancelOrderRequest) data.getSerializableExtra("order_request");

                    sendProceComplete(cancelOrderRequest);
                }
            }
            break;
            case 200: {
                if (data != null && resultCode == RESULT_OK) {
                    CancelOrderRequest cancelOrderRequest = (CancelOrderRequest) data.getSerializableExtra("order_request");

                    sendProceComplete(cancelOrderRequest);
                }

                // 200 presses reload even when the camera screen was cancelled.
                findViewById(R.id.main_reload_btn).performClick();
            }
            break;
            // The count label uses a fixed total of 10; the register button is enabled and its
            // listener rebuilt with the returned request and count.
            case 110: {
                if (data != null && resultCode == RESULT_OK) {
                    customInComingPhotoCount = data.getIntExtra("photos", 0);
                    myCancelOrderRequest = (CancelOrderRequest) data.getSerializableExtra("order_request");
                    ((TextView) findViewById(R.id.add_valet_count)).setText(String.format("%d/%d", customInComingPhotoCount, 10));
                    findViewById(R.id.add_shot_text).setVisibility(View.VISIBLE);

                    myLog.d(TAG, "*** onActivityResult myCancelOrderRequest: " + myCancelOrderRequest.toString());
                    findViewById(R.id.add_valet_reg_btn).setEnabled(true);
                    valetRegistReady(myCancelOrderRequest, customInComingPhotoCount);
                }
            }
            break;

            // 300 and 910 record the row's id so a later stat 1 step for that row goes to the
            // driver chooser; 300 first asks to confirm parking, 910 opens the chooser at once.
            case 300: {
                if (data != null && resultCode == RESULT_OK) {
                    CallListData callListData = (CallListData) data.getSerializableExtra("calllistdata");
                    shotPhotoCompleteResponseId = callListData.getResponseId();

                    standbyeInvateCar(callListData);
                }
            }
            break;

            case 910: {
                if (data != null && resultCode == RESULT_OK) {
                    CallListData callListData = (CallListData) data.getSerializableExtra("calllistdata");
                    shotPhotoCompleteResponseId = callListData.getResponseId();

                    openChooseDriver(callListData, "1");
                }
            }
            break;
        }
    }

    /**
     * Sends a step request through the cancel endpoint. Success shows the server message when
     * there is one and presses reload, which acts only with a location; what 1 shows the response
     * message or a JSON error text, and what 2 a connection message.
     */
    private void sendProceComplete(CancelOrderRequest cancelOrderRequest) {
        myLog.d(TAG, "*** cancelOrderRequest: " + cancelOrderRequest.toString());
        CallCancelTask cancelTask = new CallCancelTask(CallListActivity.this, cancelOrderRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CancelOrderResponse cancelResponse = (CancelOrderResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        if (cancelResponse != null && !TextUtils.isEmpty(cancelResponse.getMessage())) {
                            Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), cancelResponse.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                        }

                        findViewById(R.id.main_reload_btn).performClick();
                        break;
                    case 1:

                        String errorMessage = cancelResponse != null ? cancelResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;

                }
            }
        });

        cancelTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_cancel));

    }

    /**
     * Same request as the one-argument form, but success runs cancelMethod with the reply instead
     * of pressing reload; a null cancelMethod does nothing after the message.
     */
    private void sendProceComplete(CancelOrderRequest cancelOrderRequest, final CallCancelMethod cancelMethod) {
        myLog.d(TAG, "*** cancelOrderRequest: " + cancelOrderRequest.toString());
        CallCancelTask cancelTask = new CallCancelTask(CallListActivity.this, cancelOrderRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CancelOrderResponse cancelResponse = (CancelOrderResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        if (cancelResponse != null && !TextUtils.isEmpty(cancelResponse.getMessage())) {
                            Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), cancelResponse.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                        }

                        if (cancelMethod != null) {
                            try {
                                cancelMethod.setCallMethod(cancelResponse);
                                cancelMethod.call();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 1:

                        String errorMessage = cancelResponse != null ? cancelResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {

                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                }


            }
        });

        cancelTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_cancel));

    }

    /**
     * Set by 300 and 910 results, put back to 0 by each getPhotoFromCamera, and compared with a
     * row's id in actionValetStep.
     */
    private int shotPhotoCompleteResponseId = 0;

    /**
     * Sends an order-to-driver request for the row with the given type; callers use 1, 3 and 5. A
     * null row sends only the type.
     */
    private void sendRequestInvateCar(CallListData callListData, String orderType, final String successMessage) {
        OrderToDriverRequest orderToDriverRequest = new OrderToDriverRequest(CallListActivity.this);
        if (callListData != null) {
            orderToDriverRequest.setCenterIdx(callListData.getCenterIdx());
            orderToDriverRequest.setDriverIdx(callListData.getDriverIdx());
            orderToDriverRequest.setResponseId(String.valueOf(callListData.getResponseId()));
        }
        orderToDriverRequest.setOrderType(orderType);

        OrderToDriverTask orderToDriverTask = new OrderToDriverTask(CallListActivity.this, orderToDriverRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                OrderToDriverResponse orderToDriverResponse = (OrderToDriverResponse) msg.obj;
                switch (msg.what) {
                    case 0:

                        String alertMessage = "";
                        // A message of success, in any letter case, counts as no message, so the
                        // caller's text is shown instead.
                        if (orderToDriverResponse != null && !TextUtils.isEmpty(orderToDriverResponse.getMessage()) && !"success".equalsIgnoreCase(orderToDriverResponse.getMessage())) {
                            alertMessage = orderToDriverResponse.getMessage();
                        } else {
                            alertMessage = successMessage;
                        }

                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), alertMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 1:

                        String errorMessage = orderToDriverResponse != null ? orderToDriverResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;

                }
            }
        });

        orderToDriverTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_todrive));
    }

    /**
     * Sends a step request for the row together with its parking cost. On success, the ready type
     * also opens the navigation menu, and every type then clears and reloads the list.
     */
    private void sendCancelOrder(final CallListData callListData, String message, final String orderType) {

        CancelOrderRequest cancelOrderRequest = new CancelOrderRequest(CallListActivity.this);
        cancelOrderRequest.setCancelMessage(message);
        cancelOrderRequest.setOrderType(orderType);

        if (callListData != null) {
            cancelOrderRequest.setResponseId(String.valueOf(callListData.getResponseId()));
            cancelOrderRequest.setCenterIdx(callListData.getCenterIdx());
            cancelOrderRequest.setDriverIdx(callListData.getDriverIdx());
            // The parking cost is whatever requestParkingPayment stored on the row, or the row's
            // current value for other callers.
            cancelOrderRequest.setParkingCost(callListData.getParkingCost());
        }
        myLog.d(TAG, "*** cancelOrderRequest: " + cancelOrderRequest.toString());
        CallCancelTask cancelTask = new CallCancelTask(CallListActivity.this, cancelOrderRequest, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CancelOrderResponse cancelResponse = (CancelOrderResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        if (cancelResponse != null && !TextUtils.isEmpty(cancelResponse.getMessage())) {
                            Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), cancelResponse.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                        }

                        if ("ready".equalsIgnoreCase(orderType)) {

                            showNaviMenu(callListData);
                        }

                        // runOnUiThread keeps the list changes on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetList();
                                updateData(false);
                            }
                        });

                        break;
                    case 1:

                        String errorMessage = cancelResponse != null ? cancelResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;

                }


            }
        });

        cancelTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_cancel));

    }

    /**
     * Opens the add valet popup with request code 800.
     */
    private void openAddValet() {
        Intent intent = new Intent(this, AddValetPopup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 800);
    }

    /**
     * Reload acts only after a location is known; the GPS icon opens the location settings only
     * while GPS is off.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.main_reload_btn:
                if (currentLocation != null) {
                    resetList();
                    updateData(false);
                }
                break;
            case R.id.main_menu_btn:
                openMenuAction();
                break;
            case R.id.main_add_valet:
                openAddValet();
                break;
            case R.id.main_map_gps_icon:
                if (!Common.checkGpsOn(this)) {
                    openGpsSetup();
                }
                break;
        }
    }

    /**
     * Builds the order request for the camera. cameraModule is created in onCreate and not cleared
     * in this class, so the CameraKit path is taken and the cancel message becomes "car/phone". On
     * the intent path, every type opens CameraQuickActivity, and type is also the request code.
     */
    private void getPhotoFromCamera(CallListData callListData, String message, String orderType, int type) {
        // A new request is built on every call and replaces myCancelOrderRequest.
        myCancelOrderRequest = new CancelOrderRequest(this);
        myCancelOrderRequest.setCancelMessage(message);
        myCancelOrderRequest.setOrderType(orderType);

        if (callListData != null) {
            myCancelOrderRequest.setResponseId(String.valueOf(callListData.getResponseId()));
            myCancelOrderRequest.setCenterIdx(callListData.getCenterIdx());
            if (Constant.getDriverGrade(this) == 1) {
                myCancelOrderRequest.setDriverIdx(callListData.getDriverIdx());
            } else {
                myCancelOrderRequest.setDriverIdx(callListData.getDriverIdx());
            }
        }

        // Opening any camera step turns off the chooser path in actionValetStep.
        shotPhotoCompleteResponseId = 0;
        myLog.d(TAG, "*** cancelOrderRequest: " + myCancelOrderRequest.toString());

        if (cameraModule != null) {
            String carInfo = String.format("%s/%s", callListData.getCarNumber(), callListData.getPhoneNumber());
            myCancelOrderRequest.setCancelMessage(carInfo);
            cameraModule.openCameraShot(myCancelOrderRequest);
        } else {
            // Every type uses the quick camera screen; type is also the request code.
            Intent intent = new Intent(this, CameraQuickActivity.class);
            intent.putExtra("order_request", myCancelOrderRequest);
            intent.putExtra("calllistdata", callListData);
            intent.putExtra("action", type);
            intent.putExtra("lat", currentLocation.getLatitude());
            intent.putExtra("lon", currentLocation.getLongitude());
            startActivityForResult(intent, type);
        }
    }

    /**
     * Created in onCreate before setUI.
     */
    private CameraModule cameraModule;

    /**
     * Keeps the state of one shoot: the order request that uploads use, a count of photos sent and
     * a countdown of photos still expected. The path is openCameraShot, then a
     * CAMERA_MODULE_RESULT that feeds processImage, then setParkingPhoto, then
     * sendAddValetPhotoOnce, whose delayed step calls photoSendResult.
     */
    class CameraModule {

        private Activity activity;
        private CameraUtil cameraUtil;
        /**
         * Photos handed to upload since showCustomInOrder last set it to 0; passed as the count to
         * photoSendResult.
         */
        private int shotPhotoCount = 0;
        /**
         * Photos still expected, seeded from the max extra of a multi-shot result and lowered once
         * per upload; single shots do not seed it.
         */
        private int reqSendPhoto = 0;
        private CancelOrderRequest orderRequest;

        public void setReqSendPhoto(int reqSendPhoto) {
            this.reqSendPhoto = reqSendPhoto;
        }

        public int getReqSendPhoto() {
            return this.reqSendPhoto;
        }

        public CameraModule() {
            this.activity = CallListActivity.this;
            cameraUtil = new CameraUtil(activity);
        }

        /**
         * Goes through checkRotateMode, so while rotation is off the camera opens only after the
         * auto-rotation prompt. The request is stored before the camera starts so later uploads
         * carry its ids and type.
         */
        private void openCameraShot(final CancelOrderRequest orderRequest) {
            checkRotateMode(new CallMethodObject() {
                @Override
                public Object call() {
                    CameraModule.this.orderRequest = orderRequest;
                    // A fresh file name and an empty list of App camera file names start each
                    // shoot.
                    cameraUtil.updateFileName();
                    App.clearCameraFnames();
                    Intent intent = new Intent(activity, CameraKitActivity.class);
                    startActivityForResult(intent, CAMERA_MODULE_RESULT);
                    return null;
                }
            });

        }

        private void doTakePhotoAction() {
            cameraUtil.doTakePhotoAction();
        }

        private void doTakeBaseCamera() {
            cameraUtil.doTakeBaseCamera();
        }

        private Uri getmImageCaptureUri() {
            return cameraUtil.getmImageCaptureUri();
        }

        /**
         * Shows the bitmap in the given view, saves it to the cache directory under the last
         * segment of CameraUtil's product photo URI, registers the file, hides the progress and
         * uploads it.
         */
        private void setParkingPhoto(final Bitmap bitmap, final ImageView imageView) {

            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }

            cameraUtil.updateFileName();

            String saveTempPath = CallListActivity.this.getCacheDir() + File.separator + cameraUtil.getmProductPhotoUri().getLastPathSegment();
            String filePath = cameraUtil.SaveBitmapToFile(bitmap, saveTempPath);
            if (!TextUtils.isEmpty(filePath)) {
                myLog.d(TAG, "**** FILE-KEY: " + String.valueOf(cameraUtil.getPhotos().size()) + ", PATH:" + filePath);
                // Photos are keyed by the count before adding, so they get keys 0, 1, 2 in order;
                // with two photos stored the next key is 2.
                cameraUtil.addPhoto(String.valueOf(cameraUtil.getPhotos().size()), filePath);
            }

            handleProgress(imageView, View.GONE);

            sendAddValetPhotoOnce(bitmap, saveTempPath);
        }

        /**
         * Variant for multi-shot results: the preview goes into the first photo view and the
         * register image, and the label shows countString.
         */
        private void setParkingPhoto(final Bitmap bitmap, final String countString) {

            cameraUtil.updateFileName();

            // save to the cache dir, then send to the server
            String saveTempPath = CallListActivity.this.getCacheDir() + File.separator + cameraUtil.getmProductPhotoUri().getLastPathSegment();
            String filePath = cameraUtil.SaveBitmapToFile(bitmap, saveTempPath);
            if (!TextUtils.isEmpty(filePath)) {
                myLog.d(TAG, "**** FILE-KEY: " + String.valueOf(cameraUtil.getPhotos().size()) + ", PATH:" + filePath);
                cameraUtil.addPhoto(String.valueOf(cameraUtil.getPhotos().size()), filePath);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = findViewById(R.id.add_valet_photo1);
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }

                    TextView textView = findViewById(R.id.add_valet_count);
                    if (textView != null) {
                        textView.setText(countString);
                    }
                }
            });

            handleProgress(findViewById(R.id.add_valet_photo1), View.GONE);
            ((ImageView) findViewById(R.id.add_valet_reg_img)).setImageBitmap(bitmap);

            sendAddValetPhotoOnce(bitmap, saveTempPath);
        }

        /**
         * Rotates a camera bitmap by the display rotation and passes it on; the work is posted to
         * a handler on the calling thread's looper. A null bitmap only shows a toast.
         */
        private void processImage(final Bitmap bitmap, final ImageView imageView) {

            if (bitmap != null) {

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleProgress(imageView, View.VISIBLE);
                        Matrix matrix = new Matrix();
                        matrix.postRotate(cameraUtil.getDisplayRotation());

                        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        setParkingPhoto(resultBitmap, imageView);
                    }
                });
            } else {
                Toast.makeText(activity, "Photo data is empty!", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Loads a photo file, rotates it by its stored rotation and crops it to the box the camera
         * screen drew, then hands it to setParkingPhoto with a preview view.
         */
        private void processImage(final String fname, final String boxinfo, final ImageView imageView) {

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleProgress(imageView, View.VISIBLE);

                    // Rotation is read from the file before decoding and is used again for the
                    // fallback in finally.
                    int orientation = cameraUtil.getImageRotate(fname);

                    File file = new File(fname);

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    BitmapFactory.decodeFile(fname, bitmapOptions);
                    int maxWidth = 600;
                    int maxHeight = 600;
                    bitmapOptions.inSampleSize = cameraUtil.calculateInSampleSize(bitmapOptions, maxWidth, maxHeight);

                    Bitmap bitmap = null;
                    Bitmap orientedBitmap = null;
                    Bitmap resultBitmap = null;

                    try {
                        // getResizedBitmap receives the 600 by 600 limits along with the path.
                        bitmap = cameraUtil.getResizedBitmap(maxWidth, maxHeight, file.getAbsolutePath());
                        // An undecodable file gives no bitmap; finally then shows and sends nothing.
                        if (bitmap == null) return;
                        myLog.d(TAG, "*** bitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(bitmap) / 1024));
                        myLog.d(TAG, "boxinfo==" + boxinfo);
                        int containerWidth = 0;
                        int containerHeight = 0;
                        int boxWidth = 0;
                        int boxHeight = 0;
                        int boxOrientation = 0;
                        float boxLeft = 0;
                        float boxTop = 0;


                        if (!TextUtils.isEmpty(boxinfo)) {
                            // boxinfo holds seven comma-separated values in this order: container
                            // width, container height, box width, box height, orientation, box
                            // left, box top. The first five are parsed as integers and the last
                            // two as floats. Fewer than seven fields leaves everything at 0. A
                            // field that is not a number throws NumberFormatException, which the
                            // catch here does not take, so it leaves run() after the finally block
                            // has run.
                            String[] boxData = boxinfo.split(",");
                            if (boxData != null && boxData.length > 6) {
                                containerWidth = Integer.parseInt(boxData[0]);
                                containerHeight = Integer.parseInt(boxData[1]);

                                boxWidth = Integer.parseInt(boxData[2]);
                                boxHeight = Integer.parseInt(boxData[3]);
                                boxOrientation = Integer.parseInt(boxData[4]);
                                boxLeft = Float.parseFloat(boxData[5]);
                                boxTop = Float.parseFloat(boxData[6]);
                            }
                        }

                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        if (orientedBitmap != null) {
                            // The boxinfo coordinates are scaled to the rotated bitmap by this
                            // ratio. It uses width when the orientation is positive and height
                            // otherwise. Example: containerWidth 1200 on a bitmap 600 pixels wide
                            // gives ratio 2, so boxWidth 300 becomes 150.
                            float ratio = boxOrientation > 0 ? (float) containerWidth / orientedBitmap.getWidth() : (float) containerHeight / orientedBitmap.getHeight();

                            // The left and top offsets use their own width and height ratios
                            // whatever boxOrientation is.
                            float findLeftRatio = (float) containerWidth / orientedBitmap.getWidth();
                            float findTopRatio = (float) containerHeight / orientedBitmap.getHeight();

                            // With no boxinfo both container sizes are 0, so ratio is 0 and is set
                            // to 1.
                            if (ratio <= 0) {
                                ratio = 1;
                            }

                            myLog.d(TAG, "*** bitmap.getWidth():" + orientedBitmap.getWidth() + ", bitmap.getHeight():" + orientedBitmap.getHeight() + ", ratio=" + ratio);

                            cameraUtil.cropCenterBitmap(orientedBitmap, boxWidth / ratio, boxHeight / ratio, boxOrientation / ratio, ratio, boxLeft / findLeftRatio, boxTop / findTopRatio);
                            resultBitmap = orientedBitmap;

                            myLog.d(TAG, "*** resultBitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(resultBitmap) / 1024));
                            myLog.d(TAG, "*** resultBitmap image width x height: " + resultBitmap.getWidth() + " x " + resultBitmap.getHeight());
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                    } finally {
                        // When cropping produced nothing, or the file was not found, the decoded
                        // bitmap is rotated and used as it is, so any decodable photo is still
                        // shown and uploaded.
                        if (resultBitmap == null) {
                            if (bitmap != null) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(orientation);
                                resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                setParkingPhoto(resultBitmap, imageView);
                            }
                        } else {
                            setParkingPhoto(resultBitmap, imageView);
                        }
                    }
                }
            });
        }

        /**
         * Same decode, rotate and crop as the ImageView variant, with the same seven-field
         * boxinfo, but the preview goes through the countString variant of setParkingPhoto and no
         * progress is shown first.
         */
        private void processImage(final String fname, final String boxinfo, final String countString) {

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int orientation = cameraUtil.getImageRotate(fname);

                    File file = new File(fname);

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    BitmapFactory.decodeFile(fname, bitmapOptions);
                    int maxWidth = 600;
                    int maxHeight = 600;
                    bitmapOptions.inSampleSize = cameraUtil.calculateInSampleSize(bitmapOptions, maxWidth, maxHeight);

                    Bitmap bitmap = null;
                    Bitmap orientedBitmap = null;
                    Bitmap resultBitmap = null;

                    try {
                        bitmap = cameraUtil.getResizedBitmap(maxWidth, maxHeight, file.getAbsolutePath());
                        if (bitmap != null) {
                            myLog.d(TAG, "*** bitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(bitmap) / 1024));
                            myLog.d(TAG, "boxinfo==" + boxinfo);

                            int containerWidth = 0;
                            int containerHeight = 0;
                            int boxWidth = 0;
                            int boxHeight = 0;
                            int boxOrientation = 0;
                            float boxLeft = 0;
                            float boxTop = 0;


                            if (!TextUtils.isEmpty(boxinfo)) {
                                String[] boxData = boxinfo.split(",");
                                if (boxData != null && boxData.length > 6) {
                                    containerWidth = Integer.parseInt(boxData[0]);
                                    containerHeight = Integer.parseInt(boxData[1]);

                                    boxWidth = Integer.parseInt(boxData[2]);
                                    boxHeight = Integer.parseInt(boxData[3]);
                                    boxOrientation = Integer.parseInt(boxData[4]);
                                    boxLeft = Float.parseFloat(boxData[5]);
                                    boxTop = Float.parseFloat(boxData[6]);
                                }
                            }

                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            orientedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                            if (orientedBitmap != null) {
                                // The ratio rules match the ImageView variant; here the bitmap
                                // returned by cropCenterBitmap becomes the one that is shown and
                                // uploaded.
                                float ratio = boxOrientation > 0 ? (float) containerWidth / orientedBitmap.getWidth() : (float) containerHeight / orientedBitmap.getHeight();

                                float findLeftRatio = (float) containerWidth / orientedBitmap.getWidth();
                                float findTopRatio = (float) containerHeight / orientedBitmap.getHeight();

                                if (ratio <= 0) {
                                    ratio = 1;
                                }

                                myLog.d(TAG, "*** bitmap.getWidth():" + orientedBitmap.getWidth() + ", bitmap.getHeight():" + orientedBitmap.getHeight() + ", ratio=" + ratio);

                                orientedBitmap = cameraUtil.cropCenterBitmap(orientedBitmap, boxWidth / ratio, boxHeight / ratio, boxOrientation / ratio, ratio, boxLeft / findLeftRatio, boxTop / findTopRatio);
                                resultBitmap = orientedBitmap;

                                myLog.d(TAG, "*** resultBitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(resultBitmap) / 1024));
                                myLog.d(TAG, "*** resultBitmap image width x height: " + resultBitmap.getWidth() + " x " + resultBitmap.getHeight());
                            }
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                    } finally {
                        // As in the ImageView variant, a missing crop falls back to the rotated
                        // decoded bitmap.
                        if (resultBitmap == null) {
                            if (bitmap != null) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(orientation);
                                resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                setParkingPhoto(resultBitmap, countString);
                            }
                        } else {
                            setParkingPhoto(resultBitmap, countString);
                        }
                    }
                }
            });
        }

        /**
         * Only the two photo views have progress indicators; any other id, or a null view, is
         * ignored. The change goes through runOnUiThread.
         */
        private void handleProgress(final View imageView, final int visibility) {
            if (imageView == null) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (imageView.getId()) {
                        case R.id.add_valet_photo1:
                            if (findViewById(R.id.add_valet_photo1_progress) != null) {
                                findViewById(R.id.add_valet_photo1_progress).setVisibility(visibility);
                            }
                            break;
                        case R.id.add_valet_photo2:
                            if (findViewById(R.id.add_valet_photo2_progress) != null) {
                                findViewById(R.id.add_valet_photo2_progress).setVisibility(visibility);
                            }
                            break;
                    }
                }
            });
        }

        /**
         * Uploads one photo with the ids and type of the stored order request and the current
         * position. Without a stored request nothing is sent and the counters do not move; a null
         * bitmap shows an alert instead.
         */
        private void sendAddValetPhotoOnce(final Bitmap bitmap, final String tempPath) {

            ParkingPhotoRequest parkingPhotoRequest = new ParkingPhotoRequest(activity);

            if (orderRequest == null) {
                return;
            }

            parkingPhotoRequest.setCenterIdx(orderRequest.getCenterIdx());
            parkingPhotoRequest.setDriverIdx(orderRequest.getDriverIdx());
            parkingPhotoRequest.setResponseId(orderRequest.getResponseId());
            parkingPhotoRequest.setOrderType(orderRequest.getOrderType());
            if (currentLocation != null) {
                parkingPhotoRequest.setPhotoLat(currentLocation.getLatitude());
                parkingPhotoRequest.setPhotoLon(currentLocation.getLongitude());
            }

            myLog.d(TAG, "*** sendAddValetPhotoOnce(photo data without): " + parkingPhotoRequest.toString());

            if (bitmap != null) {
                parkingPhotoRequest.setPhotoData(bitmap);
            } else {
                myLog.e(TAG, "*** sendAddValetPhotoOnce photo is empty!");
                Common.alertMessage(this.activity, getResources().getString(R.string.app_name), getResources().getString(R.string.add_valet_not_found_photo), getResources().getString(R.string.btn_ok), new Handler(msg -> {
                    return true;
                }));
                return;
            }

            myLog.d(TAG, "*** sendAddValetPhotoOnce photo size : " + (bitmap.getByteCount() / 1024) + "KB");

            // Success needs no action here; what 1 and 2 show the response message or a connection
            // message.
            ParkingPhotoTask parkingPhotoTask = new ParkingPhotoTask(activity, parkingPhotoRequest, true, new Handler(msg -> {
                ParkingPhotoResponse parkingPhotoResponse = (ParkingPhotoResponse) msg.obj;
                switch (msg.what) {
                    case 2:
                        Common.alertMessage(activity, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler(msg2 -> {
                            return true;
                        }));
                        break;

                    case 1:
                        String errorMessage = (parkingPhotoResponse != null && !TextUtils.isEmpty(parkingPhotoResponse.getMessage())) ? parkingPhotoResponse.getMessage() : "Response error!";
                        Common.alertMessage(activity, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler(msg2 -> {
                            return true;
                        }));
                        break;
                }

                return true;
            }));

            parkingPhotoTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_photo));

            // The counters move 200 ms after the upload starts, not when it finishes. Example:
            // with max 3, the first photo leaves 2, the second leaves 1 and calls photoSendResult
            // with count 2, the third leaves 0 and calls it with count 3. With reqSendPhoto at 0,
            // a shot lowers it to -1 and calls it at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reqSendPhoto--;
                    shotPhotoCount++;
                    myLog.e(TAG, "*** sendAddValetPhotoOnce reqSendPhoto fixed delay : " + reqSendPhoto);
                    if (reqSendPhoto <= 1) {
                        photoSendResult(orderRequest, shotPhotoCount);
                    }
                }
            }, 200);

        }

        private final boolean FIXED_UPLOAD_DELIVERY = true;

        /**
         * Uploads a PhotoEntry and reports through param: success sets the reply and true before
         * calling it, what 1 sets false after the error alert is dismissed, and what 2 offers a
         * retry that runs the same upload again. The entry's own URL is used when set, otherwise
         * the site upload path.
         */
        private void uploadPhoto(final PhotoEntry photoEntry, final CallMethodObject param) {

            PhotoUploadTask uploadTask = new PhotoUploadTask(CallListActivity.this, photoEntry, true, new Handler(msg -> {

                PhotoUploadResponse photoUploadResponse = (PhotoUploadResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        param.setValue(photoUploadResponse);
                        param.setSuccess(true);
                        try {
                            param.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        resultUploadPhoto(photoUploadResponse);
                        break;

                    case 2:
                        String msgSimple = (photoUploadResponse != null && !TextUtils.isEmpty(photoUploadResponse.getMessage())) ? photoUploadResponse.getMessage() : getResources().getString(R.string.conn_issue_desc2);

                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), msgSimple, getResources().getString(R.string.btn_retry), getResources().getString(R.string.btn_ok), new Handler(msg2 -> {
                            if (msg2.what == 0) {
                                uploadPhoto(photoEntry, param);
                            }
                            return true;
                        }));

                        break;
                    case 1:
                        String errorMessage = (photoUploadResponse != null && !TextUtils.isEmpty(photoUploadResponse.getMessage())) ? photoUploadResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler(msg2 -> {
                            param.setSuccess(false);
                            try {
                                param.call();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }));
                        break;
                }

                return true;
            }));

            if (!TextUtils.isEmpty(photoEntry.getPhotoUrl())) {
                uploadTask.execute(photoEntry.getPhotoUrl(), "");
            } else {
                uploadTask.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_upload_photo));
            }

        }

        private void resultUploadPhoto(PhotoUploadResponse photoUploadResponse) {

        }
    }

    /**
     * Builds a TMapView with the app key and language and logs the point; its only lasting effect
     * is that the first call asks for one more page of the list.
     */
    private void updatePositionInfo(final TMapPoint mapPoint) {

        TMapView tMapView = new TMapView(this);
        tMapView.setSKTMapApiKey(getResources().getString(R.string.tmap_key));
        String languageCode = Common.getConfigLanguageForTMAP(this);
        tMapView.setLanguage(languageCode);

        try {
            myLog.d(TAG, "*** address lat: " + mapPoint.getLatitude());
            myLog.d(TAG, "*** address lon: " + mapPoint.getLongitude());

            if (firstOnceUpdate == false) {
                updateData(false);
                firstOnceUpdate = true;
            }

        } catch (Exception e) {
            myLog.d(TAG, "*** Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Not reset anywhere in this class, so that extra page request happens once per activity.
     */
    private boolean firstOnceUpdate = false;

    /**
     * Asks for the next page of the current type. When an adapter exists, a non-empty page becomes
     * the stored response and is appended; before that, the reply goes to loadFromBoard.
     */
    private void updateData(final boolean changeTab) {
        CallListRequest callListRequest = new CallListRequest(this);

        // After resetList there is no stored response and so no cursor, and the first page comes
        // back.
        if (this.callListResponse != null && this.callListResponse.getLastSeqLong() > 0) {
            callListRequest.setLastSeq(this.callListResponse.getLastSeq());
        }

        callListRequest.setOrderType(this.callListOrderType);
        CallListTask task = new CallListTask(CallListActivity.this, callListRequest, true, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallListResponse callListResponse = (CallListResponse) msg.obj;

                switch (msg.what) {

                    case 0:

                        if (callListResponse != null && !TextUtils.isEmpty(callListResponse.getMessage())) {

                            Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), callListResponse.getMessage(), getResources().getString(R.string.btn_ok), new Handler(msg1 -> {
                                return true;
                            }));
                        }

                        if (listAdapter != null) {
                            // A page with no rows leaves the list and the stored response untouched,
                            // so paging continues from the last page's lastSeq.
                            if (callListResponse.getCallListInfoList().size() > 0) {
                                setListResponse(callListResponse);
                                callListArrayList.addAll(updateCallList(callListResponse));
                                listAdapter.notifyDataSetChanged();
                            }

                            // The empty-result panel follows the same rule as in loadFromBoard.
                            if (callListArrayList != null && callListArrayList.size() == 0) {
                                if (callListOrderType == "parking" || callListOrderType == "delivery") {
                                    findViewById(R.id.main_result).setVisibility(View.VISIBLE);
                                }
                            } else {
                                findViewById(R.id.main_result).setVisibility(View.GONE);
                            }
                        } else {
                            loadFromBoard(callListResponse);
                        }

                        break;
                    case 2:
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 1:
                        String errorMessage = callListResponse != null ? callListResponse.getMessage() : getResources().getString(R.string.server_json_data_error);
                        Common.alertMessage(CallListActivity.this, getResources().getString(R.string.app_name), errorMessage, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                }

                // The spinner is stopped for every what value.
                if (pullToRefresh != null) {
                    pullToRefresh.setRefreshing(false);
                }
            }
        });

        task.execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_list));
    }

    /**
     * Starts location updates when either fine or coarse permission is granted. With neither, a
     * Location with provider Dummy, whose latitude and longitude are 0, becomes the current
     * location so reload is not blocked, and no updates are started.
     */
    private void initPosition() {
        // GPS 권한체크
        int accessFine = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarse = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (accessFine != PackageManager.PERMISSION_GRANTED && accessCoarse != PackageManager.PERMISSION_GRANTED) {
            myLog.e(TAG, "*** REQUIRE LOCATION PERMISSIONS!");
            if (currentLocation == null) {
                this.currentLocation = new Location("Dummy");
                App.setCurrentLocation(this.currentLocation);
            }
            return;
        }

        // TMap updates use a minimum time of 1000 ms and a minimum distance of 5 meters on the gps
        // provider; they arrive in onLocationChange.
        gps = new TMapGpsManager(this);
        gps.setMinTime(1000);
        gps.setMinDistance(5);
        gps.setProvider("gps");
        gps.OpenGps();
        myLog.d(TAG, "*** initPosition TMapGpsManager Location: " + gps.getLocation());

        // GPSTracker updates only overwrite currentLocation and App's copy; unlike
        // onLocationChange they do not run pending location actions.
        gpsTracker = new GPSTracker(this, new GPSTrackerListener() {
            @Override
            public void onUpdateLocation(Location location) {
                myLog.d(TAG, "*** initPosition GPSTracker Location: " + location.toString());
                currentLocation = location;
                App.setCurrentLocation(location);
            }
        });
        gpsTracker.requestUpdateGPS();
    }

    /**
     * Sets lastitemVisibleFlag when the visible range reaches the end: first 10 with 5 visible out
     * of 15 gives true, out of 16 false. Any scroll state change hides the keyboard of App's
     * current activity.
     */
    AbsListView.OnScrollListener myScrollListener = new AbsListView.OnScrollListener() {

        private boolean lastitemVisibleFlag = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            myLog.d(TAG, "*** onScroll: firstVisibleItem:" + firstVisibleItem + ", visibleItemCount:" + visibleItemCount + ", totalItemCount:" + totalItemCount);
            lastitemVisibleFlag = (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) >= totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ((InputMethodManager) App.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    };

    /**
     * Refresh broadcasts post runnableCode, which loads the next page through updateData; action
     * broadcasts rerun procParams for a push that arrived while this screen is open.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myLog.d(TAG, "*** mBroadcastReceiver action: " + intent.getAction());

            if (intent.getAction().equals(REFRESH_FILTER)) {
                if (refreshHandler != null && runnableCode != null) {
                    refreshHandler.post(runnableCode);
                }
            } else if (intent.getAction().equalsIgnoreCase(ACTION_FILTER)) {
                procParams();
            }
        }
    };

    /**
     * Non-null exactly while the receiver is registered.
     */
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Starts or stops ReportLocationService with a 60 second delay extra and fixed text extras,
     * and registers or unregisters the receiver to match; from Android O the service is started
     * with startForegroundService.
     */
    private void handleDriverLocationReport(boolean start) {
        Intent reportIntent = new Intent(CallListActivity.this, ReportLocationService.class);
        reportIntent.putExtra("delaySeconds", 60);
        reportIntent.putExtra("title", "title");
        reportIntent.putExtra("response_id", "title");
        reportIntent.putExtra("action", "title");

        if (start) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(reportIntent);
            } else {
                startService(reportIntent);
            }

            // The null check keeps a second start from registering the receiver twice.
            if (mLocalBroadcastManager == null) {
                mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
                IntentFilter mIntentFilter = new IntentFilter();
                mIntentFilter.addAction(LOCATION_FILTER);
                mIntentFilter.addAction(REFRESH_FILTER);
                mIntentFilter.addAction(ACTION_FILTER);

                mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);
            }
        } else {
            // The stop intent names the same service class, so it stops the instance started
            // above.
            stopService(reportIntent);

            if (mLocalBroadcastManager != null) {
                mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
                mLocalBroadcastManager = null;
            }
        }
    }

    /**
     * Enables the register button and rebuilds its listener with the given count; called from the
     * camera module's delayed counter step.
     */
    private void photoSendResult(CancelOrderRequest cancelOrderRequest, int photos) {
        myLog.d(TAG, "*** photoSendResult: count:" + photos);
        findViewById(R.id.add_valet_reg_btn).setEnabled(true);
        valetRegistReady(cancelOrderRequest, photos);
    }

    /**
     * Both are created with the activity on the main thread; posting runnableCode loads the next
     * page through updateData.
     */
    Handler refreshHandler = new Handler();
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            myLog.d(TAG, "*** refresh data");
            updateData(true);
        }
    };

    /**
     * Required by WeakRefHandler.IOnHandlerMessage; messages are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
    }

    /**
     * LISTUP reloads the list and PROCESS runs the deferred handler. Both reset the switch to NONE,
     * so each runs once.
     */
    private void actionOnLocated() {
        switch (onLocationActionSwitch) {

            case LOCATION_ACTION_LISTUP:
                findViewById(R.id.main_reload_btn).performClick();
                onLocationActionSwitch = LOCATION_ACTION_NONE;
                break;
            case LOCATION_ACTION_PROCESS:
                if (this.processHandler != null) {
                    this.processHandler.sendEmptyMessage(0);
                }
                onLocationActionSwitch = LOCATION_ACTION_NONE;
                break;
        }
    }

    @Override
    public void onLocationChange(Location location) {
        myLog.d(TAG, "*** onLocationChange :::> " + location.getLatitude() + " " + location.getLongitude() + " " + location.getSpeed() + " " + location.getAccuracy());
        // The location is stored before actionOnLocated, so a deferred handler reads the new fix.
        // The App copy is updated after that.
        currentLocation = location;
        actionOnLocated();
        App.setCurrentLocation(currentLocation);

        // Every fix goes to updatePositionInfo, which requests a page only on its first call.
        if (currentLocation != null) {
            updatePositionInfo(new TMapPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));
        }
    }

    /**
     * Marks a back press within the last 1000 ms.
     */
    private boolean isBackPressed = false;

    /**
     * The first press opens the finish screen and arms a 1000 ms window; a second press inside it
     * runs the default back handling. Presses 600 ms apart reach the default, while presses 1500
     * ms apart both open the finish screen.
     */
    @Override
    public void onBackPressed() {
        if (isBackPressed == false) {
            isBackPressed = true;
            openGoFinish();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressed = false;
                }
            }, 1000);
        } else {
            super.onBackPressed();
        }
    }
}
