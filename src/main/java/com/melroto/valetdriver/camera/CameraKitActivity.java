/*
 * Runs a full-screen camera screen that takes up to MAX_SHOT JPEG photos and hands their paths
 * back to the calling activity in a result Intent. Each capture is written to the file named by
 * initFilename. Its path is then stored in the App-wide camera filename map under the next number
 * ("1", "2", ...), and a new filename is prepared for the next shot. The map is read but never
 * cleared here, so numbering and the submit button carry on from whatever it already holds. The
 * shoot button is enabled only while camera events mark the view as ready, and every view change
 * is posted to the UI thread.
 */
package com.melroto.valetdriver.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jameshong.camerakit.CameraKitError;
import com.jameshong.camerakit.CameraKitEvent;
import com.jameshong.camerakit.CameraKitEventCallback;
import com.jameshong.camerakit.CameraKitEventListener;
import com.jameshong.camerakit.CameraKitImage;
import com.jameshong.camerakit.CameraKitVideo;
import com.jameshong.camerakit.CameraView;
import com.melroto.valetdriver.App;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.widget.myLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A single onClick handles all four buttons registered in setUI, choosing the action by view id.
 */
public class CameraKitActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = CameraKitActivity.class.getSimpleName();

    // UI
    private CameraView cameraView;
    /**
     * Looked up in getDotBoxInfo and stays null until a result is built.
     */
    private LinearLayout dotbox;

    // whether the camera is ready to shoot
    private boolean areWeFocused = false;

    // camera related
    private File mFile;
    /**
     * Full path for the next capture: set by initFilename, written by saveToFile and stored in the
     * map by resultPhoto(String). mFile is built from the same path.
     */
    private String mFilename;

    // variable
    private Context mContext = null;

    /**
     * Upper bound on stored photos; once the stored count reaches it the result is returned at
     * once, e.g. with 9 stored the 10th shot ends the screen.
     */
    public static final int MAX_SHOT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, otherwise Android throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camerakit_get_quick);
        mContext = getBaseContext();

        setUI();
    }

    private void setUI() {
        findViewById(R.id.camera_get_cancel_btn).setOnClickListener(this);
        findViewById(R.id.camera_get_base_btn).setOnClickListener(this);
        findViewById(R.id.camera_get_shot_btn).setOnClickListener(this);
        findViewById(R.id.camera_submit_btn).setOnClickListener(this);

        cameraView = findViewById(R.id.camera);
        cameraView.addCameraKitListener(new CameraKitEventListener(){
            @Override
            public void onEvent(CameraKitEvent cameraKitEvent) {
                myLog.e(TAG, "*** onEvent type: "+cameraKitEvent.getType()+" message: "+cameraKitEvent.getMessage());
                // Only these two event types mark the camera ready. Any other event, including one
                // that arrives after focus, disables the shoot button again until one of these two
                // recurs.
                if ("CKFocusMovedEvent".equals(cameraKitEvent.getType()) || "CKCameraOpenedEvent".equals(cameraKitEvent.getType())) {
                    areWeFocused = true;
                    toggleShootButton();
                } else {
                    areWeFocused = false;
                    toggleShootButton();
                }
            }

            @Override
            public void onError(CameraKitError cameraKitError) {
                myLog.e(TAG, "*** onError: "+cameraKitError.getMessage());
                areWeFocused = false;
                toggleShootButton();
            }

            @Override
            public void onImage(CameraKitImage cameraKitImage) {
                // Only logs the size; the photo is saved in the captureImage callback passed in
                // shotCamera.
                byte[] capturedImage = cameraKitImage.getJpeg();
                myLog.d(TAG, "*** onImage: size: "+capturedImage.length);
            }

            @Override
            public void onVideo(CameraKitVideo cameraKitVideo) {
                myLog.e(TAG, "*** onVideo: "+cameraKitVideo.getVideoFile().getPath());
            }
        });

        // Photos left in the shared map from earlier shots make the submit button usable straight
        // away.
        if (App.getCameraFnamesHash().size()>0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.camera_submit_btn).setVisibility(View.VISIBLE);
                }
            });
        }

        // The filename is prepared before the first shot, and the button label shows the next shot
        // number.
        initFilename("jpg");

        // update shot button
        updateButtonCount();
    }

    /**
     * Restarts the camera preview whenever an orientation is requested: it is stopped, then
     * started again if it is not running; failures are only printed.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        try {
            if (cameraView != null) {
                cameraView.stop();
                if (!cameraView.isStarted()) {
                    cameraView.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shotCamera() {
        myLog.d(TAG, "*** shotCamera!");
        // The capture result arrives later in this callback. The photo is recorded only if writing
        // it to mFilename succeeds; otherwise a short toast is shown and nothing is stored.
        cameraView.captureImage(new CameraKitEventCallback<CameraKitImage>() {
            @Override
            public void callback(CameraKitImage cameraKitImage) {
                byte[] capturedImage = cameraKitImage.getJpeg();
                myLog.d(TAG, "*** onImage: size: "+capturedImage.length);
                if (saveToFile(capturedImage)) {
                    resultPhoto(mFilename);
                } else {
                    Toast.makeText(CameraKitActivity.this, "사진을 저장할 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview starts on resume and is stopped in onPause before the superclass call, so it
        // runs only while the screen is in the foreground.
        if(!cameraView.isStarted()){
            cameraView.start();
        }
    }

    @Override
    protected void onPause() {
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back acts exactly like the cancel button and finishes without setResult, so the caller
        // receives RESULT_CANCELED.
        findViewById(R.id.camera_get_cancel_btn).performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_get_cancel_btn:
                myFinish();
                break;

            case R.id.camera_get_base_btn:
                runBaseCamera();
                break;

            case R.id.camera_get_shot_btn:
                shotCamera();
                break;

            case R.id.camera_submit_btn:
                resultPhoto();
                break;
        }
    }

    /* ******************** Camera 관련 ******************** */
    private void initFilename(String org_ext) {
        // Common.getStoragePath gives the base folder. File.mkdir creates only the last path level
        // and its result is ignored, so the parent folder must already exist.
        String imgBase = Common.getStoragePath(this).getPath();
        try {
            // create path
            if (!new File(imgBase).exists()) {
                new File(imgBase).mkdir();
            } else if (!new File(imgBase).isDirectory()) {
                // A plain file occupying the folder name is deleted and replaced with a directory.
                new File(imgBase).delete();
                new File(imgBase).mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Photos are grouped in a subfolder named by the current date in yyyyMMdd form, created
        // the same way as the base folder.
        String imgPath = String.format("%s/%s", imgBase,  Common.getDate("yyyyMMdd"));
        try {
            // create path
            if (!new File(imgPath).exists()) {
                new File(imgPath).mkdir();
            } else if (!new File(imgPath).isDirectory()) {
                new File(imgPath).delete();
                new File(imgPath).mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The name is "imsi_" plus Common.getDate() plus the given extension, so two shots get
        // separate files only if getDate() returns a different value between calls.
        mFilename = String.format("%s/%s_%s.%s", imgPath, "imsi", Common.getDate(), org_ext);
        mFile = new File(mFilename);

        // Deletes any file already at the new path, so a leftover from an earlier run is not
        // mistaken for a fresh capture.
        removeTempFile();
    }

    public void removeTempFile() {
        try {
            if (!TextUtils.isEmpty(mFilename)) {
                new File(mFilename).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or overwrites mFilename with the JPEG bytes. The stream is closed by
     * try-with-resources, and any IOException returns false.
     */
    private boolean saveToFile(final byte[] capturedImage) {
        Log.e(TAG, "*** saveToFile: "+mFilename);
        boolean ret = true;
        try (OutputStream os = new FileOutputStream(mFilename)) {
            os.write(capturedImage);
        } catch (IOException e) {
            e.printStackTrace();
            ret =  false;
        }
        return ret;
    }

    /**
     * Reads a whole file into an array sized from File.length(). A missing file has length 0, so
     * an empty array is returned after the exception is printed.
     */
    private byte[] readFile(String source) {
        File sourceFile = new File(source);
        int size = (int) sourceFile.length();
        byte[] bytes = new byte[size];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(sourceFile));
            in.read(bytes, 0, bytes.length);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private void myFinish() {
        finish();
    }

    /**
     * Returns action 4 with the frame geometry for the caller to act on; photos already stored
     * stay in the shared map.
     */
    private void runBaseCamera() {
        Intent intent = new Intent();
        intent.putExtra("action", 4);
        intent.putExtra("boxinfo", getDotBoxInfo());
        intent.putExtra("result", 1);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Shows an alert with one OK button; the handler calls runBaseCamera when it receives message
     * 0 and ignores all other codes.
     */
    private void timerAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Common.alertMessage(CameraKitActivity.this, getResources().getString(R.string.app_name),
                        getResources().getString(R.string.retry_base_camera),
                        getResources().getString(R.string.btn_ok), new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                switch (msg.what) {
                                    case 0: runBaseCamera();
                                        break;

                                    default: ;
                                }
                            }
                        });
            }
        });
    }

    /**
     * Posted to the UI thread so the camera listener callbacks can call it. The button is red and
     * enabled while areWeFocused is true, and gray and disabled otherwise.
     */
    private void toggleShootButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btn = findViewById(R.id.camera_get_shot_btn);
                if (areWeFocused) {
                    btn.setBackgroundResource(R.drawable.rounded_red_bg_ov);
                    btn.setEnabled(true);
                } else {
                    btn.setBackgroundResource(R.drawable.rounded_gray_bg);
                    btn.setEnabled(false);
                }
            }
        });
    }

    /* ******************** 사진파일 정보를 앱에 저장 ******************** */

    private String getDotBoxInfo() {
        // Returns "containerW,containerH,boxW,boxH,1,boxX,boxY" from the measured sizes and the
        // box position, e.g. "1080,1920,800,400,1,140.0,760.0". The position prints as a float,
        // and the sizes are 0 if layout has not run yet.
        dotbox = findViewById(R.id.camera_get_area);
        FrameLayout container = findViewById(R.id.container);
        myLog.d(TAG, "getDotBoxInfo: view w:"+container.getMeasuredWidth()+", h:"+container.getMeasuredHeight());
        myLog.d(TAG, "getDotBoxInfo: box w:"+dotbox.getMeasuredWidth()+", h:"+dotbox.getMeasuredHeight());
        String ret = container.getMeasuredWidth()+","+container.getMeasuredHeight()
                +","+dotbox.getMeasuredWidth()+","+dotbox.getMeasuredHeight()
                +","+1 // orientation
                +","+dotbox.getX() // dotBoxRect.left
                +","+dotbox.getY(); // dotBoxRect.top
        myLog.d(TAG, "getDotBoxInfo: "+ret);
        return ret;
    }

    // return to existing activity
    private void resultPhoto() {
        // Does nothing when no photo is stored, which matches the submit button staying hidden in
        // that case.
        if (App.getCameraFnamesHash().size()>0) {
            Intent intent = new Intent();
            intent.putExtra("action", 2);
            // Keys "1".."n" become extras photo1..photoN; with 3 stored, photo1..photo3 are added
            // and max is 4, one past the last index.
            for (int i=1; i < App.getCameraFnamesHash().size() +1; i++) {
                intent.putExtra(String.format("photo%d", i), App.getCameraFnames(String.valueOf(i)));
            }
            intent.putExtra("max", App.getCameraFnamesHash().size() +1);
            intent.putExtra("boxinfo", getDotBoxInfo());
            intent.putExtra("result", 1);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    // store the shot photo; return the result once MAX_SHOT is reached, otherwise prepare the next shot
    private void resultPhoto(String fname) {
        // The new number is taken before the photo is added, so with 9 stored the photo goes in as
        // "10", and 10 >= MAX_SHOT returns the result.
        int last_seq = App.getCameraFnamesHash().size() + 1;
        addPhoto(last_seq, fname);

        if (last_seq>= MAX_SHOT) {
            resultPhoto();
        } else {
            // Below the limit, the submit button is shown and a new filename is prepared, so the
            // next capture does not overwrite the stored file; the label then moves to the next
            // number.
            if (last_seq>0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.camera_submit_btn).setVisibility(View.VISIBLE);
                    }
                });
            }

            // init photo file name
            initFilename("jpg");

            // update shot button
            updateButtonCount();
        }
    }
    // add photo file to hash table
    private void addPhoto(int fseq, String fname) {
        // The key is the shot number as a decimal string, matching the lookups in resultPhoto().
        App.setCameraFnames(String.valueOf(fseq), fname);
    }
    // update shot button
    private void updateButtonCount() {
        myLog.e(TAG, "*** updateButtonCount");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myLog.e(TAG, "*** updateButtonCount - thread");
                Button btn = findViewById(R.id.camera_get_shot_btn);
                // The label is the btn_shot_count string filled with the next shot number and
                // MAX_SHOT, e.g. "4" and "10" with 3 stored.
                btn.setText(getResources().getString(R.string.btn_shot_count,
                        String.valueOf(App.getCameraFnamesHash().size() + 1),
                        String.valueOf(MAX_SHOT)));
            }
        });
    }
}
