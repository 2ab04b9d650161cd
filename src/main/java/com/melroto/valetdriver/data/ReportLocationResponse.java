/*
 * Carries only the ResponseBase status fields for a location report, with constructors that fill
 * them directly so a response can be built without parsing. The fields array is empty and set
 * ignores every key.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class ReportLocationResponse extends ResponseBase implements Serializable {
    public String[] fields = {
    };

    public ReportLocationResponse() {

    }

    /**
     * Copies all four status values straight into the inherited fields.
     */
    public ReportLocationResponse(int seq, String requestId, String responseYn, String message) {
        this.seq = seq;
        this.requestId = requestId;
        this.responseYn = responseYn;
        this.message = message;
    }

    /**
     * Works like the four-argument constructor but does not set seq.
     */
    public ReportLocationResponse(String requestId, String responseYn, String message) {
        this.requestId = requestId;
        this.responseYn = responseYn;
        this.message = message;
    }

    public void set(String key, String value) {
    }

    @Override
    public String toString() {
        return "ReportLocationResponse{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
