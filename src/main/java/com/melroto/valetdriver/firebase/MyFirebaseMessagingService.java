/*
 * Receives FCM messages and routes each one by the action in its data payload. A "refresh_list"
 * action is relayed in-process as a local broadcast. While the app is running, any other message
 * is stored in App as a QueryParams snapshot and then relayed the same way. Otherwise, when the
 * notification_enable preference is empty, it posts a notification that opens SplashScreen with
 * the title, response id and action as extras. That notification is posted by briefly promoting
 * this service to the foreground and then detaching the notification from it.
 */
package com.melroto.valetdriver.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melroto.valetdriver.App;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.SplashScreen;
import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.data.QueryParams;
import com.melroto.valetdriver.widget.myLog;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * The same id is passed for every notification, so a new one replaces the one already shown.
     */
    private int NOTIFICATION_ID = 542701;
    /**
     * Starts at 0 and lives only as long as this service instance.
     */
    private int lastShownNotificationId;

    //FCM Service relative constants
    public static final String FCM_DATA_MESSAGE = "message";
    /**
     * Keys read from the message's data payload.
     */
    public static final String FCM_DATA_TITLE = "title";
    public static final String FCM_DATA_RESPONSE_ID = "response_id";
    public static final String FCM_DATA_ACTION = "action";
    public static final String FCM_DATA_LAT = "lat";
    public static final String FCM_DATA_LON = "lon";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        myLog.i(TAG, "*** onMessageReceived");
        Map<String,String> dataPacket = remoteMessage.getData();

        // A data-only message has no notification payload, so both title and body fall back to the
        // app name.
        String msg_title = (remoteMessage.getNotification() != null) ?
                remoteMessage.getNotification().getTitle() : getResources().getString(R.string.app_name);

        String msg_body = (remoteMessage.getNotification() != null) ?
                remoteMessage.getNotification().getBody() : getResources().getString(R.string.app_name);

        // A missing key gives null, which is passed unchanged into QueryParams and the intent
        // extras.
        String responseId = dataPacket.get(FCM_DATA_RESPONSE_ID);

        String action = dataPacket.get(FCM_DATA_ACTION);
        String lat = dataPacket.get(FCM_DATA_LAT);
        String lon = dataPacket.get(FCM_DATA_LON);

        myLog.d(TAG, "*** ********************************");
        for( Map.Entry<String, String> entry : dataPacket.entrySet() ) {
            String key = entry.getKey();
            String value = entry.getValue();
            myLog.d(TAG, "*** " + key + ": " + value);
        }
        myLog.d(TAG, "*** ********************************");

        String notiEnable = Common.getSharedPreferencesString("notification_enable", this);

        // Branch order matters: refresh_list wins even when the app is not running, and
        // equalsIgnoreCase with a null action is false, so messages without an action fall
        // through.
        if("refresh_list".equalsIgnoreCase(action)) {
            actionBroadcast("com.melroto.valetdriver.calllistactivity.refresh.list");
        } else if( Common.isRunning(this) ) {
            QueryParams params = new QueryParams(msg_title, msg_body, responseId, action, lat, lon);
            App.setQueryParam(params);
            actionBroadcast("com.melroto.valetdriver.calllistactivity.action");
        } else if( TextUtils.isEmpty(notiEnable) ) {
            createAndShowForegroundNotification(this, NOTIFICATION_ID, msg_title, msg_body, responseId, action);
        }
    }

    /**
     * Shows the message by promoting this service to the foreground, then detaches the
     * notification so it stays after the service stops. The notification is ongoing, so the user
     * cannot swipe it away.
     */
    private void createAndShowForegroundNotification(Service yourService, int notificationId, String msg_title, String msg_body, String responseId, String action){
        NotificationCompat.Builder notificationBuilder;
        String title = yourService.getString(R.string.app_name);
        String channelId = "com.google.firebase.MESSAGING_EVENT";
        // The body also serves as the channel description, but prepareChannel sets it only when
        // the channel is first created, so the channel keeps the first message's body.
        String channelDescription = msg_body;
        int importance = NotificationManager.IMPORTANCE_LOW;

        Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(FCM_DATA_TITLE, msg_title);
        intent.putExtra(FCM_DATA_RESPONSE_ID, responseId);
        intent.putExtra(FCM_DATA_ACTION, action);

        // Request code 1 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are overwritten by the newest message.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = getNotificationBuilder(
                yourService,
                channelId,
                channelDescription,
                importance);

        notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(channelDescription);

        yourService.startForeground(
                notificationId,
                notificationBuilder.build());
        // DETACH leaves the notification posted by startForeground on screen after the service
        // leaves the foreground or stops.
        ServiceCompat.stopForeground(yourService, ServiceCompat.STOP_FOREGROUND_DETACH);

        // With the single constant id passed in, the ids differ only while the field still holds
        // its default 0, so this cancels id 0 at most once per instance.
        if (notificationId != lastShownNotificationId) {
            // Remove the old notification
            NotificationManager notificationManager =
                    (NotificationManager) yourService.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(lastShownNotificationId);
        }
        lastShownNotificationId = notificationId;
    }

    public static NotificationCompat.Builder getNotificationBuilder(
            Context context,
            String channelId,
            String channelDescription,
            int importance) {

        NotificationCompat.Builder builder;
        // Channels exist only from API 26; older versions use the builder without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId,
                    channelDescription, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    private static void prepareChannel(Context context, String id, String description, int importance){
        final String appName = context.getString(R.string.app_name);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // An existing channel is left unchanged, so the importance and description from its first
        // creation persist.
        if(notificationManager != null && notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel nChannel = new NotificationChannel(
                    id,
                    appName,
                    importance);
            nChannel.setDescription(description);
            notificationManager.createNotificationChannel(nChannel);
        }
    }

    private Intent callActivityView(QueryParams queryParams) {
        myLog.d(TAG, "*** callActivityView: " + queryParams.toString());
        Intent intent = new Intent(getApplicationContext(), CallListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    /**
     * LocalBroadcastManager delivers only within this process, to receivers registered for exactly
     * this action string.
     */
    private void actionBroadcast(String action) {
        myLog.d(TAG, "*** actionBroadcast: " + action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
