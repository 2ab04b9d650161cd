// Stand-in for CameraKit's CameraView (not served by any registry). The real view drives the camera
// device and shows its preview; this one is a plain View standing in for the camera: start() opens
// it and sends "CKCameraOpenedEvent", and captureImage() hands back a real JPEG of a plain picture
// the size of the view. It shows a plain dark fill.
package com.jameshong.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CameraView extends View {
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final int PICTURE_COLOR = Color.rgb(0x60, 0x70, 0x80);

    private final ArrayList<CameraKitEventListener> listeners = new ArrayList<CameraKitEventListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean started;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addCameraKitListener(CameraKitEventListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        CameraKitEvent opened = new CameraKitEvent("CKCameraOpenedEvent", "camera opened");
        for (CameraKitEventListener listener : new ArrayList<CameraKitEventListener>(listeners)) {
            listener.onEvent(opened);
        }
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Takes a picture and hands it, on the main thread, to the callback and to the listeners. A
     * camera that is not started reports an error instead.
     */
    public void captureImage(final CameraKitEventCallback<CameraKitImage> callback) {
        if (!started) {
            CameraKitError error = new CameraKitError("camera is not started");
            for (CameraKitEventListener listener : new ArrayList<CameraKitEventListener>(listeners)) {
                listener.onError(error);
            }
            return;
        }

        int width = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
        int height = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        picture.recycle();
        final CameraKitImage image = new CameraKitImage(out.toByteArray());

        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                for (CameraKitEventListener listener : new ArrayList<CameraKitEventListener>(listeners)) {
                    listener.onImage(image);
                }
                if (callback != null) {
                    callback.callback(image);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            mainHandler.post(deliver);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0x20, 0x20, 0x20));
    }
}
