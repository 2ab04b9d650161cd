/*
 * Lets a driver take parking photos for an order, saves each processed image in the app cache, and
 * uploads them all before returning to the caller. Tapping a photo slot runs openCameraShot. That
 * starts CameraKitActivity on Lollipop and later, or CameraUtil's capture on older devices.
 * onActivityResult then routes each result to one of three processImage overloads. These post
 * their work to a main-thread Handler, rotate the image (the file cases also decode and crop it)
 * and pass it to setParkingPhoto, which saves a cache file and records its path in cameraUtil's
 * photo map. The complete button needs REQUIRE_PHOTO_COUNT saved photos; sendAddValetDataPhoto
 * then sends one ParkingPhotoTask per map entry and finishes only after reqSendPhoto counts down
 * to zero.
 */
package com.melroto.valetdriver.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melroto.valetdriver.App;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.calllist.CallListData;
import com.melroto.valetdriver.data.CancelOrderRequest;
import com.melroto.valetdriver.data.ParkingPhotoRequest;
import com.melroto.valetdriver.data.ParkingPhotoResponse;
import com.melroto.valetdriver.task.ParkingPhotoTask;
import com.melroto.valetdriver.type.LatLng;
import com.melroto.valetdriver.widget.myLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The activity is its own click listener; onClick dispatches on the view id.
 */
public class CameraQuickActivity extends AppCompatActivity implements View.OnClickListener{
    private String  TAG = CameraQuickActivity.class.getSimpleName();

    /**
     * Minimum number of saved photos before complete will upload. It also fills the
     * camera_shot_limit message, where it is formatted with grouping, so it shows as "2".
     */
    private int     REQUIRE_PHOTO_COUNT = 2;

    /**
     * Created in onCreate and never replaced. It names the capture files, holds the capture URIs
     * read in onActivityResult, and owns the map of saved photo paths that the complete button
     * counts and the upload walks through.
     */
    private CameraUtil          cameraUtil;
    private int                 action;
    /**
     * Photos still waiting for a successful upload. It is set to the map size when complete is
     * clicked and goes down by one with each successful ParkingPhotoTask response.
     */
    private int                 reqSendPhoto = 0;

    /**
     * Order from the launching intent. Its ids fill every ParkingPhotoRequest, and setResultData
     * hands it back unchanged.
     */
    private CancelOrderRequest  orderRequest;
    /**
     * Built from the intent's lat and lon extras and attached to each upload request when present.
     */
    private LatLng              currentLocation;

    /**
     * Carried through untouched and returned to the caller with the result.
     */
    private CallListData        callListData;
    private ArrayList<Bitmap>   photoBitmaps;
    /**
     * Slot image the user tapped last. Results for PICK_FROM_BASE_CAMERA and PICK_FROM_CAMERA are
     * drawn into it and saved under its view id.
     */
    private ImageView           currentPhotoView;

    /**
     * photoBitmaps and cameraUtil are created before setUI, so the click handlers wired there
     * always find cameraUtil set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_new);

        photoBitmaps = new ArrayList<>();
        cameraUtil = new CameraUtil(this);

        setUI();
    }

    /**
     * Reads the launch extras first and then wires the clicks. The upload later depends on
     * orderRequest from these extras.
     */
    private void setUI() {
        if(getIntent() != null) {
            orderRequest = (CancelOrderRequest) getIntent().getSerializableExtra("order_request");
            callListData = (CallListData) getIntent().getSerializableExtra("calllistdata");
            // The "action" extra defaults to 300 when absent; onActivityResult overwrites this
            // field from each returned result that carries data.
            action = getIntent().getIntExtra("action", 300);

            // Missing coordinates fall back to 0.0. currentLocation is therefore set whenever an
            // intent exists, and uploads then carry (0, 0).
            double lat = getIntent().getDoubleExtra("lat", 0.0);
            double lon = getIntent().getDoubleExtra("lon", 0.0);
            currentLocation = new LatLng(lat, lon);
        }


        findViewById(R.id.sub_top_back_btn_box).setOnClickListener(this);
        findViewById(R.id.sub_top_right_cmd).setOnClickListener(this);

        findViewById(R.id.camera_back_btn).setOnClickListener(this);
        findViewById(R.id.camera_complete_btn).setOnClickListener(this);

        findViewById(R.id.sub_top_back_btn_box).setVisibility(View.VISIBLE);

        // The detail box and the top-right command get this listener, but onClick has no case for
        // them, so clicking them does nothing. Only the close button hides the detail box.
        findViewById(R.id.camera_detail_view_box).setOnClickListener(this);
        findViewById(R.id.camera_detail_view_close_btn).setOnClickListener(this);
        findViewById(R.id.add_valet_photo1_btn).setOnClickListener(this);
        findViewById(R.id.add_valet_photo2_btn).setOnClickListener(this);
    }

    /**
     * updateFileName runs before either path, so the next capture gets a fresh name. On Lollipop
     * and later, the App's stored camera file names are cleared and CameraKitActivity is started
     * with request code 1, which onActivityResult handles in its case 1.
     */
    private void openCameraShot() {
        cameraUtil.updateFileName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            App.clearCameraFnames();

            Intent cameraIntent = new Intent(CameraQuickActivity.this, CameraKitActivity.class);
            startActivityForResult(cameraIntent, 1);
        } else {
            cameraUtil.doTakePhotoAction();
        }
    }


    /**
     * Returns the number of saved photos, not of uploaded ones, with the unchanged order and list
     * data, then finishes. Its only caller is the last successful upload response.
     */
    private void setResultData() {
        Intent newIntent = new Intent();
        newIntent.putExtra("photos", cameraUtil.getPhotos().size());
        newIntent.putExtra("order_request", orderRequest);
        newIntent.putExtra("calllistdata", callListData);
        setResult(RESULT_OK, newIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each slot button records which ImageView receives the next photo before opening the camera,
     * because the result arrives later in onActivityResult with no slot information.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.add_valet_photo1_btn: {
                currentPhotoView = findViewById(R.id.add_valet_photo1);
                openCameraShot();
                break;
            }
            case R.id.add_valet_photo2_btn: {
                currentPhotoView = findViewById(R.id.add_valet_photo2);
                openCameraShot();
                break;
            }
            case R.id.camera_back_btn: {
                finish();
                break;
            }
            case R.id.camera_complete_btn: {
                // reqSendPhoto is reset from the map size on every click, so each press starts a
                // fresh count. Example: with one photo saved, 1 < 2 shows the limit alert and
                // nothing is sent; with two saved, both are uploaded.
                reqSendPhoto = cameraUtil != null ? cameraUtil.getPhotos().size() : 0;
                if(reqSendPhoto < REQUIRE_PHOTO_COUNT) {
                    Common.alertMessage(this,
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.camera_shot_limit, String.format("%,d", REQUIRE_PHOTO_COUNT)),
                            getResources().getString(R.string.btn_ok),
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                }
                            });
                } else {
                    sendAddValetDataPhoto(orderRequest);
                }
                break;
            }

            case R.id.camera_detail_view_close_btn: {
                findViewById(R.id.camera_detail_view_box).setVisibility(View.GONE);
                break;
            }
            case R.id.sub_top_back_btn_box: {
                finish();
                break;
            }
        }
    }

    /**
     * Maps a slot's ImageView id to its progress indicator and applies show, a View visibility
     * such as VISIBLE or GONE; any other id is ignored. runOnUiThread lets callers on any thread
     * use it, and on the main thread it runs at once.
     */
    private void handleProgress(int id, int show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    case R.id.add_valet_photo1: {
                        findViewById(R.id.add_valet_photo1_progress).setVisibility(show);
                        break;
                    }
                    case R.id.add_valet_photo2: {
                        findViewById(R.id.add_valet_photo2_progress).setVisibility(show);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Handles a Bitmap delivered directly in the result extras. It is rotated by the current
     * display rotation, not by file metadata, then shown and saved into the given slot. A null
     * bitmap only shows a toast and leaves the slot unchanged.
     */
    private void processImage(final Bitmap bimage, final ImageView parkPhotoView) {
        if (bimage != null) {
            // A Handler built without a Looper binds to the calling thread's Looper. From
            // onActivityResult that is the main thread, so the work runs there after the current
            // callback returns.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // setParkingPhoto hides this spinner again once the file has been handled.
                    handleProgress(parkPhotoView.getId(), View.VISIBLE);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(cameraUtil.getDisplayRotation());
                    // With filter set to true, createBitmap applies the rotation smoothly; at 90
                    // or 270 degrees the width and height swap.
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(bimage, 0, 0, bimage.getWidth(), bimage.getHeight(), matrix, true);

                    setParkingPhoto(rotatedBitmap, parkPhotoView);
                }
            });
        } else {
            Toast.makeText(CameraQuickActivity.this, "Photo data is empty!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes a captured file for one slot. It reads the file's rotation, loads a bitmap requested
     * at 600 by 600 through getResizedBitmap, rotates a copy, and passes the bounding box from the
     * camera screen to cropCenterBitmap.
     */
    private void processImage(final String picturePath, final String boxinfo, final ImageView parkPhotoView) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                handleProgress(parkPhotoView.getId(), View.VISIBLE);

                File file = new File(picturePath);
                int mImageSize = 600;
                // The rotation is read from the file before decoding and applied to the decoded
                // bitmap at the rotate step below.
                int imageRotate = cameraUtil.getImageRotate(picturePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile fills outWidth and outHeight in options, which calculateInSampleSize
                // reads together with the 600-pixel target.
                BitmapFactory.decodeFile(picturePath, options);

                options.inSampleSize = cameraUtil.calculateInSampleSize(options, mImageSize, mImageSize);
                Bitmap rotatedBitmap = null;
                float bheightscale = 0;
                float bwidthscale = 0;

                try {
                    bitmap = cameraUtil.getResizedBitmap(mImageSize, mImageSize, file.getAbsolutePath());
                    // An undecodable file gives no bitmap; finally then shows and saves nothing.
                    if(bitmap == null) return;

                    myLog.d(TAG, "*** bitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(bitmap)/1024));
                    myLog.d(TAG, "boxinfo==" + boxinfo);

                    // Parse bounding box
                    int container_w = 0;
                    int container_h = 0;
                    int box_w = 0;
                    int box_h = 0;
                    int box_orientation = 0;
                    float box_left = 0;
                    float box_top = 0;
                    if (!TextUtils.isEmpty(boxinfo)) {
                        // split(",") drops trailing empty strings, so a box string that ends in
                        // commas can yield fewer than seven fields.
                        String[] boxes = boxinfo.split(",");

                        // A box needs at least seven comma-separated fields: container w, h, box
                        // w, h, orientation, box left, top. With fewer fields, or an empty
                        // boxinfo, every value stays 0. A non-numeric field throws
                        // NumberFormatException, which the catch below does not handle.
                        if (boxes != null && boxes.length > 6) {

                            container_w = Integer.parseInt(boxes[0]);
                            container_h = Integer.parseInt(boxes[1]);
                            box_w = Integer.parseInt(boxes[2]);
                            box_h = Integer.parseInt(boxes[3]);
                            box_orientation = Integer.parseInt(boxes[4]);

                            box_left = Float.parseFloat(boxes[5]);
                            box_top = Float.parseFloat(boxes[6]);
                        }
                    }

                    Matrix matrix = new Matrix();
                    matrix.postRotate(imageRotate);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    if(rotatedBitmap == null) return;
                    // How many ratios should the thumbnail reduce
                    float containerLength	= box_orientation > 0 ? container_w : container_h;
                    float bitmapLength		= box_orientation > 0 ? rotatedBitmap.getWidth() : rotatedBitmap.getHeight();
                    // Orientation above 0 compares widths, otherwise heights. Example: box
                    // "1080,1920,400,300,0,100.0,200.0" on a 600x800 rotated bitmap gives ratio
                    // 1920/800 = 2.4, bwidthscale 1080/600 = 1.8 and bheightscale 2.4, so the crop
                    // gets a 166.7 x 125 box at 55.6, 83.3.
                    float ratio				= containerLength / bitmapLength;

                    bwidthscale = container_w / (float) rotatedBitmap.getWidth();
                    bheightscale = container_h / (float) rotatedBitmap.getHeight();
                    // Without a box, the container sizes stay 0 and ratio is 0. It falls back to
                    // 1, so the zero box sizes pass through unscaled.
                    if (ratio <= 0) {
                        ratio = 1;
                    }

                    myLog.d(TAG, "*** bitmap.getWidth():" + rotatedBitmap.getWidth() + ", bitmap.getHeight():" + rotatedBitmap.getHeight() + ", ratio=" + ratio);

                    // The box size and orientation are divided by ratio, while the origin uses the
                    // separate width and height factors.
                    cameraUtil.cropCenterBitmap(rotatedBitmap, box_w/ratio, box_h/ratio, box_orientation/ratio, ratio, box_left/bwidthscale, box_top/bheightscale);

                    myLog.d(TAG, "*** resultBitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(bitmap)/1024));
                    myLog.d(TAG, "*** resultBitmap image width x height: " + bitmap.getWidth() + " x " + bitmap.getHeight());

                } catch (FileNotFoundException e) {
                    // A missing file is only logged; the finally block still runs.
                    e.printStackTrace();
                } finally {
                    // The finally block shows and saves bitmap whenever decoding produced one,
                    // even if the box math threw partway through; without one the slot's spinner
                    // is hidden.
                    if(bitmap != null) {
                        setParkingPhoto(bitmap, parkPhotoView);
                    } else {
                        handleProgress(parkPhotoView.getId(), View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Batch variant for CameraKitActivity results. It runs the same decode, rotate and crop steps,
     * but bitmap is replaced by the crop, and the outcome goes to setParkingPhoto with the order
     * label instead of a slot. It shows no spinner itself, because onActivityResult already showed
     * the first slot's. A null result saves nothing and leaves that spinner as it is.
     */
    private void processImage(final String picturePath, final String boxinfo, final String order) {
        Handler handler = new Handler();
        // Each call posts separately, so a batch is processed one file per main-thread message, in
        // the order onActivityResult posted them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                File file = new File(picturePath);
                int mImageSize = 600;
                int imageRotate = cameraUtil.getImageRotate(picturePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapFactory.decodeFile(picturePath, options);

                options.inSampleSize = cameraUtil.calculateInSampleSize(options, mImageSize, mImageSize);
                Bitmap rotatedBitmap = null;
                float bheightscale = 0;
                float bwidthscale = 0;

                try {
                    bitmap = cameraUtil.getResizedBitmap(mImageSize, mImageSize, file.getAbsolutePath());
                    if(bitmap == null) return;

                    myLog.d(TAG, "*** bitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(bitmap)/1024));
                    myLog.d(TAG, "boxinfo==" + boxinfo);

                    // Parse bounding box
                    int container_w = 0;
                    int container_h = 0;
                    int box_w = 0;
                    int box_h = 0;
                    int box_orientation = 0;
                    float box_left = 0;
                    float box_top = 0;
                    if (!TextUtils.isEmpty(boxinfo)) {
                        String[] boxes = boxinfo.split(",");

                        if (boxes != null && boxes.length > 6) {

                            container_w = Integer.parseInt(boxes[0]);
                            container_h = Integer.parseInt(boxes[1]);
                            box_w = Integer.parseInt(boxes[2]);
                            box_h = Integer.parseInt(boxes[3]);
                            box_orientation = Integer.parseInt(boxes[4]);

                            box_left = Float.parseFloat(boxes[5]);
                            box_top = Float.parseFloat(boxes[6]);
                        }
                    }

                    Matrix matrix = new Matrix();
                    matrix.postRotate(imageRotate);
                    rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    if(rotatedBitmap == null) return;
                    // How many ratios should the thumbnail reduce
                    float containerLength	= box_orientation > 0 ? container_w : container_h;
                    float bitmapLength		= box_orientation > 0 ? rotatedBitmap.getWidth() : rotatedBitmap.getHeight();
                    float ratio				= containerLength / bitmapLength;

                    bwidthscale = container_w / (float) rotatedBitmap.getWidth();
                    bheightscale = container_h / (float) rotatedBitmap.getHeight();
                    if (ratio <= 0) {
                        ratio = 1;
                    }

                    myLog.d(TAG, "*** bitmap.getWidth():" + rotatedBitmap.getWidth() + ", bitmap.getHeight():" + rotatedBitmap.getHeight() + ", ratio=" + ratio);

                    // From here on, bitmap holds the crop, so the crop is what the finally block
                    // saves.
                    bitmap = cameraUtil.cropCenterBitmap(rotatedBitmap, box_w/ratio, box_h/ratio, box_orientation/ratio, ratio, box_left/bwidthscale, box_top/bheightscale);

                    myLog.d(TAG, "*** resultBitmap image size: " + String.format("%,d KB", cameraUtil.sizeOf(bitmap)/1024));
                    myLog.d(TAG, "*** resultBitmap image width x height: " + bitmap.getWidth() + " x " + bitmap.getHeight());

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an early return or an exception during parsing; only a
                    // bitmap that exists is saved.
                    if(bitmap != null) {
                        setParkingPhoto(bitmap, order);
                    }
                }
            }
        });
    }

    /**
     * Shows the bitmap in the slot and writes it to the app cache, named from the last path
     * segment of getmProductPhotoUri after updateFileName. The path is recorded only if
     * SaveBitmapToFile returned a non-empty one. A null view does nothing, not even hide the
     * spinner.
     */
    private void setParkingPhoto(Bitmap bitmap, ImageView imageView) {
        if(imageView != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);

            cameraUtil.updateFileName();
            String photoPath = this.getCacheDir()+ File.separator + cameraUtil.getmProductPhotoUri().getLastPathSegment();
            photoPath = cameraUtil.SaveBitmapToFile(bitmap, photoPath);

            if(!TextUtils.isEmpty(photoPath)){
                myLog.d(TAG, "**** FILE-KEY: " + String.valueOf(imageView.getId()) + ", PATH:" + photoPath);
                // The key is the slot's view id, so a retaken slot replaces its earlier photo.
                cameraUtil.addPhoto(String.valueOf(imageView.getId()), photoPath);
            }

            // The spinner is hidden whether or not the save worked. A failed save leaves the image
            // showing but adds nothing to the count that complete checks.
            handleProgress(imageView.getId(), View.GONE);
        }
    }

    /**
     * Uses the map size before insertion as the key, so batch photos get keys "0", "1", "2" and so
     * on when the map starts empty. Example: three files labelled "1/3", "2/3" and "3/3" each
     * replace the first slot's image and the count text, so the screen ends on the last file.
     */
    private void setParkingPhoto(final Bitmap bitmap, final String order) {
        cameraUtil.updateFileName();
        String photoPath = this.getCacheDir()+ File.separator + cameraUtil.getmProductPhotoUri().getLastPathSegment();
        photoPath = cameraUtil.SaveBitmapToFile(bitmap, photoPath);

        if(!TextUtils.isEmpty(photoPath)){
            myLog.d(TAG, "**** FILE-KEY: " + String.valueOf(cameraUtil.getPhotos().size()) + ", PATH:" + photoPath);
            cameraUtil.addPhoto(String.valueOf(cameraUtil.getPhotos().size()), photoPath);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = findViewById(R.id.add_valet_photo1);
                imageView.setImageBitmap(bitmap);
                TextView textView = findViewById(R.id.add_valet_count);
                textView.setText(order);
            }
        });

        // Called after each batch photo, so the first slot's spinner is hidden as soon as the
        // first file is done.
        handleProgress(R.id.add_valet_photo1, View.GONE);
    }


    /**
     * Without returned data, the result code stays 0 and boxinfo stays empty, so box parsing
     * leaves every field at 0. Results 1 and 3 are forced into case 1, so a CameraKitActivity
     * answer is handled there whatever request code it came with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent proxyData) {
        super.onActivityResult(requestCode, resultCode, proxyData);
        myLog.d(TAG, "*** onActivityResult: requestCode(" + requestCode + "), resultCode(" + resultCode + ")");

        int proxyResult = 0;
        String boxinfo = "";
        if(proxyData != null) {
            proxyResult = proxyData.getIntExtra("result", 0);
            action = proxyData.getIntExtra("action", 0);
            boxinfo = proxyData.getStringExtra("boxinfo");
        }

        if(proxyResult == 3 || proxyResult == 1) requestCode = 1;
        switch (requestCode) {
            case 1: {
                if(proxyData != null) {
                    // Actions 3 and 4 hand off to CameraUtil's own capture screens; action 2
                    // carries files that were already captured.
                    int act = proxyData.getIntExtra("action", 0);
                    if(act == 3) {
                        // Open CAMERA
                        cameraUtil.doTakePhotoAction();
                    } else if(act == 4) {
                        // Open Custom CAMERA
                        cameraUtil.doTakeBaseCamera();
                    }
                    else if(act == 2) {
                        // Switches the screen from the shot buttons to the batch text before
                        // processing starts.
                        findViewById(R.id.add_shot_btn_box).setVisibility(View.GONE);
                        findViewById(R.id.add_shot_text).setVisibility(View.VISIBLE);

                        handleProgress(R.id.add_valet_photo1, View.VISIBLE);
                        // max is the total reported by the camera screen and only labels the
                        // count. A missing max reads as 0, which gives labels such as "1/0".
                        int files = proxyData.getExtras().getInt("max");
                        // At most six files are read, photo1 to photo6, and the loop stops at the
                        // first missing key. Example: photo1 and photo2 set, photo3 absent, max 2:
                        // two files are processed, labelled "1/2" and "2/2".
                        for (int i = 1; i < 7; i++) {
                            String key = String.format("photo%d", i);
                            String data = proxyData.getExtras().getString(key);
                            String order = String.format("%d/%d", i, files);

                            if (TextUtils.isEmpty(data)) {
                                break;
                            }

                            // rotateBitmapFile runs now, before processImage posts its decode, so
                            // the posted work reads the file afterwards.
                            cameraUtil.rotateBitmapFile(data);
                            processImage(data, boxinfo, order);
                        }
                    }
                }
                break;
            }

            case CameraUtil.PICK_FROM_BASE_CAMERA: {
                // The image arrives as a Bitmap in the "data" extra. With no data or no extras,
                // processImage gets null and only shows its toast.
                Bitmap photo = (proxyData != null && proxyData.getExtras() != null) ? (Bitmap) proxyData.getExtras().get("data") : null;
                processImage(photo, currentPhotoView);
                break;
            }

            case CameraUtil.PICK_FROM_CAMERA: {
                // Simple Photo Capture; a cancelled capture leaves no file to read.
                if(resultCode != RESULT_OK) break;
                // rotateBitmapFile is applied to the capture file first; the file is then decoded
                // into the slot the user tapped, with whatever boxinfo this result carried.
                cameraUtil.rotateBitmapFile(cameraUtil.getmImageCaptureUri().getPath());
                processImage(cameraUtil.getmImageCaptureUri().getPath(), boxinfo, currentPhotoView);
                break;
            }
        }
    }


    /**
     * Sends one ParkingPhotoTask per saved photo, all at once, without waiting for earlier
     * responses; the shared reqSendPhoto counter ties the responses together. The guard repeats
     * the check from onClick, so a call with too few photos sends nothing.
     */
    private void sendAddValetDataPhoto(CancelOrderRequest currOrderRequest) {
        if(cameraUtil == null || reqSendPhoto < REQUIRE_PHOTO_COUNT) {
            return;
        }

        Map<String, String> photos = cameraUtil.getPhotos();
        Iterator<String> iPhotos = photos.keySet().iterator();

        while(iPhotos.hasNext()) {
            // Builds a new request for each photo. It takes the center, driver and response ids
            // from the order passed in and the order type from the orderRequest field; in the only
            // call these are the same object.
            ParkingPhotoRequest photoRequest = new ParkingPhotoRequest(this);
            photoRequest.setCenterIdx(currOrderRequest.getCenterIdx());
            photoRequest.setDriverIdx(currOrderRequest.getDriverIdx());
            photoRequest.setResponseId(currOrderRequest.getResponseId());
            photoRequest.setOrderType(orderRequest.getOrderType());

            // Coordinates are added only when a location exists.
            if(currentLocation != null) {
                photoRequest.setPhotoLat(currentLocation.getLatitude());
                photoRequest.setPhotoLon(currentLocation.getLongitude());
            }

            String key = iPhotos.next();
            myLog.d(TAG, "*** sendParkingPhoto(photo data without): " + photoRequest.toString());
            myLog.d(TAG, "*** sendParkingPhoto photo key: " + key + " value: " + photos.get(key));

            // The saved cache file is decoded again for sending. If that fails, the request still
            // goes out without photo data, and a successful response to it still counts down
            // reqSendPhoto.
            Bitmap photoBitmap = CameraUtil.getBitmapFromPath(this, photos.get(key));
            if(photoBitmap != null) {
                photoRequest.setPhotoData(photoBitmap);
                myLog.d(TAG, "*** sendParkingPhoto photo size : " + photoBitmap.getByteCount()/1024 + "KB");
            } else {
                myLog.e(TAG, "*** sendParkingPhoto photo is empty!");
            }

            // The Handler is created on the main thread in onClick, so responses arrive there,
            // where dialogs and setResultData can run. what 0 means success, 1 a response error
            // and 2 a connection issue; other values are ignored. The task is run with the site
            // URL and the photo request path taken from string resources.
            new ParkingPhotoTask(this, photoRequest, true,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            ParkingPhotoResponse responseData = (ParkingPhotoResponse) msg.obj;
                            // Only a successful response counts reqSendPhoto down, so the activity
                            // finishes with a result only once every photo was sent; after a
                            // failure it stays open and complete sends them again.
                            String alertMsg = null;
                            switch (msg.what) {
                                case 0: {
                                    // [The request has been successfully sent]
                                    if(--reqSendPhoto <= 0) {
                                        setResultData();
                                    }
                                    break;
                                }

                                case 1: {
                                    // [Response error]
                                    // NOTE: Show popup-alert
                                    if(responseData != null && !TextUtils.isEmpty(responseData.getMessage()) ) {
                                        // Uses the server's message when it has one, otherwise a
                                        // fixed text. The user stays on this screen and can press
                                        // complete again.
                                        alertMsg = responseData.getMessage();
                                    } else {
                                        alertMsg = "Response error!";
                                    }
                                    Common.alertMessage(CameraQuickActivity.this,
                                            getResources().getString(R.string.app_name),
                                            alertMsg,
                                            getResources().getString(R.string.btn_ok),
                                            new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    super.handleMessage(msg);
                                                }
                                            });
                                    break;
                                }

                                case 2: {
                                    // [Connection issue]
                                    Common.alertMessage(CameraQuickActivity.this,
                                            getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.conn_issue_desc2),
                                            getResources().getString(R.string.btn_ok),
                                            new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    super.handleMessage(msg);
                                                }
                                            });
                                    break;
                                }
                            }
                        }
                    }
            ).execute(
                    getResources().getString(R.string.url_site),
                    getResources().getString(R.string.url_request_photo)
                    );

        }
    }
}
