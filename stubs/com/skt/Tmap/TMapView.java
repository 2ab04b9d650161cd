// Stand-in for the TMap SDK's TMapView (not served by any registry). The real view renders map
// tiles; this one is a plain View that keeps the map state the app works with (markers and paths
// by id, centre, zoom), fires the "scroll/zoom ended" callback after each move, and draws only a
// plain background with the paths and markers on it.
package com.skt.Tmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TMapView extends View {

    public interface OnDisableScrollWithZoomLevelCallback {
        void onDisableScrollWithZoomLevelEvent(float zoom, TMapPoint centerPoint);
    }

    private static final int MIN_ZOOM = 6;
    private static final int MAX_ZOOM = 19;
    private static final int TILE_SIZE = 256;

    private String apiKey;
    private String language;
    private boolean trackingMode;
    private int zoomLevel = 15;
    // The map opens over Seoul until it is moved.
    private double centerLat = 37.5666;
    private double centerLon = 126.9784;
    private String callOutMarkerId;

    private final LinkedHashMap<String, TMapMarkerItem2> markers = new LinkedHashMap<String, TMapMarkerItem2>();
    private final LinkedHashMap<String, TMapPolyLine> paths = new LinkedHashMap<String, TMapPolyLine>();

    private OnDisableScrollWithZoomLevelCallback moveEndListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable moveEnded = new Runnable() {
        @Override
        public void run() {
            if (moveEndListener != null) {
                moveEndListener.onDisableScrollWithZoomLevelEvent(zoomLevel, getCenterPoint());
            }
        }
    };

    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TMapView(Context context) {
        super(context);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
    }

    public void setSKTMapApiKey(String key) {
        apiKey = key;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTrackingMode(boolean trackingMode) {
        this.trackingMode = trackingMode;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setOnDisableScrollWithZoomLevelListener(OnDisableScrollWithZoomLevelCallback listener) {
        moveEndListener = listener;
    }

    public TMapPoint getCenterPoint() {
        return new TMapPoint(centerLat, centerLon);
    }

    public void setCenterPoint(double longitude, double latitude, boolean animate) {
        centerLat = latitude;
        centerLon = longitude;
        mapMoved();
    }

    /** Centres the map on the box and takes the largest zoom at which the whole box fits. */
    public void zoomToTMapPoint(TMapPoint leftTop, TMapPoint rightBottom) {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        double spanX = Math.abs(worldX(leftTop.getLongitude(), 0) - worldX(rightBottom.getLongitude(), 0));
        double spanY = Math.abs(worldY(leftTop.getLatitude(), 0) - worldY(rightBottom.getLatitude(), 0));
        int zoom = MAX_ZOOM;
        while (zoom > MIN_ZOOM && (spanX * (1 << zoom) > width || spanY * (1 << zoom) > height)) {
            zoom--;
        }
        zoomLevel = zoom;
        centerLat = (leftTop.getLatitude() + rightBottom.getLatitude()) / 2d;
        centerLon = (leftTop.getLongitude() + rightBottom.getLongitude()) / 2d;
        mapMoved();
    }

    public void addTMapPath(TMapPolyLine polyLine) {
        paths.put(polyLine.getID(), polyLine);
        invalidate();
    }

    public TMapPolyLine getPolyLineFromID(String id) {
        return paths.get(id);
    }

    public void removeTMapPath() {
        paths.clear();
        invalidate();
    }

    public void addMarkerItem2(String id, TMapMarkerItem2 item) {
        item.setID(id);
        markers.put(id, item);
        invalidate();
    }

    public void removeMarkerItem2(String id) {
        markers.remove(id);
        if (id != null && id.equals(callOutMarkerId)) {
            callOutMarkerId = null;
        }
        invalidate();
    }

    /** Marks the marker whose callout is open; this stand-in draws no callout. */
    public void showCallOutViewWithMarkerItemID(String id) {
        callOutMarkerId = markers.containsKey(id) ? id : null;
    }

    public int getRotatedMapXForPoint(double latitude, double longitude) {
        return (int) Math.round(worldX(longitude, zoomLevel) - worldX(centerLon, zoomLevel)) + getCenterPointX();
    }

    public int getRotatedMapYForPoint(double latitude, double longitude) {
        return (int) Math.round(worldY(latitude, zoomLevel) - worldY(centerLat, zoomLevel)) + getCenterPointY();
    }

    /** Map rotation in degrees; this stand-in's map always points north. */
    public float getRotate() {
        return 0f;
    }

    public int getCenterPointX() {
        return getWidth() / 2;
    }

    public int getCenterPointY() {
        return getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE0));

        for (TMapPolyLine line : paths.values()) {
            pathPaint.setStrokeWidth(line.getLineWidth());
            ArrayList<TMapPoint> points = line.getLinePoint();
            for (int i = 1; i < points.size(); i++) {
                TMapPoint a = points.get(i - 1);
                TMapPoint b = points.get(i);
                canvas.drawLine(getRotatedMapXForPoint(a.getLatitude(), a.getLongitude()),
                        getRotatedMapYForPoint(a.getLatitude(), a.getLongitude()),
                        getRotatedMapXForPoint(b.getLatitude(), b.getLongitude()),
                        getRotatedMapYForPoint(b.getLatitude(), b.getLongitude()), pathPaint);
            }
        }

        for (TMapMarkerItem2 item : new ArrayList<TMapMarkerItem2>(markers.values())) {
            item.draw(canvas, this, item.getID() != null && item.getID().equals(callOutMarkerId));
        }
    }

    /** A move has ended: redraw and tell the listener once, after the current work on the main thread. */
    private void mapMoved() {
        invalidate();
        handler.removeCallbacks(moveEnded);
        handler.post(moveEnded);
    }

    // Web Mercator pixel coordinates at the given zoom level.
    private static double worldX(double longitude, int zoom) {
        return (longitude + 180d) / 360d * TILE_SIZE * (1 << zoom);
    }

    private static double worldY(double latitude, int zoom) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * (1 << zoom);
    }
}
