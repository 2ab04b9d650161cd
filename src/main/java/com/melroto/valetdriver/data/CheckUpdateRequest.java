package com.melroto.valetdriver.data;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Start-up check: the driver's position, when known, and the push token.
 */
public class CheckUpdateRequest extends RequestBase implements Serializable {
    Double lat;
    Double lon;
    String fcmToken;

    public CheckUpdateRequest(Context context) {
        init(context);
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    /**
     * lat and lon are sent only once they are set.
     */
    public HashMap<String, Object> getRequestParameterMap() {
        HashMap<String, Object> param = getBaseParameter();

        if (lat != null) {
            param.put("lat", lat);
        }
        if (lon != null) {
            param.put("lon", lon);
        }
        param.put("fcm_token", fcmToken);

        return param;
    }

    @Override
    public String toString() {
        return "CheckUpdateRequest{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", fcmToken='" + fcmToken + '\'' +
                ", requestId='" + requestId + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", requestType='" + requestType + '\'' +
                ", requestLocale='" + requestLocale + '\'' +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
