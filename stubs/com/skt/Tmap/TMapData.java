// Stand-in for the TMap SDK's TMapData (not served by any registry). The real class asks SK's
// route and geocoding servers; this one works offline: a route is the straight line between the
// two points, and an address is text made from the coordinates.
package com.skt.Tmap;

import java.io.IOException;
import java.util.Locale;

public class TMapData {

    public interface FindPathDataListenerCallback {
        void onFindPathData(TMapPolyLine polyLine);
    }

    public TMapData() {
    }

    /**
     * Finds a path from start to end and hands it to the callback once, on the calling thread.
     */
    public void findPathData(TMapPoint start, TMapPoint end, FindPathDataListenerCallback callback) {
        TMapPolyLine line = new TMapPolyLine();
        line.addLinePoint(new TMapPoint(start.getLatitude(), start.getLongitude()));
        line.addLinePoint(new TMapPoint(end.getLatitude(), end.getLongitude()));
        callback.onFindPathData(line);
    }

    /**
     * Reverse geocoding. Without a geocoding server the "address" is the coordinates as text.
     */
    public String convertGpsToAddress(double latitude, double longitude) throws IOException {
        return String.format(Locale.US, "위도 %.5f, 경도 %.5f", latitude, longitude);
    }
}
