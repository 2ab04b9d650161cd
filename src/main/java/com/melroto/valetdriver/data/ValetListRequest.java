/*
 * Request for valets around a point: the base parameters from RequestBase are extended with the
 * location and range. Set the coordinates and range before calling getRequestParameterMap, since
 * it reads the current field values at that moment.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class ValetListRequest extends RequestBase implements Serializable {

    /**
     * All three default to 0 when never set, and are then sent as 0.
     */
    double locationLat;
    double locationLon;
    int requestRange;

    public ValetListRequest(final Context ctx) {
        init(ctx);
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // The values go into the map autoboxed as Double and Integer under the location_lat,
        // location_lon and request_range keys.
        final HashMap<String, Object> params = getBaseParameter();
        params.put("location_lat", getLocationLat());
        params.put("location_lon", getLocationLon());
        params.put("request_range", getRequestRange());
        return params;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }

    public double getLocationLon() {
        return locationLon;
    }

    public void setLocationLon(double locationLon) {
        this.locationLon = locationLon;
    }

    public int getRequestRange() {
        return requestRange;
    }

    public void setRequestRange(int requestRange) {
        this.requestRange = requestRange;
    }

    @Override
    public String toString() {
        return "ValetListRequest{" +
                "locationLat=" + locationLat +
                ", locationLon=" + locationLon +
                ", requestRange=" + requestRange +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
