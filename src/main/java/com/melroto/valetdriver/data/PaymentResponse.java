/*
 * Carries only the ResponseBase status fields for a payment call, because fields is empty and set
 * ignores every key.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;
import java.util.Arrays;

public class PaymentResponse extends ResponseBase implements Serializable {
    public String[] fields = {
    };

    public void set(String key, String value) {
    }

    @Override
    public String toString() {
        // Because fields is empty, each fields entry prints as [].
        return "PaymentResponse{" +
                "fields=" + Arrays.toString(fields) +
                ", fields=" + Arrays.toString(fields) +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
