// Stand-in for the TMap SDK's TMapPOIItem (not served by any registry): a named place with an
// address and a position, and its distance in metres from another point.
package com.skt.Tmap;

public class TMapPOIItem {
    private final String name;
    private final String address;
    private final TMapPoint point;

    public TMapPOIItem(String name, String address, TMapPoint point) {
        this.name = name;
        this.address = address;
        this.point = point;
    }

    public String getPOIName() {
        return name;
    }

    public String getPOIAddress() {
        return address == null ? "" : address;
    }

    public TMapPoint getPOIPoint() {
        return point;
    }

    /** Distance in metres from the given point to this place. */
    public double getDistance(TMapPoint from) {
        return TMapPolyLine.distance(from, point);
    }
}
