/*
 * Draws a CustomValetMarker view as a TMap marker in place of an icon bitmap. Each constructor
 * measures the view and lays it out once at its natural size. On every draw it is measured again,
 * the canvas is counter-rotated against the map's rotation, and the view is placed so its bottom
 * center sits on the marker's map point. Taps show the map's callout for this marker's ID.
 */
package com.melroto.valetdriver.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.skt.Tmap.TMapMarkerItem2;
import com.skt.Tmap.TMapPoint;
import com.skt.Tmap.TMapView;

/**
 * A map marker drawn from a CustomValetMarker view instead of an icon bitmap, turned so it stays
 * upright while the map rotates.
 */
public class MarkerOverlay extends TMapMarkerItem2 {
    private DisplayMetrics dm = null;
    private Context mContext = null;
    private CustomValetMarker balloonView = null;

    public MarkerOverlay(Context context, String title, int iconId) {
        super();

        mContext = context;
        dm = new DisplayMetrics();
        ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        // The view is never added to a parent, so measuring with UNSPECIFIED and laying it out at
        // the origin is what gives it a size and bounds to draw into.
        balloonView = new CustomValetMarker(mContext, title, null, iconId);
        balloonView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        balloonView.layout(0,0,balloonView.getMeasuredWidth(),balloonView.getMeasuredHeight());
    }

    public MarkerOverlay(Context context, String title, String address, int iconId) {
        super();

        mContext = context;
        dm = new DisplayMetrics();
        ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        // Same setup as the other constructor, but with an address passed to the marker view.
        balloonView = new CustomValetMarker(mContext, title, address, iconId);
        balloonView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        balloonView.layout(0,0,balloonView.getMeasuredWidth(),balloonView.getMeasuredHeight());
    }

    /**
     * These overrides only delegate to TMapMarkerItem2 and add no behaviour.
     */
    @Override
    public Bitmap getIcon() {
        return super.getIcon();
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        super.setIcon(bitmap);
    }

    @Override
    public void setTMapPoint(TMapPoint point) {
        super.setTMapPoint(point);
    }

    @Override
    public TMapPoint getTMapPoint() {
        return super.getTMapPoint();
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
    }

    @Override
    public void setCalloutRect(Rect rect) {
        super.setCalloutRect(rect);
    }

    @Override
    public void draw(Canvas canvas, TMapView mapView, boolean showCallout)
    {
        // Screen coordinates of the marker's point on the map as it is currently rotated.
        int x = mapView.getRotatedMapXForPoint( getTMapPoint().getLatitude(),  getTMapPoint().getLongitude());
        int y = mapView.getRotatedMapYForPoint( getTMapPoint().getLatitude(),  getTMapPoint().getLongitude());

        // save and restore keep the rotation and translation from carrying over to whatever the
        // map draws after this marker.
        canvas.save();

        // 지도가 회전된 만큼 반대 방향으로 캔버스를 회전
        canvas.rotate(0-mapView.getRotate(), mapView.getCenterPointX(), mapView.getCenterPointY());
        // 위치 이동: marker의 중앙 하단이 기준점
        balloonView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Puts the view's bottom center on the point: a 120x80 view at (500, 300) gets its
        // top-left corner at (440, 220).
        canvas.translate(x - balloonView.getMeasuredWidth()/2, y - balloonView.getMeasuredHeight());
        balloonView.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onSingleTapUp(PointF point, TMapView mapView)
    {
        mapView.showCallOutViewWithMarkerItemID(getID());
        return false;
    }

    /**
     * The listener is attached to the marker view itself, not to the map item.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        balloonView.setOnClickListener(listener);
    }
}
