/*
 * Runs a full-screen camera screen that takes one JPEG and hands its path back to the calling
 * activity. setUI wires the buttons and a camera listener that enables the shoot button only after
 * an open or focus-moved event, and it prepares a dated target file. A shot goes from captureImage
 * through saveToFile into resultPhoto(String), which sets RESULT_OK and finishes. Every result
 * intent carries "action", "result" and the box geometry from getDotBoxInfo, so the caller can map
 * the on-screen guide box onto the photo.
 */
package com.melroto.valetdriver.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jameshong.camerakit.CameraKitError;
import com.jameshong.camerakit.CameraKitEvent;
import com.jameshong.camerakit.CameraKitEventCallback;
import com.jameshong.camerakit.CameraKitEventListener;
import com.jameshong.camerakit.CameraKitImage;
import com.jameshong.camerakit.CameraKitVideo;
import com.jameshong.camerakit.CameraView;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.widget.myLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class CameraKitOnceActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = CameraKitOnceActivity.class.getSimpleName();
    private Context mContext;
    private CameraView cameraView;

    private LinearLayout dotbox;

    /**
     * Only used as the denominator in the shoot button's "n of max" label.
     */
    private int MAX_SHOT = 1;
    private int fnameSeq;
    /**
     * Read back by resultPhoto() under keys "0", "1", … and turned into extras photo1, photo2, …
     */
    private HashMap<String, String> fnames;

    private File mFile;
    private String mFilename;

    private boolean areWeFocused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws, so the window
        // setup comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
            .setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.camerakit_get_quick);

        mContext = getBaseContext();
        fnames = new HashMap<String, String>();
        fnameSeq = 0;

        setUI();
    }

    private void setUI() {
        findViewById(R.id.camera_get_cancel_btn).setOnClickListener(this);
        findViewById(R.id.camera_get_base_btn).setOnClickListener(this);
        findViewById(R.id.camera_get_shot_btn).setOnClickListener(this);
        findViewById(R.id.camera_submit_btn).setOnClickListener(this);

        cameraView = findViewById(R.id.camera);
        // Any event other than camera-opened or focus-moved disables shooting until the next of
        // those two arrives.
        cameraView.addCameraKitListener(new CameraKitEventListener() {
            @Override
            public void onEvent(CameraKitEvent cameraKitEvent) {
                myLog.e(TAG, "*** onEvent type: " + cameraKitEvent.getType() + " message: " + cameraKitEvent.getMessage());
                // camera event && focused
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
                myLog.e(TAG, "*** onError: " + cameraKitError.getMessage());
                areWeFocused = false;
                toggleShootButton();
            }

            @Override
            public void onImage(CameraKitImage cameraKitImage) {
                byte[] jpeg = cameraKitImage.getJpeg();
                myLog.d(TAG, "*** onImage: size: " + jpeg.length);
            }

            @Override
            public void onVideo(CameraKitVideo cameraKitVideo) {
                myLog.e(TAG, "*** onVideo: " + cameraKitVideo.getVideoFile().getPath());
            }
        });

        /***
         * make file name
         */
        initFilename("jpg");
        // Runs after initFilename but doesn't depend on it; it only sets the button label from the
        // fnames count.
        updateButtonCount();
    }

    private void shotCamera() {
        /***
         * Shoot
         */
        myLog.d(TAG, "*** shotCamera!");
        // The callback saves the bytes and returns at once; if saving fails nothing is sent back
        // and the screen stays open.
        cameraView.captureImage(new CameraKitEventCallback<CameraKitImage>() {
            @Override
            public void callback(CameraKitImage event) {
                final byte[] capturedImage = event.getJpeg();
                myLog.d(TAG, "*** onImage: size: " + capturedImage.length);

                /***
                 * save to file
                 */
                if (saveToFile(capturedImage)) {
                    resultPhoto(mFilename);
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
        // The preview is started on every resume and stopped on every pause, so the camera is
        // released while the screen is hidden.
        cameraView.start();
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like cancel: the activity finishes without setResult, so the caller
        // receives RESULT_CANCELED.
        findViewById(R.id.camera_get_cancel_btn).performClick();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_submit_btn:
                resultPhoto();
                break;
            case R.id.camera_get_base_btn:
                runBaseCamera();
                break;
            case R.id.camera_get_cancel_btn:
                myFinish();
                break;
            case R.id.camera_get_shot_btn:
                shotCamera();
                break;
        }
    }

    /**
     * mkdir creates only the last folder, so the base folder must exist before the dated folder is
     * made beneath it. If a plain file sits where either folder should be, it is deleted and
     * replaced by a folder.
     */
    private void initFilename(String ext) {
        final String MEDIA_DIR_FILE_PATH = getResources().getString(R.string.path);
        final String path = String.format("%s/%s", Common.getStoragePath(getBaseContext()).getPath(), MEDIA_DIR_FILE_PATH);
        try {
            if (!new File(path).exists()) {
                new File(path).mkdir();
            } else {
                if (!new File(path).isDirectory()) {
                    new File(path).delete();
                    new File(path).mkdir();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String todayDir =  String.format("%s/%s", path, Common.getDate("yyyyMMdd"));
        try {
            if (!new File(todayDir).exists()) {
                new File(todayDir).mkdir();
            } else {
                if (!new File(todayDir).isDirectory()) {
                    new File(todayDir).delete();
                    new File(todayDir).mkdir();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any file already at the chosen name is deleted next, so the write in saveToFile starts
        // from an empty path.
        mFilename = String.format("%s/%s_%s.%s", todayDir, "imsi", Common.getDate(), ext);
        mFile = new File(mFilename);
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
     * Writes the whole JPEG to mFilename; the try-with-resources closes the stream either way, and
     * false is returned only on IOException.
     */
    private boolean saveToFile(final byte[] capturedImage) {
        /***
         * save to file
         */
        boolean saved;
        Log.e(TAG, "*** saveToFile: " + mFilename);
        try (FileOutputStream fos = new FileOutputStream(mFilename)) {
            fos.write(capturedImage);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }

        return saved;
    }

    private void myFinish() {
        /***
         * go Finish
         */
        this.finish();
    }

    private void runBaseCamera() {
        Intent intent = new Intent();
        // Action 4 carries the box geometry but no photo path.
        intent.putExtra("action", 4);
        intent.putExtra("boxinfo", getDotBoxInfo());
        intent.putExtra("result", 1);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    private void toggleShootButton() {
        // Posted to the UI thread because the camera listener may call this from another thread,
        // and views must only be touched on the main thread.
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

    /***
     * get Dotbox position, size
     */
    private String getDotBoxInfo() {
        // Returns seven comma-separated values: container width and height, box width and height,
        // a fixed 1, then the box's x and y. getX/getY are floats, so a 1080x1920 container with
        // an 800x600 box at (140, 660) gives "1080,1920,800,600,1,140.0,660.0". Measured sizes
        // read 0 if layout hasn't happened yet.
        dotbox = findViewById(R.id.camera_get_area);

        FrameLayout container = findViewById(R.id.container);

        myLog.d(TAG, "getDotBoxInfo: view w:" + container.getMeasuredWidth() + ", h:" + container.getMeasuredHeight());
        myLog.d(TAG, "getDotBoxInfo: box w:" + dotbox.getMeasuredWidth() + ", h:" + dotbox.getMeasuredHeight());

        String ret = container.getMeasuredWidth()
                + "," + container.getMeasuredHeight()
                + "," + dotbox.getMeasuredWidth()
                + "," + dotbox.getMeasuredHeight()
                + "," + 1
                + "," + dotbox.getX()
                + "," + dotbox.getY();

        myLog.d(TAG, "getDotBoxInfo: " + ret);

        return ret;
    }

    private void resultPhoto(String fname) {
        /***
         * go Finish
         */
        Intent intent = new Intent();
        // Action 2 with a single "photo" extra is the one-shot success result.
        intent.putExtra("action", 2);
        intent.putExtra("photo", fname);
        intent.putExtra("boxinfo", getDotBoxInfo());
        intent.putExtra("result", 1);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }


    private void resultPhoto() {
        /***
         * go Finish
         */
        if (fnameSeq > 0) {
            Intent intent = new Intent();
            intent.putExtra("action", 2);
            for (int i = 0; i < fnames.size(); i++) {
                intent.putExtra(String.format("photo%d", i + 1), fnames.get(String.valueOf(i)));
            }
            // "max" tells the caller how many photoN extras to read.
            intent.putExtra("max", fnames.size());
            intent.putExtra("boxinfo", getDotBoxInfo());
            intent.putExtra("result", 1);
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
    }

    private void updateButtonCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btn = findViewById(R.id.camera_get_shot_btn);
                if (null == fnames) {
                    // Recreated if null so the size call below can't fail.
                    fnames = new HashMap<String, String>();
                }
                // Shows the number of the next shot: with no stored names and MAX_SHOT 1, the
                // label gets "1" and "1".
                int cnt = fnames.size() + 1;
                btn.setText(getResources().getString(R.string.btn_shot_count, String.valueOf(cnt), String.valueOf(MAX_SHOT)));
            }
        });
    }

}
