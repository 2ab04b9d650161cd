/*
 * Tests push handling, the call list's location reports, sending pushes through FCM v1 with
 * FirebaseV1Manager, and ACRA crash reports, all against the local server TestHost.server()
 * returns. Most tests call onDuty, which launches SplashScreen as the launcher does and walks the
 * screens to CallListActivity with toCallList. They then feed messages built from server orders
 * (push) into MyFirebaseMessagingService (deliver). Results are checked in the server's recorded
 * state (orders, members, FCM messages, crash reports) and in Robolectric shadows (started and
 * stopped services, notifications, dialogs). LocalBroadcastManager and ACRA are reset by
 * reflection because their statics outlive one test's Application in the same JVM. lastScreen
 * keeps the most recently built activity controller so a test can tear that screen down.
 */
package com.melroto.valetdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.firebase.FirebaseV1Manager;
import com.melroto.valetdriver.firebase.MyFirebaseMessagingService;
import com.melroto.valetdriver.service.ReportLocationService;
import com.melroto.valetdriver.submenus.SetupActivity;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import standin.StandInState;

/**
 * Pushes (MyFirebaseMessagingService as FCM delivers them), the location reports of the call list,
 * sending a push through FCM v1 (FirebaseV1Manager) and crash reports (ACRA with CrashReportSender),
 * against the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndReportsTest {

    /**
     * Robolectric gives each test its own Application, so this field is the current test's.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushWhileTheAppRunsOpensTheOrderOnTheCallList() throws Exception {
        onDuty();
        String car = placeOrder();

        // The push is delivered while the call list is in front, so it opens the order as a dialog
        // rather than a notification.
        deliver(push("req_valet_order", orderId(car)));

        assertNotNull("the order notice shows on the call list", awaitDialogWith(car));
    }

    @Test
    public void pushWhileTheAppIsAwayShowsANotificationThatOpensTheOrder() throws Exception {
        onDuty();
        String car = placeOrder();
        // From here on the app's process reports cached importance, so pushes are handled as if
        // the app were away.
        inBackground();

        // Notifications turned off in Settings: nothing is shown
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ((CompoundButton) setup.findViewById(R.id.setup_menu01_switch)).performClick();
        // With notifications switched off, the delivered order push leaves no foreground
        // notification. The switch is clicked again afterwards so the later push can notify.
        MyFirebaseMessagingService off = deliver(push("req_valet_order", orderId(car)));
        assertNull(shadowOf(off).getLastForegroundNotification());
        ((CompoundButton) setup.findViewById(R.id.setup_menu01_switch)).performClick();

        // A list refresh never shows a notification
        assertNull(shadowOf(deliver(push("refresh_list", orderId(car)))).getLastForegroundNotification());

        // With notifications back on, the order push shows a notification whose text is the body
        // that push() put into gcm.n.body.
        MyFirebaseMessagingService on = deliver(push("req_valet_order", orderId(car)));
        Notification notification = shadowOf(on).getLastForegroundNotification();
        assertEquals("차량 " + car + " 발렛 요청", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The system stops the messaging service once the message is handled; the notice stays
        on.onDestroy();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("차량 " + car + " 발렛 요청")));

        // The driver taps it: the app starts from its notification and the order opens
        toCallList(start(shadowOf(notification.contentIntent).getSavedIntent()));
        assertNotNull("the order notice shows on the call list", awaitDialogWith(car));
    }

    @Test
    public void callListReportsTheDriversPositionUntilReportingStops() throws Exception {
        CallListActivity list = onDuty();
        // Going on duty must have started ReportLocationService; the start intent is kept to build
        // the service with it.
        Intent start = startedService(ReportLocationService.class);
        assertNotNull("going on duty starts the location reports", start);
        // The member is found by the device id the app stored, and its lat/lon fields are polled
        // below.
        StandInState.Member me = TestHost.server().state().member(Common.getDefaultUUID(app, ""));
        TestHost.giveLocation(37.4979, 127.0276);
        // The same double literals are passed in and compared, so exact equality holds once the
        // location has arrived.
        TestHost.idleUntil(() -> App.getCurrentLocation().getLatitude() == 37.4979, 5000);

        // The service is created and given one start command (flags 0, start id 1), as the system
        // would after startService.
        ServiceController<ReportLocationService> report = Robolectric.buildService(ReportLocationService.class, start).create().startCommand(0, 1);
        assertTrue("the position reached the server",
                TestHost.idleUntil(() -> me.lat == 37.4979 && me.lon == 127.0276, 10000));
        Notification ongoing = shadowOf(report.get()).getLastForegroundNotification();
        // Reporting runs as a foreground service, and its notification text comes from the
        // report_location_text resource.
        assertEquals(app.getString(R.string.report_location_text), ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A broadcast on CallListActivity.LOCATION_FILTER through LocalBroadcastManager makes the
        // service stop itself.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CallListActivity.LOCATION_FILTER));
        TestHost.idleUntil(() -> shadowOf(report.get()).isStoppedBySelf(), 2000);
        assertTrue("the stop broadcast ends the reports", shadowOf(report.get()).isStoppedBySelf());

        // Going off duty (the call list closes) stops the service too
        list.finish();
        // lastScreen is the call list, the last screen toCallList built; destroying it must stop
        // the reporting service.
        lastScreen.pause().stop().destroy();
        assertTrue("going off duty stops the reports", stoppedService(ReportLocationService.class));
    }

    @Test
    public void sendsPushesThroughFcmV1WithATokenFromTheTokenEndpoint() throws Exception {
        TestHost.server();
        String device1 = "device-" + UUID.randomUUID();
        HashMap<String, String> data = new HashMap<>();
        data.put("action", "req_valet_order");
        data.put("response_id", "17");
        // The HashMap overload: the test checks that the project id, the notification title and
        // the data entries reach the FCM endpoint.
        FirebaseV1Manager.getInstance(app).sendCommonMessage("New order", "Car 12-3456", device1, data);
        JsonObject viaVolley = awaitFcm(device1);
        assertEquals("your-project-id", viaVolley.get("project").getAsString());
        assertEquals("New order", viaVolley.getAsJsonObject("notification").get("title").getAsString());
        assertEquals("req_valet_order", viaVolley.getAsJsonObject("data").get("action").getAsString());

        // The other path (a plain connection on its own thread); without a body it is data only
        String device2 = "device-" + UUID.randomUUID();
        JsonObject json = new JsonObject();
        json.addProperty("action", "refresh_list");
        json.addProperty("message", "목록을 새로 고칩니다");
        // The JsonObject overload with an empty body sends a message with no notification part,
        // only the data.
        FirebaseV1Manager.getInstance(app).sendCommonMessage("새 주문", "", device2, json);
        JsonObject direct = awaitFcm(device2);
        assertFalse(direct.has("notification"));
        assertEquals("목록을 새로 고칩니다", direct.getAsJsonObject("data").get("message").getAsString());
    }

    @Test
    public void aCrashReportIsSentToTheCrashServerOnceTheUserAgrees() throws Exception {
        TestHost.server();
        freshAcra();
        String what = "crash " + UUID.randomUUID();
        // A random message in the exception identifies this report among any others the crash
        // server holds.
        ACRA.getErrorReporter().handleException(new IllegalStateException(what));

        // ACRA asks first (DIALOG mode)
        Intent[] ask = new Intent[1];
        TestHost.idleUntil(() -> (ask[0] = shadowOf(app).getNextStartedActivity()) != null, 20000);
        assertEquals(CrashReportDialog.class.getName(), ask[0].getComponent().getClassName());
        // The intent ACRA started is built as an activity so its dialog appears, and tapping the
        // positive button is what sends the report.
        Robolectric.buildActivity(CrashReportDialog.class, ask[0]).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestHost.visibleText(dialog.getWindow().getDecorView()).contains(app.getString(R.string.crash_dialog_text)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsonObject[] sent = new JsonObject[1];
        // Waits up to 20 seconds for a report whose STACK_TRACE contains the unique message.
        TestHost.idleUntil(() -> (sent[0] = TestHost.server().crashSink.reports().stream()
                .filter(r -> r.has("STACK_TRACE") && r.get("STACK_TRACE").getAsString().contains(what))
                .findFirst().orElse(null)) != null, 20000);
        assertNotNull("the report reached the crash server", sent[0]);
        assertEquals(app.getPackageName(), sent[0].get("PACKAGE_NAME").getAsString());
    }

    // ---------------------------------------------------------------- the host's part

    /**
     * ACRA keeps its state in statics, which outlive one test's Application in this JVM (on a device
     * each start is a new process): clear it and let App.onCreate set ACRA up as on a fresh start.
     */
    private void freshAcra() throws Exception {
        // Clearing ACRA's application static lets the following App.onCreate call set ACRA up
        // again for this Application.
        Field application = ACRA.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        application.set(null, null);
        // Running App.onCreate again on the current Application repeats the app's start-up setup.
        app.onCreate();
    }

    /**
     * LocalBroadcastManager is a static singleton, so receivers of call lists from earlier tests in this
     * JVM (never destroyed) would still get the push broadcast first and consume it with their old
     * device: start from none, as a fresh process does.
     */
    private static void freshLocalBroadcasts() throws Exception {
        // With the instance cleared, the next getInstance creates a new manager with no receivers
        // registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Launches the app as the launcher does and follows it to the call list (a new driver joins). */
    private CallListActivity onDuty() throws Exception {
        TestHost.server();
        freshLocalBroadcasts();
        // Permissions and a fixed location are set before launch, so the start-up screens do not
        // stop to ask for them.
        TestHost.grantAll();
        TestHost.giveLocation(37.5665, 126.9780);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app.getPackageName(), SplashScreen.class.getName());
        // The launch intent names SplashScreen with MAIN and LAUNCHER, the way a home screen
        // starts the app.
        return toCallList(Robolectric.buildActivity(SplashScreen.class, launch).setup().get());
    }

    /**
     * Follows the screens as a user does until the call list: taps one-button alerts, agrees to the
     * terms and gives a phone number, skips the recommender, starts work on the login screen.
     */
    private static CallListActivity toCallList(Activity screen) {
        // Allows at most 20 screen steps so a screen that never advances cannot loop forever.
        for (int i = 0; i < 20 && !(screen instanceof CallListActivity); i++) {
            // An Agreement screen showing the skip button is the recommender step; without it, the
            // terms and phone-number form is filled in.
            if (screen instanceof Agreement && screen.findViewById(R.id.recom_btn_skip) != null) {
                screen.findViewById(R.id.recom_btn_skip).performClick();
            } else if (screen instanceof Agreement) {
                ((EditText) screen.findViewById(R.id.agree_tel)).setText("01055550000");
                screen.findViewById(R.id.agree_all_checkbox).performClick();
                screen.findViewById(R.id.sub_top_right_cmd).performClick();
            } else if (screen instanceof LoginActivity) {
                screen.findViewById(R.id.login_btn_confirm).performClick();
            }
            // A copy is taken because the lambda below can only capture an effectively final
            // variable.
            Activity from = screen;
            Intent[] next = new Intent[1];
            // Waits up to 15 seconds for either the next started screen or a one-button alert. A
            // started screen is built next; an alert is confirmed and the same screen is tried
            // again.
            TestHost.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null || oneButtonAlert() != null, 15000);
            if (next[0] != null) {
                screen = start(next[0]);
            } else if (oneButtonAlert() != null) {
                oneButtonAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // The cast fails if 20 steps did not reach the call list.
        return (CallListActivity) screen;
    }

    /**
     * Set by start on every screen it builds, so it points at the most recent screen.
     */
    private static ActivityController<? extends Activity> lastScreen;

    private static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> k = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            lastScreen = Robolectric.buildActivity(k, intent).setup();
            return lastScreen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AlertDialog oneButtonAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog qualifies; anything else, or nothing, returns null.
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        AlertDialog a = (AlertDialog) d;
        // A dialog with a visible negative button is a choice rather than a notice, so it is left
        // for the test to answer.
        return shown(a.getButton(DialogInterface.BUTTON_POSITIVE)) && !shown(a.getButton(DialogInterface.BUTTON_NEGATIVE)) ? a : null;
    }

    private static boolean shown(Button b) {
        // A button counts as shown only if it exists, is visible and has text.
        return b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0;
    }

    /** A customer's car registered through the app's add-valet form; returns its car number. */
    private static String placeOrder() {
        // (int) (Math.random() * 9000) lies in 0..8999, so the number runs from 1000 to 9999, e.g.
        // 0.5 gives 12가5500. This makes repeats between tests on the same server unlikely.
        String car = "12가" + (1000 + (int) (Math.random() * 9000));
        AddValetPopup form = Robolectric.buildActivity(AddValetPopup.class).setup().get();
        ((EditText) form.findViewById(R.id.add_valet_car_number)).setText(car);
        ((EditText) form.findViewById(R.id.add_valet_phone_no)).setText("01098765432");
        form.findViewById(R.id.add_valet_reg_btn).performClick();
        // The form's request is asynchronous, so the test waits until the server holds an order
        // with this car number.
        assertTrue(TestHost.idleUntil(() -> orderId(car) != null, 10000));
        return car;
    }

    private static String orderId(String car) {
        for (StandInState.Order o : TestHost.server().state().orders()) {
            // The server keeps car numbers URL-encoded, so each is decoded before comparing.
            // Returns null if no order matches yet.
            if (URLDecoder.decode(o.carNumber, StandardCharsets.UTF_8).equals(car)) return String.valueOf(o.id);
        }
        return null;
    }

    /** The server's push for an order: a notification part plus the data the app reads. */
    private static RemoteMessage push(String action, String responseId) {
        // The order must already exist on the server, since its car number goes into the body.
        StandInState.Order o = TestHost.server().state().order(Integer.parseInt(responseId));
        // The gcm.n.* keys form the notification part the way FCM delivers it, next to the action
        // and response_id data the app reads.
        return new RemoteMessage.Builder("valetdriver@fcm.googleapis.com")
                .addData("gcm.n.e", "1")
                .addData("gcm.n.title", "새 발렛 요청")
                .addData("gcm.n.body", "차량 " + URLDecoder.decode(o.carNumber, StandardCharsets.UTF_8) + " 발렛 요청")
                .addData("action", action)
                .addData("response_id", responseId)
                .build();
    }

    /** FCM hands the message to the app's messaging service. */
    private static MyFirebaseMessagingService deliver(RemoteMessage message) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message);
        // Running the main looper lets dialogs, notifications and broadcasts the service posted
        // take effect before the test checks them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return service;
    }

    /** The app's process as the system sees it once the driver has switched to another app. */
    private void inBackground() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), new String[]{app.getPackageName()});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The only process listed is the app's own, marked cached, so any foreground check in the
        // app sees it as away.
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    private static AlertDialog awaitDialogWith(String text) {
        AlertDialog[] found = new AlertDialog[1];
        TestHost.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Matches only a showing AlertDialog whose visible text contains the given text.
            found[0] = d instanceof AlertDialog && d.isShowing() && TestHost.visibleText(d.getWindow().getDecorView()).contains(text) ? (AlertDialog) d : null;
            return found[0] != null;
        }, 15000);
        // Returns null if no such dialog appears within 15 seconds, so callers assert on it.
        return found[0];
    }

    private Intent startedService(Class<?> k) {
        // Drains the started-service queue until a match is found; intents for other services
        // ahead of it are consumed.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (k.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private boolean stoppedService(Class<?> k) {
        // Drains the stopped-service queue the same way and reports whether the service was among
        // them.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (k.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    private static JsonObject awaitFcm(String deviceToken) {
        JsonObject[] got = new JsonObject[1];
        TestHost.idleUntil(() -> {
            List<JsonObject> all = TestHost.server().fcm.messages();
            // Picks the first message sent to the given device token among everything the FCM
            // endpoint has received.
            got[0] = all.stream().filter(m -> deviceToken.equals(m.get("token").getAsString())).findFirst().orElse(null);
            return got[0] != null;
        }, 15000);
        assertNotNull("the message reached the FCM endpoint", got[0]);
        return got[0];
    }
}
