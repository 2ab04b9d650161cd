package com.melroto.valetdriver.data;

import java.io.Serializable;

/**
 * Photo upload reply; it carries only the base fields.
 */
public class PhotoUploadResponse extends ResponseBase implements Serializable {
    public String[] fields = {};

    /**
     * fields is empty, so every name passed here is ignored.
     */
    public void set(String key, String value) {
    }

    @Override
    public String toString() {
        return "PhotoUploadResponse{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
