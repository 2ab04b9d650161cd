/*
 * Builds Firebase Cloud Messaging HTTP v1 send requests and posts them to the project's
 * messages:send endpoint. Before each send, a service-account key is loaded from the app's assets
 * and exchanged for an OAuth access token scoped to messaging, and that token goes into a bearer
 * Authorization header. sendCommonMessage wraps the title, body, device token and data into a
 * message object through buildNotificationMessage. The HashMap overload queues that object on a
 * shared Volley RequestQueue, while the JsonObject overload posts it with HttpURLConnection on a
 * new thread. getInstance must be called first, since it sets the static Context that every other
 * method reads.
 */
package com.melroto.valetdriver.firebase;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.widget.myLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

public class FirebaseV1Manager {

    private static final String TAG = FirebaseV1Manager.class.getSimpleName();
    /**
     * One shared instance; context and queue are static as well, so every caller uses the same
     * Context and Volley queue.
     */
    private static FirebaseV1Manager instance = null;
    private static Context context = null;
    private static RequestQueue queue = null;

    //Change this according to your project
    private static final String PROJECT_ID = "your-project-id";
    private static final String BASE_URL = "https://fcm.googleapis.com";
    /**
     * The project id is embedded in the path, giving /v1/projects/<id>/messages:send; at send time
     * it is appended to the fcm_base_url string resource.
     */
    private static final String FCM_SEND_ENDPOINT = "/v1/projects/" + PROJECT_ID + "/messages:send";

    private static final String MESSAGING_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";
    /**
     * Token requests are limited to this single messaging scope.
     */
    private static final String[] SCOPES = { MESSAGING_SCOPE };

    //Change this according to your firebase account json file name
    private static final String ACCOUNT_JSON_FILE_NAME = "your-project-id-firebase-adminsdk.json";

    public static final String MESSAGE_KEY = "message";

    /**
     * The context is replaced on every call, even when the instance already exists, so later sends
     * use the Context of the most recent caller.
     */
    synchronized public static FirebaseV1Manager getInstance(Context con) {
        context = con;
        if( instance == null ) {
            instance = new FirebaseV1Manager();
        }
        return instance;
    }

    //Get your firebase admin key json file as InputStream
    private FileInputStream getAccountJson() {
        try {
            // openFd reads the key file from the APK assets and works only for assets stored
            // uncompressed; otherwise it throws FileNotFoundException.
            AssetFileDescriptor fdInputFile = context.getAssets().openFd(ACCOUNT_JSON_FILE_NAME);
            FileInputStream accountInpStream =  fdInputFile.createInputStream();
            myLog.e(TAG, "*** getAccountJson size: " + fdInputFile.getLength());
            return accountInpStream;
        } catch (FileNotFoundException e) {
            myLog.e(TAG, "*** getAccessToken Exception: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            myLog.e(TAG, "*** getAccessToken Exception: " + e.getMessage());
            e.printStackTrace();
        }
        // Null on any read failure; getAccessToken turns that into a failed token request.
        return null;
    }

    private String getAccessToken() throws IOException {
        try {
            GoogleCredentials googleCredentials;
            // requireNonNull makes a missing key file throw here, and try-with-resources closes
            // the stream once the credentials are parsed.
            try (FileInputStream accountJson = Objects.requireNonNull(getAccountJson())) {
                googleCredentials = GoogleCredentials.fromStream(accountJson).createScoped(Arrays.asList(SCOPES));
            }

            // refreshAccessToken asks Google's token service for a fresh token on every call and
            // nothing is cached here, so each send costs an extra network round trip.
            String accessToken = googleCredentials.refreshAccessToken().getTokenValue();
            myLog.d(TAG, "*** Firebase AccessToken received");
            return accessToken;
        } catch (Exception e) {
            e.printStackTrace();
            myLog.e(TAG, "*** getAccessToken Exception: " + e.getMessage());
        }
        // Any failure, including a missing key file, yields the literal "NONE", so the request
        // still goes out with the header "Bearer NONE".
        return "NONE";
    }

    //Create HttpURLConnection that can be used for both retrieving and publishing.
    private HttpURLConnection getConnection() throws IOException {
        // The connection is opened but not yet connected, so callers can still set output mode and
        // write the body. getAccessToken runs here, which makes this a network call that must stay
        // off the main thread.
        URL url = new URL(context.getString(R.string.fcm_base_url) + FCM_SEND_ENDPOINT);
        HttpURLConnection httpURLConnection =  (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
        httpURLConnection.setRequestProperty("Content-Type", "application/json; UTF-8");
        return httpURLConnection;
    }

    //Send request to FCM message using HTTP.
    //Encoding the message using UTF-8.
    private void sendMessage(JsonObject fcmMessage) throws IOException {
        HttpURLConnection connection = getConnection();
        connection.setDoOutput(true);
        // The writer is closed before getResponseCode, which completes the request and waits for
        // the reply.
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        wr.write(fcmMessage.toString());
        wr.flush();
        wr.close();

        int responseCode = connection.getResponseCode();
        // Only 200 counts as success; any other code reads the error stream instead, and either
        // outcome is only logged, never thrown.
        if (responseCode == 200) {
            String response = inputstreamToString(connection.getInputStream());
            myLog.d(TAG, "*** Message sent to Firebase for delivery, response: " + response);
        } else {
            String response = inputstreamToString(connection.getErrorStream());
            myLog.e(TAG, "*** Unable to send message to Firebase: " + response);
        }
    }

    /**
     * Responses and errors are only logged. Every call goes through the one RequestQueue.
     */
    private void sendMessageTask(final JsonObject fcmMessage) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                context.getString(R.string.fcm_base_url) + FCM_SEND_ENDPOINT,
                response -> {
                    myLog.d(TAG, "*** StringRequest response: " + response.toString());
                },
                error -> {
                    myLog.e(TAG, "*** StringRequest error: " + error.getLocalizedMessage());
                    error.printStackTrace();
                }){

            @Override
            public byte[] getBody() throws AuthFailureError {
                // getBytes uses the platform default charset, which on Android is UTF-8, matching
                // the declared content type.
                return fcmMessage.toString().getBytes();
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it runs the request, so a new token is fetched on
                // Volley's worker thread each time the headers are built.
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("Authorization", "Bearer " + getAccessToken());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                headers.put("Content-Type", "application/json; UTF-8");
                return headers;
            }
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // In debug mode the headers and body are built once here just to log them, which fetches
        // an extra access token on the calling thread.
        if( myLog.debugMode ) {
            try {
                myLog.e(TAG, "*** ---- HEADER ---");
                Map<String, String> headers = stringRequest.getHeaders();
                for( Map.Entry<String, String> entry : headers.entrySet()) {
                    // Keep the bearer token out of the log
                    String value = "Authorization".equals(entry.getKey()) ? "Bearer ***" : entry.getValue();
                    myLog.e(TAG, "*** " + entry.getKey() + ": " + value);
                }
                myLog.e(TAG, "*** ---------------");
                byte[] body = stringRequest.getBody();
                myLog.e(TAG, "*** BODY: " + new String(body));
            } catch (AuthFailureError e) {
                myLog.e(TAG, "*** AuthFailureError: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }
        // The queue is created lazily on the first send and from the application context, so it
        // does not hold on to a caller's Activity.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        queue.add(stringRequest);
    }

    //Read contents of InputStream into String.
    private String inputstreamToString(InputStream inputStream) throws IOException {
        // Lines are joined with no separator: a reply of "a" and "b" on two lines comes back as
        // "ab".
        StringBuilder result = new StringBuilder();
        Scanner scanner = new Scanner(inputStream);
        while (scanner.hasNext()) {
            result.append(scanner.nextLine());
        }
        return result.toString();
    }

    /**
     * Sent through the Volley queue; this returns once the request is queued, and the result is
     * only logged.
     */
    public void sendCommonMessage(String noti_title, String noti_body, String deviceToken, HashMap<String, String> messageDataMap) throws IOException {
        JsonObject data = new JsonObject();
        for( Map.Entry<String, String> entry : messageDataMap.entrySet() ) {
            // Each entry becomes a string property of the data object; a null value is stored as
            // JSON null.
            data.addProperty(entry.getKey(), entry.getValue());
        }

        JsonObject fcmMessage = buildNotificationMessage(noti_title, noti_body, deviceToken, data);

        if( myLog.debugMode ) {
            myLog.e(TAG, "*** FCM request body for message using common notification object:");
            prettyPrint(fcmMessage);
        }

        //REST call using Volley
        sendMessageTask(fcmMessage);
    }

    //Public method
    public void sendCommonMessage(String noti_title, String noti_body, String deviceToken, JsonObject data) throws IOException {
        // Unlike the HashMap overload, this sends through sendMessage on its own thread instead of
        // the Volley queue, so the caller returns before the request is made.
        JsonObject fcmMessage = buildNotificationMessage(noti_title, noti_body, deviceToken, data);

        if( myLog.debugMode ) {
            myLog.e(TAG, "*** FCM request body for message using common notification object:");
            prettyPrint(fcmMessage);
        }

        // Sends on a new thread. An IOException there is only logged and never reaches the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //REST call to the end point.
                try {
                    sendMessage(fcmMessage);
                } catch (IOException e) {
                    myLog.e(TAG, "*** sendMessage Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //Just a helper method to make the JSON readable.
    private void prettyPrint(JsonObject jsonObject) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        myLog.e(TAG, gson.toJson(jsonObject) + "\n");
    }

    //Builds the notification message which we'll be sending to FCM.
    //Here we are building the message.
    private JsonObject buildNotificationMessage(String title, String body, String deviceToken, JsonObject jData) {
        JsonObject jNotification = new JsonObject();
        jNotification.addProperty("title", title);
        jNotification.addProperty("body", body);

        JsonObject jMessage = new JsonObject();
        jMessage.addProperty("token", deviceToken);
        // The notification block is added only when both title and body are non-empty; for
        // example, title "Arrived" with body "" sends a data-only message holding just the token
        // and data.
        if( !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
            jMessage.add("notification", jNotification);
        }
        jMessage.add("data", jData);

        JsonObject jFcmMessage = new JsonObject();
        // Resulting shape: {"message": {"token": ..., "notification": {"title": ..., "body": ...},
        // "data": {...}}}, the wrapper the v1 send endpoint expects.
        jFcmMessage.add(MESSAGE_KEY, jMessage);

        return jFcmMessage;
    }
}
