/*
 * Carries the reply to a member request using only the inherited reply fields; the constructors
 * fill them directly and set ignores every key.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class MemberResponse extends ResponseBase implements Serializable  {

    public String[] fields = new String[0];

    public MemberResponse() { }

    public MemberResponse(int _seq
            , String _requestId
            , String _responseYn
            , String _message) {

        seq = _seq;
        requestId = _requestId;
        responseYn = _responseYn;
        message = _message;
    }

    /**
     * Leaves seq as ResponseBase initializes it, unlike the four-argument form.
     */
    public MemberResponse(String _requestId, String _responseYn, String _message) {
        requestId = _requestId;
        responseYn = _responseYn;
        message = _message;
    }

    @Override
    public String toString() {
        return "MemberResponse{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * No key is handled, matching the empty fields array.
     */
    public void set(String key, String value) {
    }
}
