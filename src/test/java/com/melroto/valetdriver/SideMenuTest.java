/*
 * Drives the call list's side menu, the web pages it opens and the intro ad under Robolectric,
 * against the server that TestHost.server() provides on localhost port 18080. setUp gives all
 * permissions and a fixed location, assigns a fresh random device id and registers it with
 * member_join, so me() can find this driver in the server's state. Screens are built one at a
 * time: a tap records the next intent, the test feeds that intent to a new activity, and results
 * go back through receiveResult. The ad tests depend on the keep_ad preference holding a Unix time
 * in seconds.
 */
package com.melroto.valetdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.histories.PaymentHistoryActivity;
import com.melroto.valetdriver.submenus.WebContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInState;

/**
 * The side menu from the call list, the web pages behind it and the intro ad the call list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideMenuTest {
    /**
     * Fixed coordinates for the device location; the menu intent and every web URL are expected to
     * carry exactly these values.
     */
    private static final double LAT = 37.5665, LON = 126.978;
    private Application app;
    /**
     * Random per test, so each test's member_join creates its own member, which me() looks up by
     * this id.
     */
    private String device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.server();
        TestHost.grantAll();
        TestHost.giveLocation(LAT, LON);
        // The random suffix keeps the id unique; the web URL check below expects this same value
        // as device_id.
        device = "driver-" + UUID.randomUUID();
        Common.setNewDefaultUUID(app, device);
        // Registers the driver before any screen runs; post() fails the test unless the reply's
        // response_yn is Y. The name is URL-encoded, and the web test decodes me().name to find it
        // in the page.
        post("member_join", "{\"device_id\":\"" + device + "\",\"order_type\":\"add\",\"driver_tel\":\"01055554444\","
                + "\"driver_name\":\"" + URLEncoder.encode("김기사", "UTF-8") + "\"}");
    }

    @Test
    public void menuOpensItsScreensAndRestOffReachTheCallList() throws Exception {
        // Saves the current time as keep_ad so the intro ad stays away for this whole test.
        keepAdAway();
        App.setCallCenterTel("tel:0212345678");
        CallListActivity list = Robolectric.buildActivity(CallListActivity.class).setup().get();
        TestHost.giveLocation(LAT, LON);
        // Waits up to 10 seconds until the app holds this driver's index as the server assigned
        // it.
        TestHost.idleUntil(() -> App.getDriverIdx() != null && App.getDriverIdx().equals(String.valueOf(me().idx)), 10000);

        list.findViewById(R.id.main_menu_btn).performClick();
        // The menu is started for result, so its finish later reports back to the list; lat and
        // lon are double extras, and the 1e-9 tolerance compares them as exact.
        Intent menuIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(MainMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        assertEquals(LAT, menuIntent.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(LON, menuIntent.getDoubleExtra("lon", 0), 1e-9);

        // Each check below builds a fresh menu from the same intent, because a tap slides out or
        // finishes the previous one.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        shot(menu, "menu");
        assertTrue(TestHost.visibleText(menu.getWindow().getDecorView()).contains("Version 1.1"));
        assertEquals(PaymentHistoryActivity.class.getName(), tap(menu, R.id.menu03).getComponent().getClassName());

        menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        // menu06 starts a dial intent whose data is the call center tel: URI set above, unchanged.
        Intent dial = tap(menu, R.id.menu06);
        assertEquals("tel:0212345678", dial.getDataString());
        assertTrue("the menu closes behind the dialer", menu.isFinishing());

        // a right swipe on the menu closes it with nothing to do for the call list
        menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        View box = menu.findViewById(R.id.menu_box);
        long t = SystemClock.uptimeMillis();
        // Replays a left-to-right swipe on the box: down at x 40, a move to 150 after 30 ms, up at
        // 260 after 60 ms, all at y 300. Each event goes straight to the box's touch listener, so
        // no view dispatch is involved.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 40, 0}, {MotionEvent.ACTION_MOVE, 150, 30}, {MotionEvent.ACTION_UP, 260, 60}}) {
            shadowOf(box).getOnTouchListener().onTouch(box, MotionEvent.obtain(t, t + e[2], e[0], e[1], 300, 0));
        }
        // One second of main-looper time lets the close finish before the activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(menu.isFinishing());
        // The default of -1 shows that the action extra is really present, with the value 0.
        assertEquals(0, shadowOf(menu).getResultIntent().getIntExtra("action", -1));

        menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.menu_rest_btn).performClick();
        // Rest and off each wait for a server round trip before the menu finishes; the server's
        // workState then shows what was sent.
        TestHost.idleUntil(menu::isFinishing, 10000);
        assertEquals("rest", me().workState);
        // Action 99 is the result the rest button hands to the call list.
        assertEquals(99, shadowOf(menu).getResultIntent().getIntExtra("action", 0));

        menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.menu_off_btn).performClick();
        TestHost.idleUntil(menu::isFinishing, 10000);
        assertEquals("off", me().workState);
        // Handing the off result back to the list makes the call list finish as well.
        shadowOf(list).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        assertTrue(list.isFinishing());
    }

    @Test
    public void eachWebEntryShowsItsServedPageAndTitle() throws Exception {
        // entries and pages are parallel arrays: entries[i] must open the web path pages[i].
        int[] entries = {R.id.menu01, R.id.menu02, R.id.menu07, R.id.menu08, R.id.menu09, R.id.menu10, R.id.menu11, R.id.menu14};
        String[] pages = {"change_agency", "use_history", "contactus", "notice", "intro", "error_report", "car_photo", "deposit"};
        // Language, center and driver index are set directly because no call list runs in this
        // test to load them; the URL check expects lang=ko and both indexes.
        Common.saveSharedPreferencesString("userlang", "ko", app);
        App.setCenterIdx(String.valueOf(me().centerIdx));
        App.setDriverIdx(String.valueOf(me().idx));
        // Built by hand with the same lat and lon extras the call list puts on its menu intent.
        Intent menuIntent = new Intent(app, MainMenuActivity.class).putExtra("lat", LAT).putExtra("lon", LON);
        for (int i = 0; i < entries.length; i++) {
            MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
            Intent web = tap(menu, entries[i]);
            WebContentActivity page = Robolectric.buildActivity(WebContentActivity.class, web).setup().get();
            WebView view = page.findViewById(R.id.guide_webview);
            String url = shadowOf(view).getLastLoadedUrl();
            // Only the prefix is checked, so further query parameters may follow; tel= is expected
            // to be empty.
            assertTrue(url, url.startsWith("http://localhost:18080/web/" + pages[i] + "?device_id=" + device
                    + "&lat=" + LAT + "&lon=" + LON + "&app=vd&lang=ko&tel=&center_idx=" + me().centerIdx + "&driver_idx=" + me().idx));
            // Fetches the same URL outside the WebView; get() fails unless the status is 200.
            String html = get(url);
            // The dot does not match line breaks, so the title is found only when it sits on a
            // single line.
            Matcher title = Pattern.compile("<title>(.*)</title>").matcher(html);
            assertTrue(html, title.find());
            // the WebView reports the loaded page's title to its chrome client
            shadowOf(view).getWebChromeClient().onReceivedTitle(view, title.group(1));
            // The title bar shows whatever title the chrome client receives.
            assertEquals(title.group(1), ((TextView) page.findViewById(R.id.sub_top_title)).getText().toString());
            // Index 1 is use_history, whose page must greet the member by decoded name; only this
            // page is saved as a screenshot.
            if (i == 1) {
                assertTrue(html, html.contains(URLDecoder.decode(me().name, "UTF-8") + " 님의 발렛 내역"));
                shot(page, "web");
            }
        }
    }

    @Test
    public void callListShowsTheServersAdAndKeepHidesIt() throws Exception {
        // No keep_ad is saved in this test, so the call list starts IntroAD; the controller is
        // kept so this list can be destroyed before the second one starts.
        ActivityController<CallListActivity> list = Robolectric.buildActivity(CallListActivity.class).setup();
        Intent ad = nextStarted(IntroAD.class, 10000);
        assertNotNull("the call list shows the ad", ad);
        assertEquals("http://localhost:18080/img/ad1", ad.getStringExtra("adurl"));

        IntroAD screen = Robolectric.buildActivity(IntroAD.class, ad).setup().get();
        ImageView image = screen.findViewById(R.id.intro_ad_image);
        // Waits until the downloaded image is set on the view, recognised by a bitmap 480 pixels
        // wide.
        assertTrue(TestHost.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 480, 10000));
        shot(screen, "ad");
        image.performClick();
        assertEquals("http://localhost:18080/web/intro", shadowOf(screen).getNextStartedActivity().getDataString());

        // keep stores the current time in seconds as a string; reading the clock before the click
        // and again after it brackets the stored value.
        long before = System.currentTimeMillis() / 1000;
        screen.findViewById(R.id.intro_ad_btn_keep).performClick();
        assertTrue(screen.isFinishing());
        long kept = Long.parseLong(Common.getSharedPreferencesString("keep_ad", app));
        assertTrue(kept >= before && kept <= System.currentTimeMillis() / 1000);
        list.pause().stop().destroy();

        Robolectric.buildActivity(CallListActivity.class).setup();
        // Two seconds are enough to show absence: nextStarted drains every started intent and
        // returns null when none of them is IntroAD.
        assertNull(nextStarted(IntroAD.class, 2000));
    }

    @Test
    public void adComesBackOnlyAfterSevenHours() {
        long now = System.currentTimeMillis() / 1000;
        // 7 * 3600 is 25200 seconds. A keep_ad of now minus 25140, one minute short of seven
        // hours, keeps the ad hidden.
        Common.saveSharedPreferencesString("keep_ad", String.valueOf(now - 7 * 3600 + 60), app);
        Robolectric.buildActivity(CallListActivity.class).setup();
        assertNull(nextStarted(IntroAD.class, 2000));

        // now minus 25260, one minute past seven hours, lets the call list show the ad again.
        Common.saveSharedPreferencesString("keep_ad", String.valueOf(now - 7 * 3600 - 60), app);
        Robolectric.buildActivity(CallListActivity.class).setup();
        assertNotNull(nextStarted(IntroAD.class, 10000));
    }

    // ------------------------------------------------------------------ helpers

    private StandInState.Member me() {
        // Reads this device's member straight from the server state, so asserts see what the app
        // actually sent.
        return TestHost.server().state().member(device);
    }

    /** The ad's own rule keeps it away for 7 hours after "keep". */
    private void keepAdAway() {
        // Seconds since the epoch, the same unit the keep button stores.
        Common.saveSharedPreferencesString("keep_ad", String.valueOf(System.currentTimeMillis() / 1000), app);
    }

    /** Taps a menu entry; the menu slides out, then starts its screen. */
    static Intent tap(Activity menu, int id) {
        menu.findViewById(id).performClick();
        // The menu slides out first and only then starts the screen, so one second of looper time
        // must pass before the intent exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /**
     * Polls until an intent for k appears or timeoutMs passes, draining the application's whole
     * started-activity queue on each pass. Intents for other classes are dropped, and if several
     * intents for k are seen the last one wins; returns null on timeout.
     */
    private Intent nextStarted(Class<?> k, long timeoutMs) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        TestHost.idleUntil(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(k.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }

    /**
     * Sends the JSON body to /api/<method> as UTF-8, parses the reply as a JSON object and fails
     * unless response_yn is Y.
     */
    static JsonObject post(String method, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/api/" + method).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseString(read(c.getInputStream())).getAsJsonObject();
        assertEquals(method + ": " + reply, "Y", reply.get("response_yn").getAsString());
        return reply;
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        in.close();
        // The bytes are decoded as UTF-8, matching the encoding post() sends.
        return b.toString("UTF-8");
    }

    /** Draws the screen to /tmp/valetdriver-NAME.png. */
    static void shot(Activity a, String name) throws Exception {
        // Runs pending main-thread work so the drawing shows the screen's current state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // Math.max keeps both sizes at least 1, because createBitmap rejects a width or height of
        // zero, as a view has before layout.
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/valetdriver-" + name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
