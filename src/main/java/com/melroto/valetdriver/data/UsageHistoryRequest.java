/*
 * Builds the parameter map for a usage history request: start and end timestamps, an order type
 * and an index string go on top of the base parameters. The object is created with a Context so
 * init runs, then given a range and ORDER_TYPE_LIST or ORDER_TYPE_DELETE before
 * getRequestParameterMap is called.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class UsageHistoryRequest extends RequestBase implements Serializable {
    /**
     * These are the two order types, and the chosen string is sent exactly as set.
     */
    public final static String ORDER_TYPE_LIST = "list";
    public final static String ORDER_TYPE_DELETE = "delete";

    /**
     * Both bounds stay at 0 until they are set.
     */
    long startTstamp;
    long endTstamp;
    String orderType;
    String orderIdxs;


    public UsageHistoryRequest(Context context) {
        init(context);
    }

    /**
     * Sets the range without calling init.
     */
    public UsageHistoryRequest(long startTstamp, long endTstamp) {
        this.startTstamp = startTstamp;
        this.endTstamp = endTstamp;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // Adds four keys to the base map, and unset strings are sent as null values.
        HashMap<String, Object> body = getBaseParameter();

        body.put("start_tstamp", getStartTstamp());
        body.put("end_tstamp", getEndTstamp());
        body.put("order_type", getOrderType());
        body.put("order_idxs", getOrderIdxs());

        return body;
    }

    public long getStartTstamp() {
        return startTstamp;
    }

    public void setStartTstamp(long startTstamp) {
        this.startTstamp = startTstamp;
    }

    public long getEndTstamp() {
        return endTstamp;
    }

    public void setEndTstamp(long endTstamp) {
        this.endTstamp = endTstamp;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderIdxs() {
        return orderIdxs;
    }

    public void setOrderIdxs(String orderIdxs) {
        this.orderIdxs = orderIdxs;
    }

    @Override
    public String toString() {
        return "UsageHistoryRequest{" +
                "startTstamp=" + startTstamp +
                ", endTstamp=" + endTstamp +
                ", orderType='" + orderType + '\'' +
                ", orderIdxs='" + orderIdxs + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo.toString() +
                '}';
    }
}
