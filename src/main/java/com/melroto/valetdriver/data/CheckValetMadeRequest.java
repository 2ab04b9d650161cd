/*
 * Builds a request that sends the base parameters plus response_id. Its only constructor takes a
 * Context and runs init. The response id must be set with setResponseId before
 * getRequestParameterMap, or null is sent.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class CheckValetMadeRequest extends RequestBase implements Serializable {
    String responseId;

    public CheckValetMadeRequest(Context context) {
        init(context);
    }

    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> param = getBaseParameter();

        param.put("response_id", getResponseId());

        return param;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    @Override
    public String toString() {
        return "CheckValetMadeRequest{" +
                "responseId='" + responseId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }

}
