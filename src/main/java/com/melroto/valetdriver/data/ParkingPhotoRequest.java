/*
 * Builds a parking photo request for a driver and center, and its order type chooses between
 * fetching, uploading, deleting or checking availability of a photo. The image travels as a Base64
 * string that Common makes from a Bitmap. It goes with the server's photo id and the parking
 * position's latitude and longitude. getRequestParameterMap sends all eight values under fixed
 * keys on top of the base parameters.
 */
package com.melroto.valetdriver.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.melroto.valetdriver.Common;

import java.io.Serializable;
import java.util.HashMap;

public class ParkingPhotoRequest extends RequestBase implements Serializable {

    public static final String PARKING_PHOTO_ORDERTYPE_GET = "get";                 //드라이버의 차주이미지를 가져오는 타입
    public static final String PARKING_PHOTO_ORDERTYPE_PARKED = "parked";           //주차이미지촬영 타입
    public static final String PARKING_PHOTO_ORDERTYPE_DELETE = "delete";           //주차이미지삭제 타입
    public static final String PARKING_PHOTO_ORDERTYPE_ALREADY = "already";         //주차이미지 이용가능(Web 픽업디스크 사진 유/무)

    String centerIdx;       //센터 IDX
    String driverIdx;       //드라이버 IDX
    String responseId;      //응답취소 토큰
    String orderType;       //주문 타입
    /**
     * Kept as encoded text; getPhotoBitmap decodes it again on each call rather than caching a
     * Bitmap.
     */
    String photoData;       //드라이버가 촬영한 이미지
    String photoIdx;       //서버에서 주차이미지 등록시 생성한 photo IDX
    /**
     * Both coordinates default to 0.0 and are sent as 0.0 when never set, so a request always
     * carries some position value.
     */
    double photoLat;        //주차위치를 나타내는 위도
    double photoLon;        //주차위치를 나타내는 경도

    /**
     * Skips init(context), unlike the Context form.
     */
    public ParkingPhotoRequest() {
    }

    public ParkingPhotoRequest(Context context) {
        init(context);
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getCenterIdx() {
        return centerIdx;
    }

    public void setCenterIdx(String centerIdx) {
        this.centerIdx = centerIdx;
    }

    public String getDriverIdx() {
        return driverIdx;
    }

    public void setDriverIdx(String driverIdx) {
        this.driverIdx = driverIdx;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPhotoIdx() {
        return photoIdx;
    }

    public void setPhotoIdx(String photoIdx) {
        this.photoIdx = photoIdx;
    }

    public String getPhotoData() {
        return photoData;
    }

    public void setPhotoData(String photoData) {
        this.photoData = photoData;
    }

    /**
     * Encodes through Common.getBase64encodeImage and replaces any earlier string, so the two
     * photoData setters overwrite each other.
     */
    public void setPhotoData(Bitmap bitmap) {
        this.photoData = Common.getBase64encodeImage(bitmap);
    }

    /**
     * Decodes the stored string through Common.getBase64decodeImage, so the result depends on
     * photoData having been set.
     */
    public Bitmap getPhotoBitmap() {
        return Common.getBase64decodeImage( photoData );
    }

    public double getPhotoLat() {
        return photoLat;
    }

    public void setPhotoLat(double photoLat) {
        this.photoLat = photoLat;
    }

    public double getPhotoLon() {
        return photoLon;
    }

    public void setPhotoLon(double photoLon) {
        this.photoLon = photoLon;
    }

    public HashMap<String, Object> getRequestParameterMap() {
        // All eight keys are always present: unset strings go in as null and the doubles are boxed
        // to Double, each overwriting a base parameter of the same name.
        HashMap<String, Object> requestMap = getBaseParameter();

        requestMap.put("center_idx", getCenterIdx());
        requestMap.put("driver_idx", getDriverIdx());
        requestMap.put("response_id", getResponseId());
        requestMap.put("order_type", getOrderType());
        requestMap.put("photo_idx", getPhotoIdx());
        requestMap.put("photo_data", getPhotoData());
        requestMap.put("photo_lat", getPhotoLat());
        requestMap.put("photo_lon", getPhotoLon());

        return requestMap;
    }

    @Override
    public String toString() {
        // photoData is included whole, so this string grows with the size of the encoded image.
        return "ParkingPhotoRequest{" +
                "centerIdx='" + centerIdx + '\'' +
                ", driverIdx='" + driverIdx + '\'' +
                ", responseId='" + responseId + '\'' +
                ", orderType='" + orderType + '\'' +
                ", photoData='" + photoData + '\'' +
                ", photoIdx='" + photoIdx + '\'' +
                ", photoLat=" + photoLat +
                ", photoLon=" + photoLon +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo.toString() +
                '}';
    }
}
