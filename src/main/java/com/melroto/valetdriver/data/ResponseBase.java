package com.melroto.valetdriver.data;

import java.io.Serializable;

/**
 * Fields every server reply carries. baseFields are their wire names, in the order setBase maps
 * them; a reply succeeded when responseYn is "Y".
 */
public class ResponseBase implements Serializable {
    public String[] baseFields = {"seq", "request_id", "response_yn", "message"};

    protected int seq;
    protected String requestId;
    protected String responseYn;
    protected String message;

    public ResponseBase() {
    }

    /**
     * Stores one base field by its wire name. A seq that is not a number is left as it was; other
     * names are ignored.
     */
    public void setBase(String key, String value) {
        if (baseFields[0].equals(key)) {
            try {
                seq = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (baseFields[1].equals(key)) {
            setRequestId(value);
        } else if (baseFields[2].equals(key)) {
            setResponseYn(value);
        } else if (baseFields[3].equals(key)) {
            setMessage(value);
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getResponseYn() {
        return responseYn;
    }

    public void setResponseYn(String responseYn) {
        this.responseYn = responseYn;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ResponseBase{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
