/*
 * Reports a finished payment for a driver. The payment kind (card through a safe number, cash, or
 * a stored card), the response id token and the driver id go under fixed keys on top of the base
 * parameters.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class PaymentCallbackRequest extends RequestBase implements Serializable {

    /**
     * These strings go out unchanged as order_type; setOrderType accepts any string.
     */
    public final static String ORDER_TYPE_CARD = "card";      //KSNET 안심번호를 이용한 카드결제 방식
    public final static String ORDER_TYPE_CASH = "cash";      //현금 결제 방식
    public final static String ORDER_TYPE_TERM = "term";      //KSNET 영구카드 이용한 카드결제 방식

    String responseId;    //응답취소 Key
    String orderType;     //처리된 결제 방식
    String driverIdx;     //(drop.request.driverIdx)

    /**
     * This is the only constructor, so every instance goes through init(context) first.
     */
    public PaymentCallbackRequest(Context context) {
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

    public String getDriverIdx() {
        return driverIdx;
    }

    public void setDriverIdx(String driverIdx) {
        this.driverIdx = driverIdx;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // All three keys are always added, with null for unset fields, and overwrite base
        // parameters of the same name.
        HashMap<String, Object> requestMap = getBaseParameter();

        requestMap.put("response_id", getResponseId());
        requestMap.put("order_type",getOrderType());
        requestMap.put("driver_idx",getDriverIdx());

        return requestMap;
    }

    @Override
    public String toString() {
        return "ToDriverRequest{" +
                "responseId='" + responseId + '\'' +
                ", orderType='" + orderType + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }

}
