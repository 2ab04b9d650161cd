package com.melroto.valetdriver.share;

import android.content.Context;

import com.melroto.valetdriver.Common;

/**
 * Kakao link helper. The key hash is the one Kakao's developer console asks for to register this
 * app's signing key.
 */
public class KakaoTalklink {
    private static KakaoTalklink instance;

    private Context mContext;

    private KakaoTalklink(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized KakaoTalklink getInstance(Context context) {
        if (instance == null) {
            instance = new KakaoTalklink(context);
        }
        return instance;
    }

    /**
     * Base64 of the SHA-1 of the app's signing certificate, or "" when it cannot be read.
     */
    public String getKeyHash() {
        return Common.getKeyHash(mContext);
    }
}
