/*
 * Builds the request that changes or cancels a dispatched order. It sends the base parameters with
 * center, driver, response id, order type, cancel message and parking cost. The cancel message is
 * URL-encoded as UTF-8 when set and kept that way, so the parameter map carries the encoded text
 * while getCancelMessageDecode gives back the readable form. The Context constructor runs init,
 * and the fields are then filled through setters before getRequestParameterMap.
 */
package com.melroto.valetdriver.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

/*
 * 배차 취소 API
 */
public class CancelOrderRequest extends RequestBase implements Serializable {
    /**
     * Values for order_type; nothing in this class checks that orderType is one of them.
     */
    public static final String CANCEL_ORDER_ORDERTYPE_DONE = "done";
    public static final String CANCEL_ORDER_ORDERTYPE_CANCEL = "cancel";
    public static final String CANCEL_ORDER_ORDERTYPE_DELETE = "delete";
    public static final String CANCEL_ORDER_ORDERTYPE_ALREADY = "already";
    public static final String CANCEL_ORDER_ORDERTYPE_DIRECT = "direct";
    public static final String CANCEL_ORDER_ORDERTYPE_APPROACHED = "approached";
    public static final String CANCEL_ORDER_ORDERTYPE_READY = "ready";
    public static final String CANCEL_ORDER_ORDERTYPE_START = "start";
    public static final String CANCEL_ORDER_ORDERTYPE_PARKED = "parked";

    String centerIdx;
    String driverIdx;
    String responseId;
    String orderType;
    String cancelMessage;
    /**
     * Sent as an int and stays 0 unless set.
     */
    int parkingCost;

    public CancelOrderRequest(Context context) {
        init(context);
    }

    /**
     * Does not call init; only the two identifiers are set.
     */
    public CancelOrderRequest(String centerIdx, String driverIdx) {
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

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    /**
     * Reverses the encoding done in setCancelMessage. Null or empty text is returned unchanged,
     * and a failed decode falls back to the stored encoded text. For example a stored "a+b%21"
     * decodes to "a b!".
     */
    public String getCancelMessageDecode() {
        String rtnStr = cancelMessage;

        if (!TextUtils.isEmpty(cancelMessage)) {
            try {
                rtnStr = URLDecoder.decode(cancelMessage, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return rtnStr;
    }

    /**
     * Encodes on every call, so text that is already encoded is encoded again: "%21" becomes
     * "%2521". Null or empty text is stored as given, and if encoding throws, the raw text
     * assigned on the next line stays.
     */
    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;

        // Stored URL-encoded
        if (!TextUtils.isEmpty(cancelMessage)) {
            try {
                this.cancelMessage = URLEncoder.encode(cancelMessage, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public int getParkingCost() {
        return parkingCost;
    }

    public void setParkingCost(int parkingCost) {
        this.parkingCost = parkingCost;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> param = getBaseParameter();

        param.put("center_idx", getCenterIdx());
        param.put("driver_idx", getDriverIdx());
        param.put("response_id", getResponseId());
        param.put("order_type", getOrderType());
        // The encoded form is sent, not the decoded one.
        param.put("cancel_message", getCancelMessage());
        param.put("parking_cost", getParkingCost());

        return param;
    }

    @Override
    public String toString() {
        return "CancelOrderRequest{" +
                "centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", responseId='" + responseId + '\'' +
                ", orderType='" + orderType + '\'' +
                ", cancelMessage='" + cancelMessage + '\'' +
                ", parkingCost=" + parkingCost +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }

}
