/*
 * Holds the payment history entries returned for a history request, alongside the ResponseBase
 * status fields. The list is filled either all at once with setPaymentHistoryList or one entry at
 * a time with addPaymentHistoryList, and is read back through the getter.
 */
package com.melroto.valetdriver.data;

import com.melroto.valetdriver.histories.PaymentHistoryData;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentHistoryResponse extends ResponseBase implements Serializable {
    /**
     * The array is empty, so set has no keys to match.
     */
    public String fields[] = {
    };

    private ArrayList<PaymentHistoryData> paymentHistoryDataList = new ArrayList<>();
    /**
     * Returns the internal list itself, so any change the caller makes shows up in this response.
     */
    public ArrayList<PaymentHistoryData> getPaymentHistoryList() {
        return paymentHistoryDataList;
    }
    public void setPaymentHistoryList(ArrayList<PaymentHistoryData> list) {
        // Clears the list first and then copies in the given entries, so the response keeps its
        // own list rather than holding the caller's.
        this.paymentHistoryDataList.clear();
        this.paymentHistoryDataList.addAll(list);
    }
    public void addPaymentHistoryList(PaymentHistoryData data) {
        this.paymentHistoryDataList.add(data);
    }

    /**
     * Does nothing, so every key is ignored.
     */
    public void set(String key, String value) {
    }

    @Override
    public String toString() {
        return "PaymentHistoryResponse{" +
                "paymentHistoryDataList=" + paymentHistoryDataList +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
