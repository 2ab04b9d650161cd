/*
 * Keeps a location report loop running on a private background thread for as long as the service
 * lives. onCreate builds the HandlerThread and its Handler and listens for the stop broadcast.
 * Each onStartCommand reads the interval, promotes the service to the foreground and restarts the
 * loop. reportRunnable calls sendReport and then schedules itself again, sharing delayMillis with
 * onStartCommand. sendReport builds the body from RequestBase plus the driver fields, posts it
 * with HttpRequestor and parses the reply with getResponseData. onDestroy undoes these steps.
 */
package com.melroto.valetdriver.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melroto.valetdriver.App;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.data.ReportLocationResponse;
import com.melroto.valetdriver.data.RequestBase;
import com.melroto.valetdriver.firebase.MyFirebaseMessagingService;
import com.melroto.valetdriver.network.HttpRequestor;
import com.melroto.valetdriver.network.UrlManager;
import com.melroto.valetdriver.widget.JsonUtils;
import com.melroto.valetdriver.widget.myLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that reports the driver's position (App.getCurrentLocation, kept up to date
 * by the call list) to the server right away and then every "delaySeconds" seconds. It runs until
 * stopService or the local broadcast CallListActivity.LOCATION_FILTER.
 */
public class ReportLocationService extends Service {
    private static final String TAG = ReportLocationService.class.getSimpleName();

    /**
     * Server method of the report (URL = UrlManager.getServerUrl + this).
     */
    private static final String METHOD_REPORT_LOCATION = "report_location";

    /**
     * Every start passes this same id to startForeground, so repeated starts update one
     * notification instead of adding more.
     */
    private static final int NOTIFICATION_ID = 542702;
    private static final String CHANNEL_ID = "com.melroto.valetdriver.report.location";
    private static final int DEFAULT_DELAY_SECONDS = 60;

    private HandlerThread reportThread;
    private Handler reportHandler;
    /**
     * Written on the main thread by onStartCommand and read on the report thread. A new interval
     * takes effect the next time reportRunnable schedules itself.
     */
    private long delayMillis = DEFAULT_DELAY_SECONDS * 1000L;

    private final Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            sendReport();
            // The next run is scheduled after sendReport returns, so the interval counts from the
            // end of a report. With a 60 s delay and a report that waits out its 30 s timeout,
            // report starts are about 90 s apart.
            reportHandler.postDelayed(this, delayMillis);
        }
    };

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myLog.d(TAG, "*** stop report: " + intent.getAction());
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The POST blocks, so the reports run on this thread rather than the main thread.
        reportThread = new HandlerThread(TAG);
        reportThread.start();
        reportHandler = new Handler(reportThread.getLooper());

        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter(CallListActivity.LOCATION_FILTER));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and a start without the extra also keeps 60
        // seconds.
        int delaySeconds = DEFAULT_DELAY_SECONDS;
        if (intent != null) {
            delaySeconds = intent.getIntExtra("delaySeconds", DEFAULT_DELAY_SECONDS);
        }
        // Multiplying by a long keeps large second counts from overflowing an int. For example, 60
        // becomes 60000 ms.
        delayMillis = delaySeconds * 1000L;

        // Started with startForegroundService, so this must run within 5 seconds of every start.
        NotificationCompat.Builder builder = MyFirebaseMessagingService.getNotificationBuilder(
                this, CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        builder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.report_location_text));
        startForeground(NOTIFICATION_ID, builder.build());

        myLog.d(TAG, "*** start report every " + delaySeconds + "s");
        // Removing the pending run first keeps a repeated start from running two loops at once.
        // The new loop reports immediately.
        reportHandler.removeCallbacks(reportRunnable);
        reportHandler.post(reportRunnable);
        return START_STICKY;
    }

    /**
     * One report: the base request fields plus center, driver and position. Runs on the report
     * thread.
     */
    private void sendReport() {
        Location location = App.getCurrentLocation();

        RequestBase request = new RequestBase();
        request.init(this);
        HashMap<String, Object> params = request.getBaseParameter();
        params.put("center_idx", App.getCenterIdx());
        params.put("driver_idx", App.getDriverIdx());
        params.put("driver_lat", String.valueOf(location.getLatitude()));
        params.put("driver_lon", String.valueOf(location.getLongitude()));
        String jsonString = JsonUtils.mapToJson(params).toString();

        String strURL = UrlManager.getServerUrl(this) + METHOD_REPORT_LOCATION;
        myLog.d(TAG, "*** URL:" + strURL);
        myLog.d(TAG, "*** body(\n" + jsonString + ")");

        StringBuffer sb = new StringBuffer("");
        try {
            // The connect and read timeouts are 30 seconds each. A timeout is only logged, and the
            // loop still schedules the next report.
            HttpRequestor httpRequester = new HttpRequestor(new URL(strURL), 30);
            InputStream is = httpRequester.sendPost("application/json", jsonString);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str = reader.readLine()) != null) {
                // Reads the whole reply, joining its lines with "\n", before parsing it.
                sb.append(str + "\n");
            }
            reader.close();
            is.close();

            ReportLocationResponse response = getResponseData(sb.toString());
            myLog.d(TAG, "*** " + response.toString());
        } catch (IOException e) {
            myLog.e(TAG, "*** sendReport: " + e.getMessage());
        } catch (TimeoutException e) {
            myLog.e(TAG, "*** sendReport timeout: " + e.getMessage());
        }
    }

    /**
     * Never throws. Unparseable JSON gives an object whose message holds the localized error plus
     * the parser text, with the other fields left unset.
     */
    private ReportLocationResponse getResponseData(String value) {
        ReportLocationResponse data = new ReportLocationResponse();
        try {
            JSONObject jRoot = new JSONObject(value);
            for (String key : data.baseFields) {
                if (jRoot.has(key)) data.setBase(key, jRoot.getString(key));
            }
            // Ignores case, so "y" counts as success here.
            if ("Y".equalsIgnoreCase(data.getResponseYn())) {
                for (String key : data.fields) {
                    if (jRoot.has(key)) data.set(key, jRoot.getString(key));
                }
            }
        } catch (JSONException e) {
            data.setMessage(getString(R.string.server_json_data_error) + "\n" + e.getMessage());
        }
        return data;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        // Clearing the queued run before quitSafely stops the loop. A sendReport that is already
        // running still finishes, but its postDelayed can no longer run because the looper is
        // quitting.
        reportHandler.removeCallbacksAndMessages(null);
        reportThread.quitSafely();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
