/*
 * A request with no fields of its own: its parameter map is exactly the base parameters from
 * RequestBase, and toString prints only the inherited identifiers.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class AddDataRequest extends RequestBase implements Serializable {
    public AddDataRequest() {
    }

    /**
     * Runs the inherited init with the context before any parameters are read.
     */
    public AddDataRequest(Context mContext) {
        init(mContext);
    }

    public HashMap<String, Object> getRequestParameterMap() {
        return getBaseParameter();
    }

    @Override
    public String toString() {
        return "AddDataRequest{" +
                "requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                '}';
    }
}
