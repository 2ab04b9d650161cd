package com.melroto.valetdriver.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Photos stored for one call, in the order the server listed them.
 */
public class CarPhotoResponse extends ResponseBase implements Serializable {
    private ArrayList<PhotoEntry> photos = new ArrayList<>();

    public ArrayList<PhotoEntry> getPhotos() {
        return photos;
    }

    public void addPhoto(PhotoEntry photoEntry) {
        this.photos.add(photoEntry);
    }

    @Override
    public String toString() {
        return "CarPhotoResponse{" +
                "photos=" + photos +
                ", seq=" + seq +
                ", requestId='" + requestId + '\'' +
                ", responseYn='" + responseYn + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
