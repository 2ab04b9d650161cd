/*
 * Builds the parameter map for a valet order action identified by responseId, with the order type
 * chosen from cancel, arrived, check or order. The Context constructor runs init, and the two
 * fields are then set before getRequestParameterMap is called.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class ValetCancelRequest extends RequestBase implements Serializable {

    /**
     * These are the four orderType values, sent as these exact strings.
     */
    public final static String VALET_CANCEL_ORDER_TYPE_CANCEL = "cancel";
    public final static String VALET_CANCEL_ORDER_TYPE_ARRIVED = "arrived";
    public final static String VALET_CANCEL_ORDER_TYPE_CHECK = "check";
    public final static String VALET_CANCEL_ORDER_TYPE_ORDER = "order";


    String orderType ;
    String responseId ;


    public ValetCancelRequest(Context context) {
        init(context);
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // Adds order_type and response_id to the base map, with null values for any field that was
        // not set.
        HashMap<String, Object> body = getBaseParameter();

        body.put("order_type", getOrderType());
        body.put("response_id", getResponseId());

        return body;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    @Override
    public String toString() {
        return "ValetCancelRequest{" +
                "orderType='" + orderType + '\'' +
                ", responseId='" + responseId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
