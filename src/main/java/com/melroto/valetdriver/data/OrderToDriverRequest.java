/*
 * Builds an order request addressed to one driver at one center, with an order type of in, out or
 * parallel handling and a response id token. Values are set through the constructors or setters.
 * getRequestParameterMap copies them under their wire keys on top of the base parameters.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class OrderToDriverRequest extends RequestBase implements Serializable {

    /**
     * Only these three codes are defined here; setOrderType accepts any string, and that string is
     * what gets sent.
     */
    public final static String ORDER_TODRIVER_ORDERTYPE_IN = "1";     //Order IN
    public final static String ORDER_TODRIVER_ORDERTYPE_OUT = "3";    //Order OUT
    public final static String ORDER_TODRIVER_ORDERTYPE_RECEPT = "5"; //Order 병렬 처리

    String centerIdx;         //센터 IDX
    String driverIdx;         //드라이버 IDX
    String responseId;        //응답취소 토큰
    String orderType;         //주문 타입

    public OrderToDriverRequest(Context context) {
        init(context);
    }

    /**
     * Sets only the two ids, without calling init(context); responseId and orderType stay null
     * until set.
     */
    public OrderToDriverRequest(String _centerIdx, String _driverIdx) {

        centerIdx = _centerIdx;
        driverIdx = _driverIdx;
    }

    public String getCenterIdx() { return centerIdx; }

    public void setCenterIdx(String centerIdx) { this.centerIdx = centerIdx; }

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

    public HashMap<String, Object> getRequestParameterMap() {
        // Each of the four keys is always added, with null for unset fields, and overwrites any
        // base parameter of the same name.
        HashMap<String, Object> requestMap = getBaseParameter();

        requestMap.put("center_idx",getCenterIdx());
        requestMap.put("driver_idx",getDriverIdx());
        requestMap.put("response_id",getResponseId());
        requestMap.put("order_type",getOrderType());

        return requestMap;
    }

    @Override
    public String toString() {
        return "OrderToDriverRequest{" +
                "centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", responseId='" + responseId + '\'' +
                ", orderType='" + orderType + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
