/*
 * Request that sends a driver's center, driver ids, position and an order type, added to the base
 * parameters from RequestBase. Coordinates are stored as strings, with double overloads that
 * convert for the caller. The order type is expected to be one of the three constants.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class WorkToDriverRequest extends RequestBase implements Serializable {
    String centerIdx;
    String driverIdx;
    /**
     * Kept as text so the double setters and String setters share one field. The value is sent in
     * the map exactly as stored.
     */
    String driverLat;
    String driverLon;
    String orderType; // off, on, rest

    /**
     * setOrderType does not check its argument, so any string, including null, is sent as
     * order_type.
     */
    public static final String ORDER_TODRIVER_ORDERTYPE_ON      = "on";
    public static final String ORDER_TODRIVER_ORDERTYPE_OFF  	= "off";
    public static final String ORDER_TODRIVER_ORDERTYPE_REST    = "rest";

    public WorkToDriverRequest(final Context ctx) {
        init(ctx);
    }

    public String getCenterIdx() {
        return centerIdx;
    }

    public void setCenterIdx(String centerIdx) {
        this.centerIdx = centerIdx;
    }

    public String getDriverIdx() {
        return driverIdx;
    }

    public void setDriverIdx(String driverIdx) {
        this.driverIdx = driverIdx;
    }

    public String getDriverLat() {
        return driverLat;
    }

    public void setDriverLat(String driverLat) {
        this.driverLat = driverLat;
    }

    /**
     * String.valueOf gives Java's double text, e.g. 37.5 becomes "37.5" and 0.00001 becomes
     * "1.0E-5".
     */
    public void setDriverLat(double driverLat) { this.driverLat = String.valueOf(driverLat); }

    public String getDriverLon() {
        return driverLon;
    }

    public void setDriverLon(String driverLon) {
        this.driverLon = driverLon;
    }

    /**
     * Same conversion as setDriverLat(double).
     */
    public void setDriverLon(double driverLon) { this.driverLon = String.valueOf(driverLon); }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * Adds five keys. Any field never set is put as null.
     */
    public HashMap<String, Object> getRequestParameterMap() {
        final HashMap<String, Object> params = getBaseParameter();
        params.put("center_idx", getCenterIdx());
        params.put("driver_idx", getDriverIdx());
        params.put("driver_lat", getDriverLat());
        params.put("driver_lon", getDriverLon());
        params.put("order_type", getOrderType());
        return params;
    }

    @Override
    public String toString() {
        return "WorkToDriverRequest{" +
                "centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", driverLat='" + driverLat + '\'' +
                ", driverLon='" + driverLon + '\'' +
                ", orderType='" + orderType + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo.toString() +
                '}';
    }
}
