/*
 * Shows the driver's own profile and lets the driver change the email and photo, then send them
 * back to the server. onCreate styles the screen and starts ValetDriverInfoTask. On a success code
 * its handler runs setUI on the UI thread, which fills the views, loads the photo through
 * ImageLoader and copies the server values into the shared driverInfo field. Typing in the email
 * or address field, or picking a new photo, reveals the bottom confirm box. Pressing confirm sends
 * driverInfo, with the email read from the screen, through MemberJoinTask in "modify" mode, and
 * dismissing the success alert closes the screen.
 */
package com.melroto.valetdriver.submenus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.data.DriverInfo;
import com.melroto.valetdriver.data.MemberResponse;
import com.melroto.valetdriver.data.ValetDriverInfoRequest;
import com.melroto.valetdriver.data.ValetDriverInfoResponse;
import com.melroto.valetdriver.locale.LocaleUtils;
import com.melroto.valetdriver.network.UrlManager;
import com.melroto.valetdriver.task.MemberJoinTask;
import com.melroto.valetdriver.task.ValetDriverInfoTask;
import com.melroto.valetdriver.widget.ImagePicker;
import com.melroto.valetdriver.widget.myLog;

public class MyPageActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = MyPageActivity.class.getSimpleName();
    /**
     * Built in setUI; loadImage reads this and imageLoader, so it must only run after setUI has
     * set both.
     */
    private DisplayImageOptions options;
    private Context mContext;
    private ImageLoader imageLoader;
    private ProgressBar imageProgressBar;
    /**
     * Request code that ties startActivityForResult in onPickImage to the matching branch in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 234;
    /**
     * Set by onPickImage; onActivityResult only shows and stores a picked bitmap when this has
     * been recorded.
     */
    private ImageView targetImageView;
    /**
     * Created empty in onCreate, filled from the server reply in setUI, its photo replaced by the
     * picker and its email overwritten in updateDriverInfo just before sending.
     */
    private DriverInfo driverInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // action bar 색 변경
        Common.setTaskBarColored(this, 0);
        // Enter animation; the finish() override plays the matching exit pair, so every way of
        // closing animates.
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_100_50);
        setContentView(R.layout.mypage);
        // Base context used to configure ImageLoader and to show failure Toasts.
        mContext = getBaseContext();
        LocaleUtils.initialize(MyPageActivity.this);
        // An empty command text, a null listener and GONE keep the right-hand title command hidden
        // on this screen.
        setTitleUI(getResources().getString(R.string.mypage_title), "", null, View.GONE);
        // Created before the request so that updateDriverInfo's null check passes even when the
        // reply never fills it.
        driverInfo = new DriverInfo();
        // Runs asynchronously; the profile views stay empty until the task's handler calls setUI.
        getDriverInfo();
    }

    /**
     * 타이틀 중에서 업데이트가 필요한 타이틀 설정.
     *
     * @param cmdText         설정할 타이틀.
     * @param clickEvent      타이틀 클릭 이벤트.
     * @param titleVisibility Visible or Gone.
     */
    private void setTitleUI(String actionTitle, String cmdText, View.OnClickListener clickEvent, int titleVisibility) {
        ((TextView) findViewById(R.id.sub_top_title)).setText(actionTitle);
        // The back box is always shown and calls finish(), so leaving this way also plays the exit
        // animation.
        findViewById(R.id.sub_top_back_btn_box).setVisibility(View.VISIBLE);
        findViewById(R.id.sub_top_back_btn_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The command view takes its text, listener and visibility straight from the arguments, so
        // passing View.GONE hides it whatever text is given.
        TextView cmdTextView = ((TextView) findViewById(R.id.sub_top_right_cmd));
        cmdTextView.setText(cmdText);
        cmdTextView.setOnClickListener(clickEvent);
        cmdTextView.setVisibility(titleVisibility);
    }

    private void setUI(ValetDriverInfoResponse _result) {
        myLog.d(TAG, "*** setUI: " + _result);
        // With a null reply or null driver info, the fields stay blank and driverInfo stays empty,
        // but the listeners below are still attached.
        if (_result != null && _result.getDriverInfo() != null) {
            ((TextView) findViewById(R.id.mypage_profile_name)).setText(getResources().getString(R.string.mypage_name_string, _result.getDriverInfo().getDriverNameDecode()));
            ((TextView) findViewById(R.id.mypage_profile_phone)).setText(_result.getDriverInfo().getDriverTel());
            ((EditText) findViewById(R.id.mypage_profile_email)).setText(_result.getDriverInfo().getDriverEmail());
            // Image setup sits in its own try, so an exception from ImageLoader is only printed
            // and the driver fields below are still copied.
            try {
                ImageView profileImageView = ((ImageView) findViewById(R.id.mypage_profile_photo));
                imageProgressBar = findViewById(R.id.mypage_profile_img_progress);
                imageLoader = ImageLoader.getInstance();
                // Initialises the shared ImageLoader singleton every time setUI runs, using the
                // base context.
                imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
                // Empty URIs and failures show noimage, the view is cleared before loading, and
                // results are cached on disk. Bitmaps are downsampled by an integer factor and
                // decoded as RGB_565, which takes 2 bytes per pixel instead of the 4 of ARGB_8888.
                // They then fade in over 300 ms.
                options = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.noimage)
                        .showImageOnFail(R.drawable.noimage)
                        .resetViewBeforeLoading()
                        .cacheOnDisc()
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .build();
                loadImage(profileImageView, _result.getDriverInfo().getDriverPhotoUrl(), imageProgressBar);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These copies are what updateDriverInfo sends; the name copied is getDriverName, not
            // the decoded form shown in the name view.
            driverInfo.setDriverName(_result.getDriverInfo().getDriverName());
            driverInfo.setDriverTel(_result.getDriverInfo().getDriverTel());
            driverInfo.setDriverEmail(_result.getDriverInfo().getDriverEmail());
            driverInfo.setDriverPhoto(_result.getDriverInfo().getDriverPhoto());
        }

        findViewById(R.id.mypage_profile_photo_btn).setOnClickListener(this);
        findViewById(R.id.mypage_btn_confirm).setOnClickListener(this);
        // Both the email and address fields reveal the confirm box on typing, though only the
        // email is read back in updateDriverInfo.
        setEditTextEvent((EditText) findViewById(R.id.mypage_profile_email));
        setEditTextEvent((EditText) findViewById(R.id.mypage_profile_addr));
        // Hides the soft keyboard using the bottom box's window token, which belongs to this
        // activity's window, so any keyboard opened on this screen is closed.
        LinearLayout mypage_bottom_confirm = findViewById(R.id.mypage_bottom_box);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mypage_bottom_confirm.getWindowToken(), 0);
    }

    /**
     * EditText에 대한 텍스트 변화 및 키 입력 이벤트 처리 정의.
     *
     * @param editText
     */
    private void setEditTextEvent(EditText editText) {
        // Looked up once and captured by the watcher below, so each keystroke does not repeat the
        // lookup.
        final LinearLayout mypage_bottom_box = findViewById(R.id.mypage_bottom_box);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only non-empty text reveals the box; clearing the field never hides it again,
                // and once shown it stays shown.
                if (!TextUtils.isEmpty(s.toString())) {
                    if (mypage_bottom_box.getVisibility() == View.GONE)
                        setViewVisible(mypage_bottom_box, View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Search, Done, or an Enter key-down closes the keyboard and consumes the
                    // action. If event is null for another action, the exception lands in the
                    // catch and the method returns false.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                            (actionId == EditorInfo.IME_ACTION_DONE) ||
                            ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        //텍스트 입력 완료 후 키패드 감추기
                        String search_value = v.getText().toString();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // Consumed, so the editor does not move focus or run any default action
                        // for these keys.
                        return true;
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_COMMA) {
                        // comma key is consumed
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false leaves any other action or key to the editor's default handling.
                return false;
            }
        });
    }

    /**
     * Posts the visibility change through runOnUiThread; a null view is ignored, and a call
     * already on the UI thread runs immediately.
     */
    private void setViewVisible(final View _view, final int _visibility) {
        if (_view != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _view.setVisibility(_visibility);
                }
            });
        }
    }

    /**
     * 드라이버 정보 요청.
     */
    private void getDriverInfo() {
        ValetDriverInfoRequest driverInfoRequest = new ValetDriverInfoRequest(this);
        // The task fetches the site URL plus the member-info path from resources. msg.obj is cast
        // to ValetDriverInfoResponse. Code 0 leads to setUI, 1 to an alert with the server message
        // or a generic error, and 2 to a connection alert.
        new ValetDriverInfoTask(this, driverInfoRequest, true, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                final ValetDriverInfoResponse result = (ValetDriverInfoResponse) msg.obj;
                switch (msg.what) {
                    case 0:
                        // On code 0 a non-empty server message is shown, but setUI still runs, so
                        // the profile appears behind the alert.
                        if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                            Common.alertMessage(MyPageActivity.this, getResources().getString(R.string.app_name), result.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                        }

                        // 정상처리 되었을 경우.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUI(result);
                            }
                        });
                        break;
                    case 1:
                        // Falls back to the server_response_error text when no response object
                        // arrived.
                        String response = result != null ? result.getMessage() : getResources().getString(R.string.server_response_error);
                        Common.alertMessage(MyPageActivity.this, getResources().getString(R.string.app_name), response, getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                    case 2:
                        Common.alertMessage(MyPageActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                        break;
                }
            }
        }).execute(getResources().getString(R.string.url_site), getResources().getString(R.string.url_member_info));
    }

    /**
     * 드라이버 정보 수정 요청.
     */
    private void updateDriverInfo() {
        // After onCreate this is always non-null, so the request is always sent.
        if (driverInfo != null) {
            // Only the email is read from the screen; the address field's text is not put into
            // driverInfo.
            driverInfo.setDriverEmail(((EditText) findViewById(R.id.mypage_profile_email)).getText().toString());
            // Sends driverInfo to UrlManager's server and member-join URLs in "modify" mode. Codes
            // follow getDriverInfo's pattern, except that success closes the screen once OK is
            // pressed.
            new MemberJoinTask(MyPageActivity.this, driverInfo, "modify", true, new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    final MemberResponse result = (MemberResponse) msg.obj;
                    switch (msg.what) {
                        case 0:
                            // Either the server's own message or the default save-success text is
                            // shown; both close the screen on OK.
                            if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                                Common.alertMessage(MyPageActivity.this, getResources().getString(R.string.app_name), result.getMessage(), getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        finish();
                                    }
                                });
                            } else {
                                Common.alertMessage(MyPageActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.mypage_save_success), getResources().getString(R.string.btn_ok), new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        finish();
                                    }
                                });
                            }
                            break;
                        case 1:
                            // Errors only alert and keep the screen open, so the driver can retry
                            // with the same edits.
                            String response = result != null ? result.getMessage() : getResources().getString(R.string.server_response_error);
                            Common.alertMessage(MyPageActivity.this, getResources().getString(R.string.app_name), response, getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                            break;
                        case 2:
                            Common.alertMessage(MyPageActivity.this, getResources().getString(R.string.app_name), getResources().getString(R.string.conn_issue_desc2), getResources().getString(R.string.btn_ok), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                            break;
                    }
                }
            }).execute(UrlManager.getServerUrl(this), UrlManager.getMemberJoin(this));
        }
    }

    public void onPickImage(ImageView view) {
        // Click on image button
        targetImageView = view;
        // The chooser intent comes from ImagePicker; its answer arrives in onActivityResult under
        // PICK_IMAGE_ID.
        startActivityForResult(ImagePicker.getPickImageIntent(this), PICK_IMAGE_ID);
    }

    @Override
    public void onClick(View v) {
        // Only the photo button and the confirm button are routed here, both registered in setUI.
        switch (v.getId()) {
            case R.id.mypage_profile_photo_btn:
                onPickImage((ImageView) findViewById(R.id.mypage_profile_photo));
                break;
            case R.id.mypage_btn_confirm:
                updateDriverInfo();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is ignored for every request code, so super is not called for those
        // either.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case PICK_IMAGE_ID:
                    // ImagePicker decodes the chosen picture from the result intent.
                    Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                    if (targetImageView != null) {
                        targetImageView.setImageBitmap(bitmap);
                        // Replaces the photo that the confirm button will send, and the box below
                        // is revealed so the change can be saved.
                        driverInfo.setDriverPhoto(bitmap);
                        LinearLayout mypage_bottom_confirm = findViewById(R.id.mypage_bottom_box);
                        if (mypage_bottom_confirm.getVisibility() == View.GONE)
                            setViewVisible(mypage_bottom_confirm, View.VISIBLE);
                    }
                    break;
                default:
                    // Other request codes go to the base class unchanged.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Every close path (back box, success alerts) goes through here, so the exit animation always
     * plays.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_out_100_50, R.anim.slide_out_right);
    }


    /**
     * *********************************
     * 이미지 로드.
     *
     * @param _imageView
     * @param _imgUrl          이미지 URL
     * @param _imgProgress
     * **********************************
     */
    public void loadImage(final ImageView _imageView, String _imgUrl, final ProgressBar _imgProgress) {
        // Depends on setUI having initialised imageLoader and options just before.
        myLog.d(TAG, "*** loadImage: " + _imgUrl);
        imageLoader.displayImage(_imgUrl, _imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // 로딩이미지 임시. progress bar를 삽입한다.
                _imgProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Stays null for any failure type not listed below, and the Toast then gets a null
                // text.
                String message = null;
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Unsupported URI scheme";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                // The progress bar is hidden only on a completed load.
                _imgProgress.setVisibility(View.GONE);
            }
        });
    }
}
