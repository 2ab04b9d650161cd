/*
 * Carries the reply to an order sent to a driver using only the inherited reply fields; set
 * accepts any key and changes nothing.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class OrderToDriverResponse extends ResponseBase implements Serializable  {

    public String[] fields = new String[0];

    @Override
    public String toString() {
        return "OrderToDriverResponse{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    public void set(String key, String value) {
    }
}
