/*
 * Describes one photo as an index, name, URL, Base64 image data, extra params and type, and
 * converts it to and from key-value form. set fills a field from a key named in fields, and
 * getRequestParameterMap and getRequestParameterMapParams turn the entry back into a map with the
 * same keys. The bitmap helpers encode or decode photoData through Common, or load an image from
 * photoUrl. toString goes through getPhotoDataLog so that long image data is not printed.
 */
package com.melroto.valetdriver.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.widget.myLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

public class PhotoEntry implements Serializable {
    public String TAG = PhotoEntry.class.getSimpleName();

    String photoIdx;
    String photoName;
    String photoUrl;
    String photoData;
    /**
     * Because it is transient, this field comes back null after deserialization, and no entry in
     * fields reaches it.
     */
    transient Uri photoUri;     // android.net.Uri is not Serializable
    String photoParam;
    String photoType;

    /**
     * The order here fixes the index that set and both map methods use, so fields[3] is always
     * photo_data; reordering the entries changes which setter each key reaches.
     */
    public String fields[] = {
        "photo_idx",
        "photo_name",
        "photo_url",
        "photo_data",
        "params",
        "photo_type",
    };

    public String getPhotoIdx() {
        return photoIdx;
    }

    public void setPhotoIdx(String photoIdx) {
        this.photoIdx = photoIdx;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoData() {
        return photoData;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }

    public void setPhotoData(Bitmap bitmap) {
        // Replaces photoData with the Base64 text that Common produces, so getPhotoBitmap can
        // later decode it back.
        photoData = Common.getBase64encodeImage(bitmap);
    }

    public String getPhotoType() {
        return photoType;
    }

    public void setPhotoType(String photoType) {
        this.photoType = photoType;
    }

    public Bitmap getPhotoBitmap() {
        return Common.getBase64decodeImage(photoData);
    }

    public String getPhotoParam() {
        return photoParam;
    }

    public void setPhotoParam(String photoParam) {
        this.photoParam = photoParam;
    }

    /**
     * Opens photoUrl and decodes the stream on the calling thread, so on Android it must run off
     * the main thread. A null or empty URL returns null without a network call, and an IOException
     * is logged and also gives null.
     */
    public Bitmap getPhotoBitmapFromURL() {

        Bitmap bitmap = null;
        try {
            if (!TextUtils.isEmpty(photoUrl)) {
                bitmap = BitmapFactory.decodeStream((InputStream) new URL(photoUrl).getContent());
            }

        } catch (IOException e) {
            e.printStackTrace();
            myLog.e(TAG, e.getMessage());
        }
        return bitmap;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * Copies all six fields, nulls included, under the keys from fields.
     */
    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(fields[0], getPhotoIdx());
        map.put(fields[1], getPhotoName());
        map.put(fields[2], getPhotoUrl());
        map.put(fields[3], getPhotoData());
        map.put(fields[4], getPhotoParam());
        map.put(fields[5], getPhotoType());

        return map;
    }

    // Same as getRequestParameterMap but without the photo data
    public HashMap<String, Object> getRequestParameterMapParams() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(fields[0], getPhotoIdx());
        map.put(fields[1], getPhotoName());
        map.put(fields[2], getPhotoUrl());
        map.put(fields[4], getPhotoParam());
        map.put(fields[5], getPhotoType());

        return map;
    }

    /**
     * Matches the key against fields in order and calls the matching String setter; an unknown or
     * null key changes nothing.
     */
    public void set(String key, String value) {
        if (fields[0].equals(key)) {
            setPhotoIdx(value);
        } else if (fields[1].equals(key)) {
            setPhotoName(value);
        } else if (fields[2].equals(key)) {
            setPhotoUrl(value);
        } else if (fields[3].equals(key)) {
            setPhotoData(value);
        } else if (fields[4].equals(key)) {
            setPhotoParam(value);
        } else if (fields[5].equals(key)) {
            setPhotoType(value);
        }

    }

    /**
     * Keeps logs short: data longer than 80 characters becomes "data exists.", while shorter,
     * empty or null data is returned unchanged. For example, a 5,000-character Base64 string logs
     * as the placeholder, and a 20-character one logs as itself.
     */
    public String getPhotoDataLog() {
        if (!TextUtils.isEmpty(photoData) && photoData.length() > 80) {
            return "data exists.";
        } else {
            return photoData;
        }
    }

    /**
     * Returns a new entry with index "0", name "dummy" and an empty URL; this object is not
     * changed, and the new entry's photoData stays null.
     */
    public PhotoEntry buildDummyPhoto() {
        PhotoEntry photo = new PhotoEntry();

        photo.setPhotoIdx("0");
        photo.setPhotoName("dummy");
        photo.setPhotoUrl("");

        return photo;
    }

    @Override
    public String toString() {
        return "PhotoEntry{" +
                "photoIdx='" + photoIdx + '\'' +
                ", photoName='" + photoName + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", photoData='" + getPhotoDataLog() + '\'' +
                ", photoUri=" + photoUri +
                ", photoParam='" + photoParam + '\'' +
                ", photoType='" + photoType + '\'' +
                '}';
    }
}
