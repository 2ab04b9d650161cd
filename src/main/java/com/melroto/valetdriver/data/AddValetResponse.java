/*
 * A response type that adds no fields to ResponseBase: its fields array is empty, set stores
 * nothing, and toString prints only the inherited seq, request id, flag and message.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class AddValetResponse extends ResponseBase implements Serializable {
    public String[] fields = {};

    @Override
    public String toString() {
        return "CancelOrderResponse{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    public void set(String name, String data) {

    }
}
