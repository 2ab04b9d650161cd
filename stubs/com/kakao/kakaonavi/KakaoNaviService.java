// Stand-in for Kakao Navi's KakaoNaviService (not served by any registry). The KakaoNavi app is a
// host program: this class only checks whether it is installed and hands the request to it with an
// Intent; the navigation itself is the app's job.
package com.kakao.kakaonavi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

public class KakaoNaviService {
    // Package name of the KakaoNavi app (the one the project's store link opens).
    private static final String NAVI_PACKAGE = "com.locnall.KimGiSa";

    private KakaoNaviService() {
    }

    public static boolean isKakaoNaviInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(NAVI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the KakaoNavi app with the destination and options in the Intent's URI. */
    public static void navigate(Context context, KakaoNaviParams params) {
        Location destination = params.getDestination();
        NaviOptions options = params.getNaviOptions();
        Uri uri = new Uri.Builder().scheme("kakaonavi").authority("navigate")
                .appendQueryParameter("name", destination.getName())
                .appendQueryParameter("x", String.valueOf(destination.getX()))
                .appendQueryParameter("y", String.valueOf(destination.getY()))
                .appendQueryParameter("coord_type", options.getCoordType().name().toLowerCase(Locale.US))
                .appendQueryParameter("start_x", String.valueOf(options.getStartX()))
                .appendQueryParameter("start_y", String.valueOf(options.getStartY()))
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(NAVI_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
