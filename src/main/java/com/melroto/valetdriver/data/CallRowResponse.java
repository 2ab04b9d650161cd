/*
 * Holds the reply for one call row: center and driver identifiers, the center's coordinates, and
 * the row itself as a CallListInfo. Each named field is pushed through set, which routes lat and
 * lon through the String overloads that parse text to doubles. The default constructor creates an
 * empty CallListInfo, so a freshly built instance has a row to fill and print.
 */
package com.melroto.valetdriver.data;

import android.text.TextUtils;

import java.io.Serializable;

/*
 * 배정리스트 API
 */
public class CallRowResponse extends ResponseBase implements Serializable {
    /**
     * set compares against these by index, so their order must stay in step with the branches
     * there.
     */
    public String[] fields = new String[]{
            "center_idx"
            , "driver_idx"
            , "driver_type"
            , "center_lat"
            , "center_lon"
    };

    String centerIdx;
    String driverIdx;
    String driverType;
    double centerLat;
    double centerLon;

    CallListInfo callListInfo;

    public CallRowResponse() {
        this.callListInfo = new CallListInfo();
    }

    public CallRowResponse(CallListInfo callListInfo) {
        this.callListInfo = callListInfo;
    }

    public CallListInfo getCallListInfo() {
        return callListInfo;
    }

    public void setCallListInfo(CallListInfo callListInfo) {
        this.callListInfo = callListInfo;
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

    public String getDriverType() {
        return driverType;
    }

    public void setDriverType(String driverType) {
        this.driverType = driverType;
    }

    public double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(double centerLat) {
        this.centerLat = centerLat;
    }

    /**
     * Empty or null text gives 0; other text goes through Double.parseDouble, which throws
     * NumberFormatException if it is not a number. For example "37.5" sets 37.5.
     */
    public void setCenterLat(String latStr) {
        setCenterLat(!TextUtils.isEmpty(latStr) ? Double.parseDouble(latStr) : 0);
    }

    public double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(double centerLon) {
        this.centerLon = centerLon;
    }

    public void setCenterLon(String lonStr) {
        setCenterLon(!TextUtils.isEmpty(lonStr) ? Double.parseDouble(lonStr) : 0);
    }

    /**
     * Matching ignores case; names not listed, and null, do nothing.
     */
    public void set(String field, String value) {
        if (fields[0].equalsIgnoreCase(field)) {
            setCenterIdx(value);
        } else if (fields[1].equalsIgnoreCase(field)) {
            setDriverIdx(value);
        } else if (fields[2].equalsIgnoreCase(field)) {
            setDriverType(value);
        } else if (fields[3].equalsIgnoreCase(field)) {
            setCenterLat(value);
        } else if (fields[4].equalsIgnoreCase(field)) {
            setCenterLon(value);
        }
    }

    @Override
    public String toString() {
        return "CallRowResponse{" +
                "centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", driverType='" + driverType + '\'' +
                ", centerLat=" + centerLat +
                ", centerLon=" + centerLon +
                ", callListInfo=" + callListInfo.toString() +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
