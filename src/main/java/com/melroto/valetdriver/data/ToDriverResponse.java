/*
 * Carries only the ResponseBase status fields for a driver reply, because fields is empty and set
 * ignores every key.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class ToDriverResponse extends ResponseBase implements Serializable {
    public String[] fields = {
    };

    public void set(String key, String value) {
    }

    @Override
    public String toString() {
        return "ValetCancelResponse{" +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
