/*
 * Request with no fields of its own: the constructor runs RequestBase.init with the Context, and
 * the parameter map is exactly the base parameters.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class ValetDriverInfoRequest extends RequestBase implements Serializable {

    public ValetDriverInfoRequest(final Context ctx) {
        init(ctx);
    }

    /**
     * Adds nothing to what getBaseParameter builds.
     */
    public HashMap<String, Object> getRequestParameterMap() {
        return getBaseParameter();
    }

    @Override
    public String toString() {
        return "ValetDriverInfoRequest{" +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
