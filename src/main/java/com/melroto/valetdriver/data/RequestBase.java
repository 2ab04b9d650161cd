package com.melroto.valetdriver.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.melroto.valetdriver.Common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Fields every request to the app server carries. init fills them; getBaseParameter gives them
 * under their wire names, and each request adds its own keys to that map.
 */
public class RequestBase implements Serializable {
    /**
     * Client type sent with each request: the valet-driver app (the same "vd" the web pages get).
     */
    private static final String REQUEST_TYPE = "vd";

    String requestId;
    String requestType;
    String deviceId;
    String requestLocale;
    HashMap<String, Object> deviceInfo = new HashMap<>();

    public RequestBase() {
    }

    /**
     * A new id for this request, the device id stored at start-up, the app's language and the
     * device details.
     */
    public void init(Context context) {
        requestId = UUID.randomUUID().toString();
        deviceId = Common.getDefaultUUID(context, "");
        requestType = REQUEST_TYPE;

        String lang = Common.getConfig(context, "userlang");
        requestLocale = TextUtils.isEmpty(lang) ? Locale.getDefault().getLanguage() : lang;

        deviceInfo = new HashMap<>();
        deviceInfo.put("os", "android");
        deviceInfo.put("os_version", Build.VERSION.RELEASE);
        deviceInfo.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("app_version", Common.getVersionInfo(context));
    }

    /**
     * A new map each call, so callers can add their own keys. Unset fields go in as null.
     */
    public HashMap<String, Object> getBaseParameter() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("request_id", requestId);
        param.put("device_id", deviceId);
        param.put("request_type", requestType);
        param.put("request_locale", requestLocale);
        param.put("device_info", new HashMap<>(deviceInfo));
        return param;
    }
}
