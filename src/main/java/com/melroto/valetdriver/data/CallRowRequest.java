/*
 * Builds the request map for a single call row, sending the base parameters plus response_id. The
 * Context constructor runs init for the base fields, and the response id is given through
 * setResponseId or the String constructor.
 */
package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class CallRowRequest extends RequestBase implements Serializable {
    String responseId;

    public CallRowRequest(Context context) {
        init(context);
    }

    /**
     * Sets only responseId and does not call init.
     */
    public CallRowRequest(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> param = getBaseParameter();

        // Put even when responseId is null.
        param.put("response_id", getResponseId());

        return param;
    }

    @Override
    public String toString() {
        return "CallRowRequest{" +
                "responseId='" + responseId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
