/*
 * Holds a response carrying one ad's id, image URL and link URL on top of the shared ResponseBase
 * fields. Values arrive either through the constructors or one name/value pair at a time through
 * set, which maps wire field names onto the setters.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class AddDataResponse extends ResponseBase implements Serializable {
    /**
     * Wire names in the order set checks them: indexes 0, 1 and 2 map to id, image URL and link
     * URL, so reordering this array remaps the fields.
     */
    public String[] fields = {"ad_id", "ad_image_url", "ad_url"};
    String adId;
    String adImageUrl;
    String adUrl;

    public AddDataResponse() {
    }

    public AddDataResponse(int _seq, String _requestId, String _responseYn, String _message, String _adId, String _adImageUrl, String _adUrl) {
        seq = _seq;
        requestId = _requestId;
        responseYn = _responseYn;
        message = _message;
        adId = _adId;
        adImageUrl = _adImageUrl;
        adUrl = _adUrl;
    }

    /**
     * Same as the other constructor but leaves seq at whatever value the base class gives it.
     */
    public AddDataResponse(String _requestId, String _responseYn, String _message, String _adId, String _adImageUrl, String _adUrl) {
        requestId = _requestId;
        responseYn = _responseYn;
        message = _message;
        adId = _adId;
        adImageUrl = _adImageUrl;
        adUrl = _adUrl;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdImageUrl() {
        return adImageUrl;
    }

    public void setAdImageUrl(String adImageUrl) {
        this.adImageUrl = adImageUrl;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    /**
     * Names not in fields, including null, fall through every branch and are ignored.
     */
    public void set(String name, String data) {
        if (fields[0].equals(name)) {
            setAdId(data);
        } else if (fields[1].equals(name)) {
            setAdImageUrl(data);
        } else if (fields[2].equals(name)) {
            setAdUrl(data);
        }
    }

    @Override
    public String toString() {
        return "AddDataResponse{" +
                "seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", adId='" + adId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", adImageUrl='" + adImageUrl + '\'' +
                ", adUrl='" + adUrl + '\'' +
                '}';
    }
}
