/*
 * Builds the parameter map for a payment history request: a time range, an order type and an index
 * string are added on top of the base parameters from RequestBase. A caller creates it with a
 * Context so init runs, sets the range and either ORDER_TYPE_LIST or ORDER_TYPE_DELETE, and then
 * calls getRequestParameterMap.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class PaymentHistoryRequest extends RequestBase implements Serializable {
    /**
     * These are the values for orderType, which the map sends as plain strings.
     */
    public final static String ORDER_TYPE_LIST = "list";
    public final static String ORDER_TYPE_DELETE = "delete";

    /**
     * Both bounds are longs that default to 0 until they are set, so an untouched range goes out
     * as 0 to 0.
     */
    long startTstamp;
    long endTstamp;
    String orderType;
    /**
     * The order indexes are kept as one string and passed through unchanged, with no splitting or
     * checking here.
     */
    String orderIdxs;


    public PaymentHistoryRequest(Context context) {
        init(context);
    }

    /**
     * Stores only the range and does not call init, unlike the Context constructor.
     */
    public PaymentHistoryRequest(long startTstamp, long endTstamp) {
        this.startTstamp = startTstamp;
        this.endTstamp = endTstamp;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // Adds four keys to the base map; an unset string field is still put, as a null value,
        // because HashMap accepts nulls.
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
