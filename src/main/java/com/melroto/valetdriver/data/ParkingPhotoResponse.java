/*
 * Holds the reply to a parking photo request: the inherited reply fields plus one PhotoEntry. The
 * default constructor creates a new PhotoEntry, so getPhotos is not null. The three-argument form
 * stores the given entry by reference and leaves message unset.
 */
package com.melroto.valetdriver.data;

import java.io.Serializable;

public class ParkingPhotoResponse extends ResponseBase implements Serializable  {

    public String[] fields = new String[0];
    PhotoEntry photos;

    public ParkingPhotoResponse() {
        this.photos = new PhotoEntry();
    }

    public ParkingPhotoResponse(String _requestId
            , String _responseYn
            , PhotoEntry _photos) {

        requestId = _requestId;
        responseYn = _responseYn;
        photos = _photos;
    }

    public PhotoEntry getPhotos() {
        return photos;
    }

    public void setPhotos(PhotoEntry photos) {
        this.photos = photos;
    }

    @Override
    public String toString() {
        return "PhotoResponse{" +
                "photos=" + photos +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Every key is ignored, matching the empty fields array.
     */
    public void set(String key, String value) {
    }
}
