/*
 * Builds the parameter map for a driver's reply to a dispatch: a response id, an inbound or
 * outbound order type, an accept or deny value and a driver index are added on top of the base
 * parameters. A caller creates it with a Context so init runs, sets the four fields, and then
 * calls getRequestParameterMap.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class ToDriverRequest extends RequestBase implements Serializable {
    /**
     * These are the values for responseValue, sent as the strings "1" and "0" rather than as
     * booleans.
     */
    public static final String TODRIVER_RESPONSE_ACCEPT = "1";
    public static final String TODRIVER_RESPONSE_DENY = "0";

    /**
     * These are the values for orderType, also sent as strings.
     */
    public final static String TODRIVER_ORDER_TYPE_INBOUND = "1";
    public final static String TODRIVER_ORDER_TYPE_OUTBOUND = "2";


    String responseId;
    String orderType;
    String responseValue;
    String driverIdx;


    public ToDriverRequest(Context context) {
        init(context);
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

    public String getResponseValue() {
        return responseValue;
    }

    public void setResponseValue(String responseValue) {
        this.responseValue = responseValue;
    }

    public String getDriverIdx() {
        return driverIdx;
    }

    public void setDriverIdx(String driverIdx) {
        this.driverIdx = driverIdx;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // Puts each field as it was set; a field that was never set goes in as a null value.
        HashMap<String, Object> body = getBaseParameter();

        body.put("response_id", getResponseId());
        body.put("order_type", getOrderType());
        body.put("response_value", getResponseValue());
        body.put("driver_idx", getDriverIdx());

        return body;
    }

    @Override
    public String toString() {
        return "ToDriverRequest{" +
                "responseId='" + responseId + '\'' +
                ", orderType='" + orderType + '\'' +
                ", responseValue='" + responseValue + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
