/*
 * Reply to the order change or cancel request; it carries only the base response fields, so fields
 * is empty and set ignores every name.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class CancelOrderResponse extends ResponseBase implements Serializable {
    public String[] fields = new String[]{};

    public CancelOrderResponse() {
    }

    public void set(String field, String value) {
    }

    @Override
    public String toString() {
        return "CancelOrderResponse{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
