/*
 * Collects the details of a valet order (user, center, driver, client coordinates, order type, car
 * number and mobile) and turns them into the parameter map sent with the request. Setters fill the
 * fields first, and getRequestParameterMap then adds them to the base parameters under their wire
 * keys. The car number is kept URL-encoded from the moment it is set, so the map and getCarNumber
 * carry the encoded form, while getCarNumberDecoding gives back the text as entered.
 */
package com.melroto.valetdriver.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class AddValetRequest extends RequestBase implements Serializable {
    public static final String ORDER_TYPE_DIRECT = "direct";
    String userIdx;
    String centerIdx;
    String driverIdx;
    String clientX;
    String clientY;
    String orderType;
    String carNumber;
    String userMobile;

    public AddValetRequest(Context mContext) {
        init(mContext);
    }

    /**
     * Every key is put whether or not it was set, so fields never set go into the map as null
     * values.
     */
    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> params = getBaseParameter();
        params.put("user_idx", getUserIdx());
        params.put("center_idx", getCenterIdx());
        params.put("driver_idx", getDriverIdx());
        params.put("client_X", getClientX());
        params.put("client_Y", getClientY());
        params.put("order_type", getOrderType());
        params.put("car_number", getCarNumber());
        params.put("user_mobile", getUserMobile());
        return params;
    }

    public String getUserIdx() {
        return userIdx;
    }

    public void setUserIdx(String userIdx) {
        this.userIdx = userIdx;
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

    public String getClientX() {
        return clientX;
    }

    public void setClientX(String clientX) {
        this.clientX = clientX;
    }

    /**
     * Stores the coordinate in String.valueOf form, so 37.5 becomes "37.5"; setClientY(double)
     * does the same for Y.
     */
    public void setClientX(double clientX) {
        this.clientX = String.valueOf(clientX);
    }

    public String getClientY() {
        return clientY;
    }

    public void setClientY(String clientY) {
        this.clientY = clientY;
    }

    public void setClientY(double clientY) {
        this.clientY = String.valueOf(clientY);
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getCarNumber() {
        return carNumber;
    }

    /**
     * Reverses the encoding done in setCarNumber, so "AB+12" decodes to "AB 12". A null or empty
     * value is returned as it is, and if decoding fails the stored encoded text is returned.
     */
    public String getCarNumberDecoding(){
        String tmpStr = carNumber;
        if(!TextUtils.isEmpty(tmpStr)) {
            try {
                tmpStr = URLDecoder.decode(carNumber, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return tmpStr;
    }

    /**
     * Assigns the raw value first so that null input, empty input or an encoding failure still
     * leaves the given text stored. Otherwise the value is replaced by its UTF-8 URL encoding, so
     * "AB 12" becomes "AB+12". Passing already encoded text encodes it again, so "AB+12" becomes
     * "AB%2B12".
     */
    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
        if(!TextUtils.isEmpty(carNumber)) {
            try {
                this.carNumber = URLEncoder.encode(carNumber, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public String getUserMobile() {
        return userMobile;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    @Override
    public String toString() {
        return "AddValetRequest{" +
                "userIdx='" + userIdx + '\'' +
                ", centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", clientX='" + clientX + '\'' +
                ", clientY='" + clientY + '\'' +
                ", orderType='" + orderType + '\'' +
                ", carNumber='" + carNumber + '\'' +
                ", userMobile='" + userMobile + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo.toString() +
                '}';
    }
}
