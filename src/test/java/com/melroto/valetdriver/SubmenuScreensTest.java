/*
 * Drives the settings, my page and bundled-page screens under Robolectric against a local test
 * server, checking what each screen saves, shows and starts. Before each test a fresh device id is
 * set and a member is joined by a direct post, so every test begins as a registered driver with a
 * known phone and email. The settings test builds its screen twice from one intent to see that
 * switch states come back from storage. The my-page test waits on background requests with
 * TestHost.idleUntil and then reads the member record on the server. The bundled-page tests pass
 * asset paths through the url extra.
 */
package com.melroto.valetdriver;

import static com.melroto.valetdriver.SideMenuTest.post;
import static com.melroto.valetdriver.SideMenuTest.shot;
import static com.melroto.valetdriver.SideMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.melroto.valetdriver.submenus.MyPageActivity;
import com.melroto.valetdriver.submenus.SetupActivity;
import com.melroto.valetdriver.webview.SubContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import standin.StandInState;

/** Settings (menu 05), my page and the bundled page (both started as nothing in the app starts them). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmenuScreensTest {
    private Application app;
    private String device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.server();
        // A random device id per test keeps each test's member apart on the server, which lives
        // for the whole JVM.
        device = "driver-" + UUID.randomUUID();
        // Set before the join so the app's own later requests carry the same device id the server
        // files the member under.
        Common.setNewDefaultUUID(app, device);
        // This phone and email are what the my-page test expects the profile to load.
        post("member_join", "{\"device_id\":\"" + device + "\",\"order_type\":\"add\",\"driver_tel\":\"01055554444\","
                + "\"driver_email\":\"old@example.com\"}");
    }

    @Test
    public void settingsSaveTheSwitchesShowThemAgainAndOpenTheTerms() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Intent next = tap(menu, R.id.menu05);
        // Built from the intent that tapping menu05 started, as the system would start it.
        Activity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        Switch push = setup.findViewById(R.id.setup_menu01_switch);
        Switch sms = setup.findViewById(R.id.setup_menu02_switch);
        // On a fresh app both switches start checked.
        assertTrue(push.isChecked() && sms.isChecked());
        // Push is turned off once; SMS is turned off and back on, so only the notification flag
        // ends as "1" and the SMS flag returns to empty.
        push.performClick();
        sms.performClick();
        sms.performClick();
        assertEquals("1", Common.getSharedPreferencesString(SetupActivity.SETUP_STOP_NOTIFICATION, app));
        assertEquals("", Common.getSharedPreferencesString(SetupActivity.SETUP_STOP_SMS, app));

        // A second screen from the same intent must show the saved states, not layout defaults.
        setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        assertFalse(((Switch) setup.findViewById(R.id.setup_menu01_switch)).isChecked());
        assertTrue(((Switch) setup.findViewById(R.id.setup_menu02_switch)).isChecked());
        shot(setup, "setup");

        setup.findViewById(R.id.setup_menu06).performClick();
        Intent terms = shadowOf(setup).getNextStartedActivity();
        assertEquals(GuideView.class.getName(), terms.getComponent().getClassName());
        assertEquals(app.getString(R.string.agree_02_tit), terms.getStringExtra("title"));
        // The content URL travels as a string resource id, not as the URL text.
        assertEquals(R.string.agree_02_content_url, terms.getIntExtra("contentUrl", 0));
    }

    @Test
    public void myPageSavesTheEditedEmailAndThePickedPhoto() throws Exception {
        MyPageActivity page = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        EditText email = page.findViewById(R.id.mypage_profile_email);
        // The profile is fetched on a background thread, so the email field is polled for up to
        // ten seconds.
        assertTrue(TestHost.idleUntil(() -> "old@example.com".equals(email.getText().toString()), 10000));
        assertTrue(TestHost.visibleText(page.getWindow().getDecorView()).contains("01055554444"));
        // The save bar stays hidden until something is edited.
        assertEquals(View.GONE, page.findViewById(R.id.mypage_bottom_box).getVisibility());

        email.setText("new@example.com");
        // Editing the email should reveal the save bar; the wait's result is not asserted here.
        TestHost.idleUntil(() -> page.findViewById(R.id.mypage_bottom_box).getVisibility() == View.VISIBLE, 1000);

        // the photo comes from the camera app, which writes where the picker asked it to
        page.findViewById(R.id.mypage_profile_photo_btn).performClick();
        // The picker is a chooser started for a result.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // An 800 by 600 JPEG is written to the cache file the camera is expected to fill before
        // the result arrives.
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(0x43, 0xA0, 0x47));
        try (FileOutputStream out = new FileOutputStream(new File(page.getCacheDir(), "pick_image_temp.jpg"))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data makes the screen read the cache file.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, null);
        ImageView photo = page.findViewById(R.id.mypage_profile_photo);
        // A width of 600 from an 800-wide source shows the screen processed the picture rather
        // than showing the file as written.
        assertEquals(600, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        shot(page, "mypage");

        page.findViewById(R.id.mypage_btn_confirm).performClick();
        // Saving shows a progress dialog first, and ProgressDialog is an AlertDialog, so the wait
        // skips it and looks for a plain alert that is showing.
        assertTrue(TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(TestHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.mypage_save_success)));
        StandInState.Member me = TestHost.server().state().member(device);
        assertEquals("new@example.com", me.email);
        // The photo key is "d" followed by the member's idx, so idx 7 gives "d7".
        assertEquals("d" + me.idx, me.photoKey);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish is polled because it follows the tap on the looper.
        TestHost.idleUntil(page::isFinishing, 1000);
        assertTrue(page.isFinishing());
    }

    @Test
    public void bundledPageShowsTheAssetNamedByUrl() throws Exception {
        Intent intent = new Intent(app, SubContent.class).putExtra("url", "guide/notice.html");
        SubContent page = Robolectric.buildActivity(SubContent.class, intent).setup().get();
        WebView view = page.findViewById(R.id.guide_webview);
        assertEquals("file:///android_asset/kr/guide/notice.html", shadowOf(view).getLastLoadedUrl());
        // The page title is handed to the chrome client directly; the screen copies it into the
        // top bar.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "공지");
        assertEquals("공지", ((TextView) page.findViewById(R.id.sub_top_title)).getText().toString());
        assertFalse(page.isFinishing());
        shot(page, "subcontent");
    }

    @Test
    public void bundledPageRefusesPathsLeavingTheAssetFolder() {
        // A plain parent step, percent-encoded dots in mixed case and backslash separators; each
        // must finish the screen before its layout is set, which the null web view confirms.
        for (String url : new String[]{"../shared_prefs/a.xml", "a/%2E%2E/%2e%2E/b.html", "a\\..\\b.html"}) {
            SubContent page = Robolectric.buildActivity(SubContent.class,
                    new Intent(app, SubContent.class).putExtra("url", url)).setup().get();
            assertTrue(url, page.isFinishing());
            assertNull(url, page.findViewById(R.id.guide_webview));
        }
        // A "../" in the query string is not part of the path, so this page opens.
        SubContent page = Robolectric.buildActivity(SubContent.class,
                new Intent(app, SubContent.class).putExtra("url", "b.html?from=../x")).setup().get();
        assertNotNull(page.findViewById(R.id.guide_webview));
    }
}
