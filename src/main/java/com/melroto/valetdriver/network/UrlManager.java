package com.melroto.valetdriver.network;

import android.content.Context;

import com.melroto.valetdriver.R;

/**
 * Server address and the method names that have no url_ string of their own. A call goes to
 * getServerUrl + method.
 */
public class UrlManager {
    private static final String METHOD_MEMBER_JOIN = "member_join";
    private static final String METHOD_INTRO_AD = "intro_ad";

    public static String getServerUrl(Context context) {
        return context.getString(R.string.url_site);
    }

    /**
     * Driver sign-up and profile change (order_type add / modify).
     */
    public static String getMemberJoin(Context context) {
        return METHOD_MEMBER_JOIN;
    }

    /**
     * The intro advertisement shown over the call list.
     */
    public static String getIntroAdPath(Context context) {
        return METHOD_INTRO_AD;
    }
}
