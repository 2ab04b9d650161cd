// Stand-in for the TMap SDK's TMapPolyLine (not served by any registry): an id, a line width and a
// list of points, whose length in metres is computed with the haversine formula.
package com.skt.Tmap;

import java.util.ArrayList;

public class TMapPolyLine {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private String id;
    private float lineWidth = 1f;
    private final ArrayList<TMapPoint> points = new ArrayList<TMapPoint>();

    public TMapPolyLine() {
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void addLinePoint(TMapPoint point) {
        points.add(point);
    }

    public ArrayList<TMapPoint> getLinePoint() {
        return points;
    }

    /**
     * Length of the line in metres: the sum of the great-circle distances between neighbouring
     * points.
     */
    public double getDistance() {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            total += distance(points.get(i - 1), points.get(i));
        }
        return total;
    }

    /** Haversine distance in metres between two points. */
    static double distance(TMapPoint a, TMapPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
