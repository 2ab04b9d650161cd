package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Asks for the photos stored for one call.
 */
public class CarPhotoRequest extends RequestBase implements Serializable {
    String responseId;
    String orderType;

    public CarPhotoRequest(Context context) {
        init(context);
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> param = getBaseParameter();

        param.put("response_id", responseId);
        param.put("order_type", orderType);

        return param;
    }

    @Override
    public String toString() {
        return "CarPhotoRequest{" +
                "responseId='" + responseId + '\'' +
                ", orderType='" + orderType + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
