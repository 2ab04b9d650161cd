/*
 * Describes a driver and the ValetCenter linked to them. It is filled through set and sent back
 * out through getRequestParameterMap. Unlike the request classes, it does not start from base
 * parameters: the map holds the driver's own keys plus fcm_token, with the center's keys merged in
 * last. getDriverNameDecode reads the name back from URL-encoded form, and the photo is kept as
 * text and converted to and from a Bitmap through Common.
 */
package com.melroto.valetdriver.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.melroto.valetdriver.Common;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class DriverInfo implements Serializable {
    /**
     * Keys that set recognizes, by index; fcm_token is not among them, so it is set only through
     * setFcmToken.
     */
    public String[] fields = new String[]{
            "driver_idx"
            , "driver_name"
            , "driver_tel"
            , "driver_email"
            , "driver_join_date"
            , "driver_photo"
    };

    String driverIdx;
    String driverName;
    String driverTel;
    String driverEmail;
    String driverJoinDate;
    String driverPhoto;
    String fcmToken;

    /**
     * Created up front so getRequestParameterMap and toString can use it without a null check;
     * setValetCenter can replace it.
     */
    ValetCenter valetCenter = new ValetCenter();

    public DriverInfo() {
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // driver_idx is not put in this map even though set reads it.
        HashMap<String, Object> param = new HashMap<String, Object>();

        param.put("driver_name", getDriverName());
        param.put("driver_tel", getDriverTel());
        param.put("driver_email", getDriverEmail());
        param.put("driver_join_date", getDriverJoinDate());
        param.put("driver_photo", getDriverPhoto());
        param.put("fcm_token", getFcmToken());

        // Added last, so any key the center map shares with the ones above replaces the driver's
        // value.
        param.putAll(valetCenter.getRequestParameterMap());

        return param;
    }

    public String getDriverIdx() {
        return driverIdx;
    }

    public void setDriverIdx(String driverIdx) {
        this.driverIdx = driverIdx;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * Returns the stored name when it is null, empty, or holds a malformed escape such as "%G1",
     * which makes URLDecoder throw IllegalArgumentException. For example "A+B%21" decodes to "A
     * B!".
     */
    public String getDriverNameDecode() {
        String rtnStr = this.driverName;

        if (!TextUtils.isEmpty(driverName)) {
            try {
                rtnStr = URLDecoder.decode(driverName, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return rtnStr;
    }

    public String getDriverTel() {
        return driverTel;
    }

    public void setDriverTel(String driverTel) {
        this.driverTel = driverTel;
    }

    public String getDriverEmail() {
        return driverEmail;
    }

    public void setDriverEmail(String driverEmail) {
        this.driverEmail = driverEmail;
    }

    public String getDriverJoinDate() {
        return driverJoinDate;
    }

    public void setDriverJoinDate(String driverJoinDate) {
        this.driverJoinDate = driverJoinDate;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public Bitmap getDriverPhotoBitmap() {
        return Common.getBase64decodeImage(driverPhoto);
    }

    /**
     * Returns the same stored text as getDriverPhoto.
     */
    public String getDriverPhotoUrl() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    /**
     * Replaces the text with what Common.getBase64encodeImage produces for the bitmap;
     * getDriverPhotoBitmap converts it back.
     */
    public void setDriverPhoto(Bitmap photo) {
        this.driverPhoto = Common.getBase64encodeImage(photo);
    }

    public ValetCenter getValetCenter() {
        return valetCenter;
    }

    public void setValetCenter(ValetCenter valetCenter) {
        this.valetCenter = valetCenter;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    /**
     * Unlike the response classes, names must match exactly, including case; unknown names and
     * null do nothing.
     */
    public void set(String field, String value) {
        if (fields[0].equals(field)) {
            setDriverIdx(value);
        } else if (fields[1].equals(field)) {
            setDriverName(value);
        } else if (fields[2].equals(field)) {
            setDriverTel(value);
        } else if (fields[3].equals(field)) {
            setDriverEmail(value);
        } else if (fields[4].equals(field)) {
            setDriverJoinDate(value);
        } else if (fields[5].equals(field)) {
            setDriverPhoto(value);
        }
    }

    @Override
    public String toString() {
        return "DriverInfo{" +
                "driverIdx='" + driverIdx + '\'' +
                ", driverName='" + driverName + '\'' +
                ", driverTel='" + driverTel + '\'' +
                ", driverEmail='" + driverEmail + '\'' +
                ", driverJoinDate='" + driverJoinDate + '\'' +
                ", driverPhoto='" + driverPhoto + '\'' +
                ", fcmToken='" + fcmToken + '\'' +
                ", valetCenter=" + valetCenter.toString() +
                '}';
    }
}
