/*
 * Response with only the ResponseBase values (seq, requestId, responseYn, message). fields is
 * empty and set ignores every tag.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class ValetReleaseResponse extends ResponseBase implements Serializable {
    public String[] fields = {};

    /**
     * Does nothing, so no tag changes this object.
     */
    public void set(final String tag, final String val) {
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
