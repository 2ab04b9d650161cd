/*
 * Keeps process-wide state in static fields, most of them reached through synchronized static
 * accessors that lock on App.class. The fields are also public, so other code can read or write
 * them directly. The constructor stores the instance for Instance(). onCreate starts ACRA crash
 * reporting, installs a custom report sender and creates the shared QueryParams before the rest of
 * the app uses them.
 */
package com.melroto.valetdriver;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.melroto.valetdriver.data.QueryParams;
import com.melroto.valetdriver.widget.myLog;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports go to the server as JSON by POST. DIALOG mode first asks the user through a dialog
 * whose title and text come from string resources.
 */
@ReportsCrashes(
        formUri = "http://creport.example/index.php",
        httpMethod = org.acra.sender.HttpSender.Method.POST,
        reportType = org.acra.sender.HttpSender.Type.JSON,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        mode = ReportingInteractionMode.DIALOG,
        formKey = "",
        forceCloseDialogAfterToast = false)
public class App extends Application {
    private String TAG = App.class.getSimpleName();
    /**
     * Set by the constructor, so Instance() returns null only before the Application object is
     * created.
     */
    private static App myApp;
    /**
     * Created in onCreate and reset in place by resetQueryParam; setQueryParam can replace it
     * entirely.
     */
    public static QueryParams queryParams;

    public static String driverIdx, centerIdx, callCenterTel;
    private static Activity activity;
    public static Location currentLocation;
    /**
     * Maps string keys to file names. Callers of getCameraFnamesHash get the live map, not a copy.
     */
    public static HashMap<String, String> cameraFnames = new HashMap<String, String>();
    public static String fcmToken, accessToken;	//푸시 메세지를 받기 위한 토큰
    public static byte[] keyByte, ivByte;

    /**
     * Holds only the last activity passed in; nothing here clears it when that activity goes away.
     */
    public static synchronized void setActivity(Activity act) {
        activity = act;
    }
    /** The activity last given to setActivity; null while none has been set. */
    public static synchronized Activity getActivity() {
        return activity;
    }
    public static synchronized void setQueryParam(QueryParams _queryParams) {
        App.queryParams = _queryParams;
    }
    /**
     * Clears the fields of the existing object instead of replacing it, so code holding the same
     * reference also sees nulls and 0.0 coordinates. It does nothing when queryParams is null.
     */
    public static synchronized void resetQueryParam() {
        if(App.queryParams != null) {
            App.queryParams.setTitle(null);
            App.queryParams.setMessage(null);
            App.queryParams.setResponseId(null);
            App.queryParams.setAction(null);
            App.queryParams.setLat(0.0);
            App.queryParams.setLon(0.0);
        }
    }
    public static synchronized QueryParams getQueryParams() {
        return queryParams;
    }
    public static synchronized String getCallCenterTel() {
        return callCenterTel;
    }
    public static synchronized void setCallCenterTel(String callCenterTel) {
        App.callCenterTel = callCenterTel;
    }
    public static synchronized String getCenterIdx() {
        return centerIdx;
    }
    public static synchronized void setCenterIdx(String centerIdx) {
        App.centerIdx = centerIdx;
    }
    public static synchronized String getDriverIdx() {
        return driverIdx;
    }
    public static synchronized void setDriverIdx(String driverIdx) {
        App.driverIdx = driverIdx;
    }
    /**
     * Never returns null. With no location stored, it creates and keeps an empty GPS-provider
     * Location whose latitude and longitude are 0.0.
     */
    public static synchronized Location getCurrentLocation() {
        if(currentLocation == null) currentLocation = new Location(LocationManager.GPS_PROVIDER);
        return currentLocation;
    }
    public static synchronized void setCurrentLocation(Location currentLocation) {
        App.currentLocation = currentLocation;
    }
    /**
     * Unlike clearCameraFnames, this swaps in a new map, so a reference obtained earlier from
     * getCameraFnamesHash keeps the old entries.
     */
    public static synchronized void initCameraFnames() {
        cameraFnames = new HashMap<String, String>();
    }
    public static synchronized void clearCameraFnames() {
        cameraFnames.clear();
    }
    public static synchronized String getCameraFnames(String key) {
        return cameraFnames.get(key);
    }
    public static synchronized void setCameraFnames(String key, String value) {
        cameraFnames.put(key, value);
    }
    public static synchronized HashMap<String, String> getCameraFnamesHash() {
        return cameraFnames;
    }
    public static synchronized void setCameraFnamesHash(HashMap<String, String> cameraFnames) {
        App.cameraFnames = cameraFnames;
    }
    /**
     * The token getters, and all the byte-array accessors below, are not synchronized, unlike
     * their setters.
     */
    public static String getFcmToken() {
        return fcmToken;
    }
    public static synchronized void setFcmToken(String fcmToken) {
        App.fcmToken = fcmToken;
    }
    public static String getAccessToken() {
        return accessToken;
    }
    public static synchronized void setAccessToken(String accessToken) {
        App.accessToken = accessToken;
    }

    /**
     * The arrays are stored and returned by reference, so a caller changing the returned array
     * changes the stored one.
     */
    public static byte[] getKeyByte() {
        return keyByte;
    }

    public static void setKeyByte(byte[] keyByte) {
        App.keyByte = keyByte;
    }

    public static byte[] getIvByte() {
        return ivByte;
    }

    public static void setIvByte(byte[] ivByte) {
        App.ivByte = ivByte;
    }

    public App() {
        myApp = this;
    }

    public static App Instance() {
        return myApp;
    }

    @Override
    public void onCreate() {
        // ACRA is started first so that the report sender built from the crash_report_url resource
        // can replace its default sender.
        ACRA.init(this);

        CrashReportSender crashReportSender = new CrashReportSender(getString(R.string.crash_report_url), null);
        ACRA.getErrorReporter().setReportSender(crashReportSender);

        // Created before super.onCreate returns, and it replaces any QueryParams set earlier.
        queryParams = new QueryParams();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // 어플이 완전 종료 될 경우에 호출되지만 호출된다는 보장은 없다. 따라서 중요한 자원은 onDestroyed()에서
        super.onTerminate();
        // Logs only; as the existing note says, this callback may never run, so nothing depends on
        // it.
        myLog.d(TAG, "*** onTerminate");
    }
}
