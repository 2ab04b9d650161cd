/*
 * Shows a slide-in side menu over a dimmed window and turns each tap into a result for the
 * activity that opened it. Row taps first play the slide-out animation on menu_box. When it ends,
 * the handler either finishes through myFinish, which returns the action code held in menucode, or
 * passes the tapped id to callSubmenu. That method opens a native screen, a web page or the phone
 * dialer. The rest and off buttons send an order to the server through WorkToDriverTask, and close
 * with code 99 or 100 only after the reply counts as success. The lat and lon extras read in
 * onCreate are used later to build the web page addresses.
 */
package com.melroto.valetdriver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.camera.CameraKitActivity;
import com.melroto.valetdriver.data.WorkToDriverRequest;
import com.melroto.valetdriver.data.WorkToDriverResponse;
import com.melroto.valetdriver.histories.MileageHistoryActivity;
import com.melroto.valetdriver.histories.PaymentHistoryActivity;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.submenus.SetupActivity;
import com.melroto.valetdriver.submenus.WebContentActivity;
import com.melroto.valetdriver.task.WorkToDriverTask;
import com.melroto.valetdriver.widget.OnSwipeTouchListener;
import com.melroto.valetdriver.widget.myLog;

import java.util.Locale;
import java.util.UUID;

public class MainMenuActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both animations are loaded once in setUI and shared by every call of the matching start
     * method, so each call replaces the listener set by the call before it.
     */
    Animation slideRightInAnimation;
    Animation slideRightOutAnimation;

    private String TAG = MainMenuActivity.class.getSimpleName();
    /**
     * Request code checked in onActivityResult; a result for it whose action extra is
     * PARENT_FINISH becomes a restart request to the caller.
     */
    private final int SUBMENU_CALLBACK = 100;
    public static final int SUBMENU_MENU1 = 11;
    public static final int SUBMENU_MENU2 = 12;
    public static final int SUBMENU_MENU3 = 13;
    public static final int SUBMENU_MENU4 = 14;
    public static final int SUBMENU_MENU5 = 15;
    public static final int SUBMENU_MENU6 = 16;
    public static final int SUBMENU_MENU7 = 17;
    public static final int SUBMENU_MENU8 = 18;
    public static final int SUBMENU_MENU9 = 19;

    /**
     * Action code returned by myFinish. It stays 0 unless the rest or off order succeeds, which
     * sets 99 or 100 just before finishing.
     */
    private int menucode = 0;
    public static final int RESTART_APPLICATION = 19;
    /**
     * Value of the action extra that a child screen returns to ask this menu to pass a restart on
     * to its caller.
     */
    public static final int PARENT_FINISH = 101;

    private Context mContext;
    RelativeLayout menu_box;

    /**
     * Position supplied by the caller, 0 when the extras are absent; it is only read when a web
     * content address is built.
     */
    private double lat = 0;
    private double lon = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window attributes and turns on dimming, so the screen
        // behind the menu is darkened by 0.7 of the full amount.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.7F;
        getWindow().setAttributes(params);

        // Sets this activity's enter transition: the menu slides in from the right while the
        // screen behind plays fade_out_100_50.
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);

        setContentView(R.layout.main_menu);

        mContext = getBaseContext();
        LocaleUtils.initialize(this);

        setUI();

        String lang = Locale.getDefault().getLanguage();
        myLog.d(TAG, "*** lang:"+lang);

        // Read after setUI. Nothing there needs lat or lon, because they are only used when a web
        // item is opened.
        if (getIntent() != null) {
            lat = getIntent().getDoubleExtra("lat", 0);
            lon = getIntent().getDoubleExtra("lon", 0);
        }
    }

    /**
     * Fills the header texts and registers this activity as click listener for the top bar, the
     * menu rows and the rest and off buttons. A right swipe on menu_box closes the menu the same
     * way as tapping menu_top.
     */
    private void setUI() {
        ((TextView) findViewById(R.id.member_title)).setText(Common.getPhoneNumber(MainMenuActivity.this));
        ((TextView) findViewById(R.id.menu_version_info)).setText("Version "+ Common.getVersionInfo(mContext));

        findViewById(R.id.menu_top).setOnClickListener(this);
        findViewById(R.id.menu01).setOnClickListener(this);
        findViewById(R.id.menu02).setOnClickListener(this);
        findViewById(R.id.menu03).setOnClickListener(this);
        findViewById(R.id.menu04).setOnClickListener(this);
        findViewById(R.id.menu05).setOnClickListener(this);
        findViewById(R.id.menu06).setOnClickListener(this);
        findViewById(R.id.menu07).setOnClickListener(this);
        findViewById(R.id.menu08).setOnClickListener(this);
        findViewById(R.id.menu09).setOnClickListener(this);
        findViewById(R.id.menu10).setOnClickListener(this);
        findViewById(R.id.menu11).setOnClickListener(this);
        findViewById(R.id.menu12).setOnClickListener(this);
        findViewById(R.id.menu14).setOnClickListener(this);

        menu_box = findViewById(R.id.menu_box);
        slideRightOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right);
        slideRightInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);

        // A right swipe plays the slide-out and then finishes with the current menucode; the other
        // three swipe directions do nothing.
        menu_box.setOnTouchListener(new OnSwipeTouchListener(MainMenuActivity.this) {

            @Override
            public void onSwipeRight() {
                startSlideOutRightAnimation(menu_box, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        myFinish();
                    }
                });
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeTop() {
            }

            @Override
            public void onSwipeBottom() {
            }

        });

        findViewById(R.id.menu_rest_btn).setOnClickListener(this);
        findViewById(R.id.menu_off_btn).setOnClickListener(this);
    }

    /**
     * Plays the slide-out on v, hides v when it ends and then sends message 0 to handler, so the
     * caller's next step runs only after the animation has finished. With a null handler the view
     * is only hidden.
     */
    public void startSlideOutRightAnimation(final View v, final Handler handler) {
        slideRightOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(slideRightOutAnimation);
    }

    /**
     * Plays the slide_in_left animation on v and sends message 0 to handler when it ends. The
     * view's visibility is left unchanged.
     */
    public void startSlideInRightAnimation(View v, final Handler handler) {
        slideRightInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(slideRightInAnimation);
    }

    /**
     * Starts the given screen with CLEAR_TOP, NEW_TASK and SINGLE_TOP, then finishes the menu
     * without calling setResult, so the caller receives RESULT_CANCELED with no data.
     */
    private void openSubMenu(Class handledclass) {
        Intent intent = new Intent(MainMenuActivity.this, handledclass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the page address by formatting string resource resid with eight values in this order:
     * the value from Common.getDefaultUUID (given a fresh random UUID), lat, lon, the fixed tag
     * vd, the saved userlang config, the phone number, the centre index and the driver index. For
     * example, with no lat extra String.valueOf gives "0.0". WebContentActivity receives the
     * result as the url extra.
     */
    private void openWebContent(int resid) {
        Intent intent = new Intent(MainMenuActivity.this, WebContentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", getResources().getString(resid,
                Common.getDefaultUUID(MainMenuActivity.this, UUID.randomUUID().toString()),
                String.valueOf(lat),
                String.valueOf(lon),
                "vd",
                Common.getConfig(MainMenuActivity.this, "userlang"),
                Common.getPhoneNumber(MainMenuActivity.this),
                App.getCenterIdx(),
                App.getDriverIdx()));
        startActivity(intent);
        finish();
    }

    /**
     * Maps a tapped row id to its destination. It runs from the slide-out handler, so the menu is
     * already hidden. Every branch except menu12 finishes the menu. The camera branch waits for
     * its result instead, and below Lollipop menu12 does nothing and leaves the hidden menu open.
     */
    private void callSubmenu(int submenuno) {
        switch (submenuno) {
            case R.id.menu01:
                openWebContent(R.string.url_webcontent_change_agency);
                break;
            case R.id.menu02:
                openWebContent(R.string.url_webcontent_use_history);
                break;
            case R.id.menu03:
                openSubMenu(PaymentHistoryActivity.class);
                break;
            case R.id.menu04:
                openSubMenu(MileageHistoryActivity.class);
                break;
            case R.id.menu05:
                openSubMenu(SetupActivity.class);
                break;
            case R.id.menu06:
                // Passes the call centre number, with 1 as the third argument, to
                // Common.phoneCallAction, then closes the menu without a result.
                Common.phoneCallAction(MainMenuActivity.this, App.getCallCenterTel(), 1);
                finish();
                break;
            case R.id.menu07:
                openWebContent(R.string.url_webcontent_contactus);
                break;
            case R.id.menu08:
                openWebContent(R.string.url_webcontent_notice);
                break;
            case R.id.menu09:
                openWebContent(R.string.url_webcontent_intro);
                break;
            case R.id.menu10:
                openWebContent(R.string.url_webcontent_error_report);
                break;
            case R.id.menu11:
                openWebContent(R.string.url_webcontent_car_photo);
                break;
            case R.id.menu12:
                // The camera screen is only offered from API level 21 (Android 5.0) up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Toast.makeText(MainMenuActivity.this, "CPU: "+Common.determineTermuxArchName(), Toast.LENGTH_SHORT).show();

                    // Resets App's stored camera file names before each new camera session is
                    // started.
                    App.clearCameraFnames();
                    Intent cameraIntent = new Intent(MainMenuActivity.this, CameraKitActivity.class);
                    // Request code 1 must match the check in onActivityResult that closes the menu
                    // when the camera returns.
                    startActivityForResult(cameraIntent, 1);

                }
                break;
            case R.id.menu14:
                openWebContent(R.string.url_webcontent_deposit);
                break;
            default:
                break;
        }
    }


    /**
     * When pkg is installed, opens url in a viewer if it is non-empty, otherwise launches pkg
     * itself. When pkg is not installed, or no activity handles the intent, Common.appDownload is
     * called instead. In every path the menu then closes with the current menucode.
     */
    private void outlink(String pkg, String cls, String url) {
        if (Common.appInstalled(MainMenuActivity.this, pkg)) {
            try {
                if (!TextUtils.isEmpty(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                else {
                    startActivity(getPackageManager().getLaunchIntentForPackage(pkg));
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Common.appDownload(MainMenuActivity.this, pkg);
            }
        }
        else
            Common.appDownload(MainMenuActivity.this, pkg);
        myFinish();
    }

    /**
     * Only requests made with SUBMENU_CALLBACK that come back with action PARENT_FINISH lead to a
     * restart. The camera screen (request 1) closes the menu when it returns; every other result
     * is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (SUBMENU_CALLBACK == requestCode) {
            // data is null when the child finished without setting a result, so it is checked
            // before the extra is read.
            if (data != null) {
                int action = data.getIntExtra("action", 0);
                if (action == PARENT_FINISH) {
                    restartApplication();
                }
            }
        } else if (requestCode == 1) {
            finish();
        }
    }

    /**
     * Returns RESULT_OK with the action extra set to menucode: 0 after a plain close, 99 after a
     * successful rest order and 100 after a successful off order.
     */
    private void myFinish() {
        Intent intent = new Intent();
        intent.putExtra("action", menucode);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Returns RESULT_OK with action RESTART_APPLICATION (19) to the activity that opened the menu.
     */
    private void restartApplication() {
        Intent intent = new Intent();
        intent.putExtra("action", RESTART_APPLICATION);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends a rest or off order for the current centre and driver, adding the driver's position
     * only when App has a current location. myhandler is told only when the server reply counts as
     * success.
     */
    private void sendOrderToDriver(String orderType, final Handler myhandler) {
        WorkToDriverRequest driverReq = new WorkToDriverRequest(MainMenuActivity.this);
        driverReq.setCenterIdx(App.getCenterIdx());
        driverReq.setDriverIdx(App.getDriverIdx());
        if (App.getCurrentLocation() != null) {
            driverReq.setDriverLat(App.getCurrentLocation().getLatitude());
            driverReq.setDriverLon(App.getCurrentLocation().getLongitude());
        }
        driverReq.setOrderType(orderType);

        // The task reports through msg.what. For 0, the reply's message decides success. For 1,
        // the reply's message, or a generic server error text, is shown. For 2, the
        // conn_issue_desc2 text is shown.
        new WorkToDriverTask(MainMenuActivity.this, driverReq, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String msgStr = "";
                WorkToDriverResponse response = (WorkToDriverResponse) msg.obj;

                switch (msg.what) {
                    case 0:
                        // No response, an empty message or "success" in any letter case counts as
                        // success. For example, "Success" clears msgStr and the caller's handler
                        // runs. Any other text is shown as an error, and the menu closes with its
                        // unchanged menucode when the dialog's handler fires.
                        if (response == null || TextUtils.isEmpty(response.getMessage()) || "success".equalsIgnoreCase(response.getMessage()) ) {
                            msgStr = "";
                        }
                        else
                            msgStr = response.getMessage();

                        if (!TextUtils.isEmpty(msgStr))
                            Common.alertMessage(MainMenuActivity.this, getResources().getString(R.string.dialog_error_title), msgStr,
                                    getResources().getString(R.string.btn_ok), new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            myFinish();
                                        }
                                    });
                        else {
                            if (myhandler != null)
                                myhandler.sendEmptyMessage(0);
                        }
                        break;
                    case 1:
                        // The generic server error text is used only when there is no response
                        // object.
                        msgStr = getResources().getString(R.string.server_response_error);
                        if (response != null)
                            msgStr = response.getMessage();
                        // This dialog's handler does nothing, so after outcomes 1 and 2 the menu
                        // stays open and menucode is unchanged.
                        Common.alertMessage(MainMenuActivity.this, getResources().getString(R.string.dialog_error_title), msgStr,
                                getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                });
                        break;
                    case 2:
                        Common.alertMessage(MainMenuActivity.this, getResources().getString(R.string.dialog_error_title), getResources().getString(R.string.conn_issue_desc2),
                                getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                    }
                                });
                        break;
                }
            }
        }).execute(new String[]{getResources().getString(R.string.url_site), getResources().getString(R.string.url_request_worktodrive)});
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.menu_top:
                startSlideOutRightAnimation(menu_box, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        myFinish();
                    }
                });
                break;

            case R.id.menu01:
            case R.id.menu02:
            case R.id.menu03:
            case R.id.menu04:
            case R.id.menu05:
            case R.id.menu06:
            case R.id.menu07:
            case R.id.menu08:
            case R.id.menu09:
            case R.id.menu10:
            case R.id.menu11:
            case R.id.menu12:
            case R.id.menu14:
                startSlideOutRightAnimation(menu_box, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // v is final so its id can still be read when the delayed message arrives
                        // after the animation.
                        callSubmenu(v.getId());
                    }
                });
                break;

            case R.id.menu_rest_btn:
                sendOrderToDriver("rest", new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // menucode is set only inside the success handler, so a failed order never
                        // reports 99.
                        menucode = 99;
                        myFinish();
                    }
                });
                break;
            case R.id.menu_off_btn:
                sendOrderToDriver("off", new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        menucode = 100;
                        myFinish();
                    }
                });
                break;

            default:
                break;
        }


    }
}
