package com.melroto.valetdriver.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Surface;

import androidx.core.content.FileProvider;

import com.melroto.valetdriver.widget.myLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Photo helper of the camera screens. It starts the phone's camera app (request code 1000 for a
 * full-size capture into mImageCaptureUri, 1005 for a thumbnail in the "data" extra), keeps the
 * capture and product file names, decodes, scales, rotates and crops pictures, saves them as JPEG
 * and keeps the saved paths in order under the keys "0", "1", ...
 */
public class CameraUtil {
    private String TAG = CameraUtil.class.getSimpleName();

    /**
     * Request code of the full-size capture written to mImageCaptureUri.
     */
    public static final int PICK_FROM_CAMERA = 1000;
    /**
     * Request code of the capture that only returns a thumbnail in the "data" extra.
     */
    public static final int PICK_FROM_BASE_CAMERA = 1005;

    /**
     * Counts the names made by updateFileName, so two names made in the same millisecond differ.
     */
    private static int fileSeq = 0;

    private Activity activity;

    private File mImageCaptureFile;
    private Uri mImageCaptureUri;
    private Uri mProductPhotoUri;

    /**
     * Saved photo paths in the order they were added.
     */
    private Map<String, String> photos = new LinkedHashMap<>();

    public CameraUtil(Activity activity) {
        this.activity = activity;
        updateFileName();
    }

    /**
     * Makes a new unique name and points both Uris at files of that name in the cache dir:
     * "capture_..." is the camera app's output, "product_..." names the saved product photo.
     */
    public void updateFileName() {
        String name = System.currentTimeMillis() + "_" + (++fileSeq) + ".jpg";
        mImageCaptureFile = new File(activity.getCacheDir(), "capture_" + name);
        mImageCaptureUri = Uri.fromFile(mImageCaptureFile);
        mProductPhotoUri = Uri.fromFile(new File(activity.getCacheDir(), "product_" + name));
    }

    public Uri getmProductPhotoUri() {
        return mProductPhotoUri;
    }

    /**
     * A file Uri, so getPath() is the real path the camera app writes to.
     */
    public Uri getmImageCaptureUri() {
        return mImageCaptureUri;
    }

    /**
     * Opens the camera app to take a full-size photo into mImageCaptureUri. The camera app gets a
     * content Uri of the same file through the app's FileProvider
     * (authority "<package>.fileprovider").
     */
    public void doTakePhotoAction() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outputUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", mImageCaptureFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * Opens the camera app without an output file, so the result carries a thumbnail Bitmap in
     * the "data" extra.
     */
    public void doTakeBaseCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.startActivityForResult(intent, PICK_FROM_BASE_CAMERA);
    }

    /**
     * Writes the bitmap as a JPEG to path. Returns path, or "" when it could not be written.
     */
    public String SaveBitmapToFile(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                myLog.e(TAG, "*** SaveBitmapToFile compress failed: " + path);
                return "";
            }
            return path;
        } catch (IOException e) {
            myLog.e(TAG, "*** SaveBitmapToFile error: " + e.getMessage());
            return "";
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Map<String, String> getPhotos() {
        return photos;
    }

    public void addPhoto(String key, String path) {
        photos.put(key, path);
    }

    /**
     * The display rotation in degrees: 0, 90, 180 or 270.
     */
    public int getDisplayRotation() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The clockwise rotation in degrees that makes the JPEG at path upright, from its EXIF
     * orientation. 0 when the file has none or cannot be read.
     */
    public int getImageRotate(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            myLog.e(TAG, "*** getImageRotate error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The largest power of two that keeps both decoded sides at or above reqWidth x reqHeight.
     * options must hold the picture's outWidth and outHeight.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the picture at path scaled down to fit inside width x height, keeping its aspect
     * ratio. Smaller pictures keep their size. Returns null when the file is not a picture.
     *
     * @throws FileNotFoundException when there is no file at path
     */
    public Bitmap getResizedBitmap(int width, int height, String path) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(path, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = decodeStream(path, options);
        if (bitmap == null) return null;

        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale < 1) {
            int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }

    private Bitmap decodeStream(String path, BitmapFactory.Options options) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Size of the bitmap's pixels in bytes.
     */
    public int sizeOf(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /**
     * Cuts the camera screen's guide box out of the bitmap and returns it as a new bitmap; the
     * bitmap passed in is left as it is. The box comes in the bitmap's pixels, as the camera
     * screens compute it from boxinfo: boxWidth x boxHeight at boxLeft, boxTop. A box running
     * past an edge is moved back inside and cut to the bitmap's size. Without a box (no boxinfo,
     * so a zero width or height) the bitmap itself is returned.
     *
     * @param orientation the boxinfo orientation flag divided by ratio (positive: the ratio was
     *                    taken from the widths); only logged
     * @param ratio       screen pixels per bitmap pixel used for the box size; only logged
     */
    public Bitmap cropCenterBitmap(Bitmap bitmap, float boxWidth, float boxHeight, float orientation, float ratio, float boxLeft, float boxTop) {
        myLog.d(TAG, "*** cropCenterBitmap box w:" + boxWidth + ", h:" + boxHeight + ", left:" + boxLeft + ", top:" + boxTop
                + ", orientation:" + orientation + ", ratio:" + ratio);

        // A NaN or non-positive size means there is no box.
        if (!(boxWidth > 0) || !(boxHeight > 0)) {
            return bitmap;
        }

        int width = Math.min(Math.round(boxWidth), bitmap.getWidth());
        int height = Math.min(Math.round(boxHeight), bitmap.getHeight());
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        int left = Math.max(0, Math.min(Math.round(boxLeft), bitmap.getWidth() - width));
        int top = Math.max(0, Math.min(Math.round(boxTop), bitmap.getHeight() - height));

        myLog.d(TAG, "*** cropCenterBitmap crop: " + left + "," + top + " " + width + "x" + height);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /**
     * Rewrites the JPEG at path upright, following its EXIF orientation. The new file has no
     * orientation tag, so getImageRotate gives 0 for it afterwards. Upright or unreadable files
     * are left alone.
     */
    public void rotateBitmapFile(String path) {
        int rotate = getImageRotate(path);
        if (rotate == 0) return;

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        SaveBitmapToFile(rotated, path);
    }

    /**
     * Decodes the picture file at path; null when the path is empty or the file is unreadable.
     */
    public static Bitmap getBitmapFromPath(Context context, String path) {
        if (TextUtils.isEmpty(path)) return null;
        return BitmapFactory.decodeFile(path);
    }
}
