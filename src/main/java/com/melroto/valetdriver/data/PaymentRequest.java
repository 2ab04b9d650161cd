/*
 * Builds the parameter map for a card payment order: an approval or cancel code plus the customer
 * name, phone, card company, card number and expiry date are added on top of the base parameters.
 * The Context constructor runs init, while the other two only set fields; the six-argument one
 * fills every payment field at once before getRequestParameterMap is called.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class PaymentRequest extends RequestBase implements Serializable {
    /**
     * These are the codes for orderType, sent as an int under order_type.
     */
    public final static int ORDER_APPROVAL = 0;
    public final static int ORDER_CANCEL = 1;

    /**
     * Defaults to 0, which is ORDER_APPROVAL, if it is never set.
     */
    int     orderType;

    String  cName;                  //  customer name
    String  cPhone;                 //  customer phone
    String  cCard;                  //  카드사 정보
    String  cCardNumber;            //  카드번호
    String  cExpireDate;            //  카드 유효기간


    /**
     * Leaves every field at its default and does not call init.
     */
    public PaymentRequest() {

    }

    public PaymentRequest(Context context) {
        init(context);
    }

    /**
     * Takes the values in the same order as the map keys and does not call init.
     */
    public PaymentRequest(int orderType, String name, String phone, String card, String cardNumber, String expireDate) {
        this.orderType = orderType;
        this.cName = name;
        this.cPhone = phone;
        this.cCard = card;
        this.cCardNumber = cardNumber;
        this.cExpireDate = expireDate;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // Adds the six payment keys to the base map; any string field that was never set goes in
        // as a null value.
        HashMap<String, Object> body = getBaseParameter();

        body.put("order_type", getOrderType());
        body.put("c_name", getcName());
        body.put("c_phone", getcPhone());
        body.put("c_card", getcCard());
        body.put("c_card_number", getcCardNumber());
        body.put("c_expire_date", getcExpireDate());

        return body;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getcName() {
        return cName;
    }

    public void setcName(String cName) {
        this.cName = cName;
    }

    public String getcPhone() {
        return cPhone;
    }

    public void setcPhone(String cPhone) {
        this.cPhone = cPhone;
    }

    public String getcCard() {
        return cCard;
    }

    public void setcCard(String cCard) {
        this.cCard = cCard;
    }

    public String getcCardNumber() {
        return cCardNumber;
    }

    public void setcCardNumber(String cCardNumber) {
        this.cCardNumber = cCardNumber;
    }

    public String getcExpireDate() {
        return cExpireDate;
    }

    public void setcExpireDate(String cExpireDate) {
        this.cExpireDate = cExpireDate;
    }

    @Override
    public String toString() {
        return "PaymentRequest{" +
                "orderType=" + orderType +
                ", cName='" + cName + '\'' +
                ", cPhone='" + cPhone + '\'' +
                ", requestId='" + requestId + '\'' +
                ", cCard='" + cCard + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", cCardNumber='" + cCardNumber + '\'' +
                ", requestType='" + requestType + '\'' +
                ", cExpireDate='" + cExpireDate + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
