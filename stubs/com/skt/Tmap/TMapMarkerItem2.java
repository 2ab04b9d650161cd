// Stand-in for the TMap SDK's TMapMarkerItem2 (not served by any registry): a map marker that keeps
// its id, position, icon, anchor and callout area. Subclasses (widget/MarkerOverlay) override its
// members; the base draw puts the icon on the map at its anchor.
package com.skt.Tmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

public class TMapMarkerItem2 {
    private String id;
    private TMapPoint point;
    private Bitmap icon;
    private float anchorX = 0.5f;
    private float anchorY = 1.0f;
    private Rect calloutRect;

    public TMapMarkerItem2() {
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setTMapPoint(TMapPoint point) {
        this.point = point;
    }

    public TMapPoint getTMapPoint() {
        return point;
    }

    /** Anchor of the icon as fractions of its width and height (0.5, 1.0 = bottom centre). */
    public void setPosition(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    public void setCalloutRect(Rect rect) {
        calloutRect = rect;
    }

    public void draw(Canvas canvas, TMapView mapView, boolean showCallout) {
        Bitmap bitmap = getIcon();
        TMapPoint p = getTMapPoint();
        if (bitmap == null || p == null) {
            return;
        }
        int x = mapView.getRotatedMapXForPoint(p.getLatitude(), p.getLongitude());
        int y = mapView.getRotatedMapYForPoint(p.getLatitude(), p.getLongitude());
        canvas.drawBitmap(bitmap, x - bitmap.getWidth() * anchorX, y - bitmap.getHeight() * anchorY, null);
    }

    public boolean onSingleTapUp(PointF point, TMapView mapView) {
        return false;
    }
}
