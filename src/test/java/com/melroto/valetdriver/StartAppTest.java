/*
 * Runs the app's start-up path from SplashScreen under Robolectric, then the Agreement join form,
 * starting a shift on LoginActivity and leaving the call list through FinishActivity, checking
 * both the screens reached and the member records in the server state from TestHost. launch() is
 * the core of the file: it builds SplashScreen and idles the looper. Along the way it taps the
 * continue button of any plain AlertDialog, and it stops at the first started activity, a showing
 * CustomAlertDialog or the splash finishing. joinThroughAgreement creates a member through the
 * real join form, so tests can then steer later launches by editing that member's workState on the
 * server. followFrom turns a returned intent into a live screen.
 */
package com.melroto.valetdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.data.QueryParams;
import com.melroto.valetdriver.widget.CustomAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandInState;

/**
 * The start-up chain, onboarding and member join, starting, resting and ending a shift,
 * each run the way a driver runs it against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private Application app;
    /**
     * The latest SplashScreen built by launch(), kept so tests can see what it starts after they
     * tap a dialog button.
     */
    private SplashScreen splash;
    /**
     * Set by launch() once it has tapped a continue button and never reset, so it records whether
     * any launch in this test did so.
     */
    private boolean continued;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.server();
        TestHost.grantAll();
        TestHost.giveLocation(37.5665, 126.9780);
    }

    // ------------------------------------------------------------------ start-up chain

    @Test
    public void newDeviceRunsTheChainToAgreement() {
        // A fresh device has no member record, so the chain ends at Agreement with step 1.
        Intent next = launch(launcherIntent());

        assertEquals(Agreement.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("step", -1));
        assertTrue(splash.isFinishing());
        // No FCM token could be had: the alert's "continue" went on with the device id kept.
        assertTrue(continued);
        assertFalse(Common.getDefaultUUID(app, "").isEmpty());
        // check_update's answer for a non-member asks for the recommender screen.
        assertEquals("Y", Common.getConfig(app, "recommender"));
    }

    @Test
    public void routesMembersByDutyState() {
        String device = joinThroughAgreement("01011112222");
        // A newly joined member is not on duty, so the splash opens LoginActivity; setting
        // workState to on in the server state sends the next launch to the call list instead.
        assertEquals(LoginActivity.class.getName(), launch(launcherIntent()).getComponent().getClassName());

        TestHost.server().state().member(device).workState = "on";
        assertEquals(CallListActivity.class.getName(), launch(launcherIntent()).getComponent().getClassName());
    }

    @Test
    public void updateDueAsksFirstThenStoreOrGoOn() {
        joinThroughAgreement("01012120000");
        StandInState state = TestHost.server().state();
        // A version far above the app's makes the start-up check ask for an update; the finally
        // block restores it even when an assert fails.
        state.latestAppVersion = "99.0";
        try {
            // null, because the chain stops at the CustomAlertDialog asking to update.
            assertNull(launch(launcherIntent()));
            CustomAlertDialog dialog = (CustomAlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(TestHost.visibleText(dialog.getWindow().getDecorView()).contains(app.getString(R.string.server_have_update)));
            clickButton(dialog, app.getString(R.string.btn_setting));
            Intent store = shadowOf(splash).getNextStartedActivity();
            // The settings button opens the market details page for this package.
            assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

            // A second launch shows the same dialog; declining goes on to LoginActivity, since the
            // member is still not on duty.
            assertNull(launch(launcherIntent()));
            clickButton((CustomAlertDialog) ShadowDialog.getLatestDialog(), app.getString(R.string.btn_no));
            assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            state.latestAppVersion = "";
        }
    }

    @Test
    public void gpsOffAsksForTheSettingThenGoesOn() {
        joinThroughAgreement("01034340000");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the splash sees location as disabled and stops at the GPS
        // dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        assertNull(launch(launcherIntent()));
        CustomAlertDialog dialog = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestHost.visibleText(dialog.getWindow().getDecorView()).contains(app.getString(R.string.setting_check_gps)));
        clickButton(dialog, app.getString(R.string.btn_setting));
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The driver switches the GPS on and comes back.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result comes back as cancelled, as a return from the settings screen does; with GPS
        // now on, the splash continues to LoginActivity.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineShowsCheckInternetConnectionUntilRetryFindsANetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be put back later; null makes the device
        // look offline.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        Intent next = launch(launcherIntent());
        assertEquals(CheckInternetConnection.class.getName(), next.getComponent().getClassName());
        Activity offline = Robolectric.buildActivity(CheckInternetConnection.class, next).setup().get();
        Button retry = findButton(offline.getWindow().getDecorView(), app.getString(R.string.btn_retry));
        // While offline, retry shows the cannot-connect toast and starts nothing.
        retry.performClick();
        assertEquals(app.getString(R.string.can_not_connect_server), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(online);
        retry.performClick();
        // Once the network is back, retry starts SplashScreen again.
        assertEquals(SplashScreen.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkAndPushExtrasGoIntoQueryParams() {
        // A deep link on the splash: its query parameters are parsed into App's QueryParams.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("valetdriver://madedriver?response_id=41&title=T1&action=order"))
                .setClassName(app, SplashScreen.class.getName()));
        QueryParams link = App.getQueryParams();
        assertEquals("41", link.getResponseId());
        assertEquals("T1", link.getTitle());
        assertEquals("order", link.getAction());

        // Push-style extras on a launcher intent, with lat and lon as strings; getLon returns
        // 127.25 parsed as a double.
        launch(launcherIntent().putExtra("response_id", "42").putExtra("title", "T2").putExtra("action", "payment_ok")
                .putExtra("lat", "37.5").putExtra("lon", "127.25"));
        QueryParams push = App.getQueryParams();
        assertEquals("42", push.getResponseId());
        assertEquals("payment_ok", push.getAction());
        assertEquals(127.25, push.getLon(), 1e-9);
    }

    // ------------------------------------------------------------------ onboarding and member join

    @Test
    public void joinsWithTermsPhoneAndRecommender() {
        Agreement agreement = (Agreement) followFrom(launch(launcherIntent()));
        // Waits up to 10 seconds for the first terms text to be filled in.
        assertTrue(TestHost.idleUntil(() -> ((TextView) agreement.findViewById(R.id.agree_01_content)).getText().length() > 0, 10000));

        agreement.findViewById(R.id.agree_02_more).performClick();
        // The second term's more button opens GuideView, whose title and loaded URL come from
        // string resources.
        Intent guideIntent = shadowOf(agreement).getNextStartedActivity();
        Activity guide = Robolectric.buildActivity(GuideView.class, guideIntent).setup().get();
        assertEquals(app.getString(R.string.agree_02_tit), ((TextView) guide.findViewById(R.id.sub_top_title)).getText().toString());
        assertEquals(app.getString(R.string.agree_02_content_url), shadowOf((WebView) guide.findViewById(R.id.guide_webview)).getLastLoadedUrl());

        ((EditText) agreement.findViewById(R.id.agree_tel)).setText("01055556666");
        // Agree-all, then the top-right command, moves the form on to the recommender step with
        // the phone number entered.
        agreement.findViewById(R.id.agree_all_checkbox).performClick();
        agreement.findViewById(R.id.sub_top_right_cmd).performClick();

        ((EditText) agreement.findViewById(R.id.recom_number)).setText("01099990000");
        agreement.findViewById(R.id.recom_btn_ok).performClick();
        // Read right after the tap; the join that follows uses this device id.
        String device = Common.getDefaultUUID(app, "");
        // peek leaves the intent queued, so the next line can still take it.
        assertTrue(TestHost.idleUntil(() -> shadowOf(agreement).peekNextStartedActivity() != null, 10000));
        assertEquals(CallListActivity.class.getName(), shadowOf(agreement).getNextStartedActivity().getComponent().getClassName());
        assertEquals("01055556666", TestHost.server().state().member(device).tel);
    }

    @Test
    public void agreementWithNoLanguageSavedSavesItAndGoesOnToTheTerms() {
        // Step 0 starts Agreement at its language step; with no userlang saved it saves one and
        // goes straight on to the terms form, whose phone field is then shown.
        Agreement agreement = Robolectric.buildActivity(Agreement.class, new Intent(app, Agreement.class).putExtra("step", 0)).setup().get();
        assertFalse(Common.getConfig(app, "userlang").isEmpty());
        assertTrue(agreement.findViewById(R.id.agree_tel).isShown());
    }

    @Test
    public void emptyPhoneNumberShowsItsAlertAndSendsNothing() {
        Agreement agreement = (Agreement) followFrom(launch(launcherIntent()));
        agreement.findViewById(R.id.agree_all_checkbox).performClick();
        agreement.findViewById(R.id.sub_top_right_cmd).performClick();
        // Skipping the recommender with an empty phone field brings up the empty-number alert
        // instead of a join.
        agreement.findViewById(R.id.recom_btn_skip).performClick();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.agreement_empty_tel), shadowOf(alert).getMessage().toString());
        // A condition that never holds just runs the looper for 300 ms, giving any request time to
        // reach the server before the check that none did.
        TestHost.idleUntil(() -> false, 300);
        assertNull(TestHost.server().state().member(Common.getDefaultUUID(app, "")));
        assertNull(shadowOf(agreement).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ shifts

    @Test
    public void startShiftShowsTheDriverAndGoesOnDuty() {
        String device = joinThroughAgreement("01033334444");
        LoginActivity login = (LoginActivity) followFrom(launch(launcherIntent()));
        TextView center = login.findViewById(R.id.login_driver_center);
        assertTrue(TestHost.idleUntil(() -> center.getText().length() > 0, 10000));
        StandInState.Member me = TestHost.server().state().member(device);
        assertEquals(TestHost.server().state().center(me.centerIdx).name, center.getText().toString());
        assertTrue(((TextView) login.findViewById(R.id.login_driver_name)).getText().length() > 0);

        // The server's latitude is zeroed, so a nonzero value after confirm shows the app sent its
        // current location.
        me.lat = 0;
        login.findViewById(R.id.login_btn_confirm).performClick();
        // Waits for the shift start to reach the server and the call list to be started.
        assertTrue(TestHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        assertEquals(CallListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("on", me.workState);
        assertEquals(App.getCurrentLocation().getLatitude(), me.lat, 1e-9);
        assertTrue(me.lat != 0);
    }

    @Test
    public void backKeyOnCallListRestsEndsOrCancels() {
        String device = joinThroughAgreement("01077778888");
        StandInState.Member me = TestHost.server().state().member(device);
        me.workState = "on";
        CallListActivity list = (CallListActivity) followFrom(launch(launcherIntent()));

        // cancel: nothing is sent, the call list stays
        finishScreen(list, R.id.ync_cancel_btn);
        assertEquals("on", me.workState);
        assertFalse(list.isFinishing());
        assertFalse(shadowOf(list).isTaskMovedToBack());

        // no means rest: the server records rest and the task moves to the back while the list
        // stays open.
        finishScreen(list, R.id.ync_no_btn);
        assertEquals("rest", me.workState);
        assertTrue(shadowOf(list).isTaskMovedToBack());
        assertFalse(list.isFinishing());

        // ok means off: the server records off and the call list finishes.
        finishScreen(list, R.id.ync_ok_btn);
        assertEquals("off", me.workState);
        assertTrue(list.isFinishing());

        // The next start finds the driver off duty.
        assertEquals(LoginActivity.class.getName(), launch(launcherIntent()).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ host helpers

    private Intent launcherIntent() {
        // An explicit SplashScreen component with MAIN and LAUNCHER, as a launch from the home
        // screen has.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SplashScreen.class.getName());
    }

    /**
     * Launches SplashScreen and lets the chain run, tapping "continue" on the alert of the FCM token
     * that can't be had here, as a user does. Returns the next screen's intent, or null when the
     * chain stops at a dialog or ends without one.
     */
    private Intent launch(Intent intent) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Started intents left on the application by earlier launches are drained first; then a
        // new SplashScreen is built and remembered in splash for checks made after this returns.
        SplashScreen s = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        splash = s;
        String goOn = app.getString(R.string.btn_continue);
        Intent[] next = new Intent[1];
        TestHost.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a plain AlertDialog whose positive button reads continue is tapped; a
            // CustomAlertDialog is left for the test to answer.
            if (d instanceof AlertDialog && d.isShowing()
                    && goOn.contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                continued = true;
            }
            next[0] = shadowOf(s).getNextStartedActivity();
            // Ends on a started screen, a showing CustomAlertDialog, or the splash finishing with
            // nothing started, within 20 seconds.
            return next[0] != null || (d instanceof CustomAlertDialog && d.isShowing()) || s.isFinishing();
        }, 20000);
        return next[0];
    }

    private Activity followFrom(Intent next) {
        // Builds the activity class named in the intent's component and runs it through setup with
        // that intent.
        return Robolectric.buildActivity(activityClass(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new device joins through Agreement as a driver does (no recommender); returns its device id. */
    private String joinThroughAgreement(String tel) {
        Agreement agreement = (Agreement) followFrom(launch(launcherIntent()));
        ((EditText) agreement.findViewById(R.id.agree_tel)).setText(tel);
        agreement.findViewById(R.id.agree_all_checkbox).performClick();
        agreement.findViewById(R.id.sub_top_right_cmd).performClick();
        agreement.findViewById(R.id.recom_btn_skip).performClick();
        // Waits for the join to start the next screen; getNextStartedActivity consumes that
        // intent.
        assertTrue(TestHost.idleUntil(() -> shadowOf(agreement).getNextStartedActivity() != null, 10000));
        return Common.getDefaultUUID(app, "");
    }

    /** Presses back on the call list, taps one button of FinishActivity and hands its result back. */
    private void finishScreen(CallListActivity list, int buttonId) {
        // 1.1 seconds of main-looper time pass before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        list.onBackPressed();
        // Back starts FinishActivity for result; the test runs it by hand and taps one of its
        // buttons.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(FinishActivity.class.getName(), intent.getComponent().getClassName());
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class, intent).setup().get();
        finish.findViewById(buttonId).performClick();
        assertTrue(TestHost.idleUntil(finish::isFinishing, 10000));
        // receiveResult passes FinishActivity's code and data to the list, as a return from that
        // screen would; the idle then lets the list act on them.
        shadowOf(list).receiveResult(intent, shadowOf(finish).getResultCode(), shadowOf(finish).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickButton(CustomAlertDialog dialog, String label) {
        findButton(dialog.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order for a Button whose own visibility is VISIBLE and whose
     * text equals the label exactly; returns the first match, or null when there is none.
     */
    private static Button findButton(View root, String label) {
        if (root instanceof Button && root.getVisibility() == View.VISIBLE && label.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button b = findButton(group.getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }
}
