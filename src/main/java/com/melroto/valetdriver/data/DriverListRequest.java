/*
 * Builds the driver-list request from the base parameters plus center_idx and driver_idx. The
 * Context constructor runs init, while the two-argument constructor sets only the identifiers and
 * skips init. Either way both keys are put into the map, with null when unset.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class DriverListRequest extends RequestBase implements Serializable {

    String centerIdx;
    String driverIdx;

    public DriverListRequest(Context context) {
        init(context);
    }

    public DriverListRequest(String centerIdx, String driverIdx) {
        this.centerIdx = centerIdx;
        this.driverIdx = driverIdx;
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

    /**
     * getBaseParameter supplies the map, so these two keys are added on top of whatever it already
     * holds.
     */
    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> param = getBaseParameter();

        param.put("center_idx", getCenterIdx());
        param.put("driver_idx", getDriverIdx());

        return param;
    }

    @Override
    public String toString() {
        return "DriverListRequest{" +
                "centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
