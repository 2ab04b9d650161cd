/*
 * Request that carries a response_id plus an address, coordinates, release time and memo. These
 * are merged into the base parameters from RequestBase. Each value is read when
 * getRequestParameterMap runs, so the setters must be called first.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class ValetReleaseRequest extends RequestBase implements Serializable {
    /**
     * Sent under the same key name, response_id, that ValetData parses.
     */
    String responseId;
    String reqAddr;
    /**
     * Coordinates default to 0.0 and are sent as 0.0 if never set.
     */
    double reqLat;
    double reqLon;
    String reqReleaseTime;
    String reqMemo;

    public ValetReleaseRequest(final Context ctx) {
        init(ctx);
    }

    /**
     * Adds six keys. Unset String fields are put as null values, and lat/lon are autoboxed to
     * Double.
     */
    public HashMap<String, Object> getRequestParameterMap() {
        final HashMap<String, Object> params = getBaseParameter();
        params.put("response_id", getResponseId());
        params.put("req_addr", getReqAddr());
        params.put("req_lat", getReqLat());
        params.put("req_lon", getReqLon());
        params.put("req_release_time", getReqReleaseTime());
        params.put("req_memo", getReqMemo());
        return params;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getReqAddr() {
        return reqAddr;
    }

    public void setReqAddr(String reqAddr) {
        this.reqAddr = reqAddr;
    }

    public double getReqLat() {
        return reqLat;
    }

    public void setReqLat(double reqLat) {
        this.reqLat = reqLat;
    }

    public double getReqLon() {
        return reqLon;
    }

    public void setReqLon(double reqLon) {
        this.reqLon = reqLon;
    }

    public String getReqReleaseTime() {
        return reqReleaseTime;
    }

    public void setReqReleaseTime(String reqReleaseTime) {
        this.reqReleaseTime = reqReleaseTime;
    }

    public String getReqMemo() {
        return reqMemo;
    }

    public void setReqMemo(String reqMemo) {
        this.reqMemo = reqMemo;
    }

    @Override
    public String toString() {
        return "ValetReleaseRequest{" +
                "responseId='" + responseId + '\'' +
                ", reqAddr='" + reqAddr + '\'' +
                ", reqLat=" + reqLat +
                ", reqLon=" + reqLon +
                ", reqReleaseTime='" + reqReleaseTime + '\'' +
                ", reqMemo='" + reqMemo + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo + '}';
    }
}
