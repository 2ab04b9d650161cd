// Stand-in for the TMap SDK's TMapTapi (not served by any registry). The T map navigation app is a
// host program: this class only checks whether it is installed and hands a route to it with an
// Intent; the route itself is the app's job.
package com.skt.Tmap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TMapTapi {
    // Package name of the T map navigation app.
    private static final String TMAP_PACKAGE = "com.skt.tmap.ku";

    private final Context context;
    private String authKey;

    public TMapTapi(Context context) {
        this.context = context;
    }

    public void setSKTMapAuthentication(String key) {
        authKey = key;
    }

    public boolean isTmapApplicationInstalled() {
        try {
            context.getPackageManager().getPackageInfo(TMAP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the T map app on a route. The map's keys (rStName, rStX, rStY, rGoName, rGoX, rGoY)
     * go into the Intent's URI as query parameters. Returns false when no app takes the Intent.
     */
    public boolean invokeRoute(HashMap<String, String> pathInfo) {
        Uri.Builder uri = new Uri.Builder().scheme("tmap").authority("route");
        for (Map.Entry<String, String> entry : pathInfo.entrySet()) {
            uri.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.setPackage(TMAP_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Where the T map app can be downloaded. */
    public ArrayList<String> getTMapDownUrl() {
        ArrayList<String> urls = new ArrayList<String>();
        urls.add("market://details?id=" + TMAP_PACKAGE);
        urls.add("https://play.google.com/store/apps/details?id=" + TMAP_PACKAGE);
        return urls;
    }
}
