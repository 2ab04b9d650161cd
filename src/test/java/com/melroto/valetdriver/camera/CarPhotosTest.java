/*
 * Robolectric tests that drive the app's car-photo flows against the TestHost server: registering
 * orders with shots, push-driven parking photos, the car status grid, and the camera screens' own
 * limits. Each test joins members through the app's own join task, opens screens with
 * ActivityController, and plays the camera screen by tapping its buttons. The shoot helper hands
 * the camera's result intent back to the caller the way Android would. Outcomes are read from the
 * server's StandInState (orders, photos, and images fetched by idx) and from views and alerts on
 * screen. waitFor and idle step the main looper in 20 ms slices while real time also passes, so
 * work that finishes off the looper can land between steps.
 */
package com.melroto.valetdriver.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melroto.valetdriver.App;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.CompleteMelroTo;
import com.melroto.valetdriver.MainMenuActivity;
import com.melroto.valetdriver.PopupActivity;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.TestHost;
import com.melroto.valetdriver.calllist.CallListActivity;
import com.melroto.valetdriver.calllist.CallListData;
import com.melroto.valetdriver.data.AddValetRequest;
import com.melroto.valetdriver.data.CancelOrderRequest;
import com.melroto.valetdriver.data.DriverInfo;
import com.melroto.valetdriver.data.QueryParams;
import com.melroto.valetdriver.task.AddValetTask;
import com.melroto.valetdriver.task.MemberJoinTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInState;

/**
 * Car photos. The camera is the CameraKit stand-in; pushes arrive as the push handler
 * leaves them (App's QueryParams, then CallListActivity.onResume).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarPhotosTest {

    /**
     * Plain Activity used only as a Context for preferences, the device id and the app's request
     * and task objects; it is never shown to the user.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        TestHost.server();
        TestHost.grantAll();
        TestHost.giveLocation(37.5665, 126.9780);
        // Built after the grants and the location so that anything the activity reads during setup
        // already sees them.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The driver's phone rotates by itself, so the camera opens without the rotation notice.
        Settings.System.putInt(host.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void walkInOrderIsRegisteredWithItsPhotos() throws Exception {
        // join makes a fresh device id the phone's own, so the order is registered under a new
        // member.
        join();
        ActivityController<CallListActivity> list = callList();

        Intent shots = registerWalkIn(list, "12가3456", 2);

        StandInState.Order o = orderOf("12가3456");
        // The test asserts the stored state code as 11 and does not say what it stands for.
        assertEquals(11, o.inState);
        List<StandInState.Photo> photos = photosOf(o.id);
        assertEquals(2, photos.size());
        assertEquals("approached", photos.get(0).type);
        // The photo carries the location given in setUp, to within 1e-6 degrees.
        assertEquals(37.5665, photos.get(0).lat, 1e-6);
        // Each upload is the guide box cut out of the shot.
        String[] box = shots.getStringExtra("boxinfo").split(",");
        Bitmap sent = image(photos.get(0).idx);
        // Fields 2 and 3 of boxinfo are the box width and height. For example, a box of
        // "…,…,200,150,…" must arrive as a 200x150 image.
        assertEquals(box[2] + "x" + box[3], sent.getWidth() + "x" + sent.getHeight());
        // registerWalkIn already waited for main_range3; this checks it is still checked once the
        // order is stored.
        assertTrue(((RadioButton) list.get().findViewById(R.id.main_range3)).isChecked());
        waitFor(() -> rowOf(list.get(), "12가3456") != null);
        screenshot(list.get(), "walkin");
    }

    @Test
    public void acceptedOrderIsRegisteredWithPhotosFromTheForm() throws Exception {
        // The order belongs to the first member joined here; joinDriver then switches the phone to
        // a different member.
        int id = orderFromCenter("99카8888");
        StandInState.Member me = joinDriver();
        // Offering the order to this driver, then leaving a req_valet_order query param, lets
        // CallListActivity pick it up on its first resume.
        TestHost.server().state().order(id).offerIn = me.idx;
        App.setQueryParam(new QueryParams("발렛 요청", "", String.valueOf(id), "req_valet_order", "", ""));

        ActivityController<CallListActivity> list = callList();
        // Accepting through the alert's positive button copies the order's car number into the
        // form.
        waitFor(() -> topAlert() != null);
        topAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("99카8888", ((EditText) list.get().findViewById(R.id.add_valet_car_number)).getText().toString());

        // Shooting and registering on the filled form must attach the photos to the accepted order
        // (id), not create a new one.
        shootAndRegister(list, 2);
        waitFor(() -> TestHost.server().state().order(id).inState == 11);
        assertEquals(2, photosOf(id).size());
        assertEquals("approached", photosOf(id).get(0).type);
    }

    @Test
    public void goParkingPushTakesParkingPhotosOfThatOrder() throws Exception {
        int id = orderFromCenter("34나5678");
        StandInState.Member me = joinDriver();
        TestHost.server().state().order(id).offerIn = me.idx;
        App.setQueryParam(new QueryParams("주차 요청", "주차해 주세요", String.valueOf(id), "go_parking", "", ""));

        ActivityController<CallListActivity> list = callList();
        // The go_parking push first opens PopupActivity for a result; its OK result is fed back by
        // hand because Robolectric does not start it.
        ShadowActivity.IntentForResult asked = started(list.get());
        ActivityController<PopupActivity> popup = Robolectric.buildActivity(PopupActivity.class, asked.intent).setup();
        screenshot(popup.get(), "goparking");
        popup.get().findViewById(R.id.cd_ok_btn).performClick();
        shadowOf(list.get()).receiveResult(asked.intent, shadowOf(popup.get()).getResultCode(), shadowOf(popup.get()).getResultIntent());

        // Only after the popup's result does the list open the camera, which shoot expects as its
        // next started activity.
        shoot(list, 2);
        waitFor(() -> photosOf(id).size() == 2);
        // Index 1 is checked, so the two parked shots are the only photos stored for this order.
        assertEquals("parked", photosOf(id).get(1).type);
        assertEquals(5, TestHost.server().state().order(id).procState);
    }

    @Test
    public void takeParkingPhotoPushOpensTheCameraOnce() throws Exception {
        int id = orderFromCenter("56다7890");
        StandInState.Member me = joinDriver();
        TestHost.server().state().order(id).offerIn = me.idx;
        App.setQueryParam(new QueryParams("사진 요청", "", String.valueOf(id), "take_parking_photo", "", ""));

        ActivityController<CallListActivity> list = callList();
        // The take_parking_photo push opens the camera straight away, with no popup.
        shoot(list, 2);
        waitFor(() -> photosOf(id).size() == 2);
        assertEquals("parked", photosOf(id).get(0).type);

        // Back on the list later: the push was handled, the camera stays closed.
        list.pause().resume();
        idle(1500);
        assertNull(shadowOf(list.get()).getNextStartedActivityForResult());
        assertEquals(2, photosOf(id).size());
    }

    @Test
    public void carStatusShowsTheOrdersAddressAndPhotos() throws Exception {
        join();
        ActivityController<CallListActivity> list = callList();
        registerWalkIn(list, "78라1234", 2);
        waitFor(() -> rowOf(list.get(), "78라1234") != null);

        rowOf(list.get(), "78라1234").performClick();
        // started consumes the status screen's start, so it can be built here with the same
        // intent.
        ShadowActivity.IntentForResult status = started(list.get());
        assertEquals(500, status.requestCode);
        CompleteMelroTo screen = Robolectric.buildActivity(CompleteMelroTo.class, status.intent).setup().get();
        GridView grid = screen.findViewById(R.id.complete_valet_photo_box);
        // Three conditions, because the adapter count, the laid-out children and the loaded bitmap
        // each arrive at a different time.
        waitFor(() -> grid.getCount() == 2 && grid.getChildCount() > 0 && thumb(grid, 0).getDrawable() != null);
        screenshot(screen, "status-grid");
        assertTrue(((TextView) screen.findViewById(R.id.complete_valet_driver_addr)).getText().length() > 0);

        // The second photo, further down the grid.
        grid.setSelection(1);
        idle(500);
        thumb(grid, grid.getChildCount() - 1).performClick();
        ImageView full = screen.findViewById(R.id.complete_detail_view_image);
        waitFor(() -> full.getDrawable() != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.complete_detail_view_box).getVisibility());
        // The title reads "사진 <position> / <count>", so tapping the second of two photos gives "사진
        // 2 / 2".
        assertEquals("사진 2 / 2", ((TextView) screen.findViewById(R.id.complete_detail_view_title)).getText().toString());
        screenshot(screen, "status");
    }

    @Test
    public void cameraQuickUploadsItsPhotosAndReturnsTheirCount() throws Exception {
        StandInState.Member me = join();
        // addValet registers the order under the member joined on the line above.
        int id = addValet("90마1234");
        CancelOrderRequest request = new CancelOrderRequest(host);
        request.setOrderType("parked");
        request.setResponseId(String.valueOf(id));
        request.setCenterIdx(String.valueOf(me.centerIdx));
        request.setDriverIdx(String.valueOf(me.idx));
        CallListData row = new CallListData(host);
        row.setResponseId(id);
        // The extras CallListActivity.getPhotoFromCamera gives it.
        Intent intent = new Intent(host, CameraQuickActivity.class).putExtra("order_request", request)
                .putExtra("calllistdata", row).putExtra("action", 100).putExtra("lat", 37.5665).putExtra("lon", 126.978);
        ActivityController<CameraQuickActivity> quick = Robolectric.buildActivity(CameraQuickActivity.class, intent).setup();

        // photo1 opens the camera for the first slot; shoot then waits for that start.
        quick.get().findViewById(R.id.add_valet_photo1_btn).performClick();
        String[] box = shoot(quick, 2).getStringExtra("boxinfo").split(",");
        TextView count = quick.get().findViewById(R.id.add_valet_count);
        // The count shows shots over a limit; with two shots it reads "2/3" on this screen.
        waitFor(() -> "2/3".contentEquals(count.getText()));
        screenshot(quick.get(), "quick");
        quick.get().findViewById(R.id.camera_complete_btn).performClick();

        // Completing uploads both photos and then finishes with the count and the original request
        // in the result intent.
        waitFor(() -> quick.get().isFinishing());
        Intent result = shadowOf(quick.get()).getResultIntent();
        assertEquals(2, result.getIntExtra("photos", 0));
        assertEquals(String.valueOf(id), ((CancelOrderRequest) result.getSerializableExtra("order_request")).getResponseId());
        List<StandInState.Photo> photos = photosOf(id);
        assertEquals(2, photos.size());
        assertEquals("parked", photos.get(0).type);
        Bitmap sent = image(photos.get(0).idx);
        assertEquals(box[2] + "x" + box[3], sent.getWidth() + "x" + sent.getHeight());
    }

    @Test
    public void cameraKitReturnsByItselfAfterTheTenthShot() {
        // The camera's saved file names are cleared first so that earlier tests' shots do not
        // count toward the ten.
        App.clearCameraFnames();
        ActivityController<CameraKitActivity> camera = Robolectric.buildActivity(CameraKitActivity.class).setup();
        // A tap at a time: two shots within one millisecond would share a file name.
        for (int i = 0; i < 10; i++) {
            camera.get().findViewById(R.id.camera_get_shot_btn).performClick();
            idle(20);
        }

        // No submit tap is made, so finishing proves the tenth shot alone closes the screen.
        assertTrue(camera.get().isFinishing());
        Intent result = shadowOf(camera.get()).getResultIntent();
        assertEquals(2, result.getIntExtra("action", 0));
        assertEquals(11, result.getIntExtra("max", 0));
        // boxinfo always has seven comma-separated fields; the photo10 file must exist and be
        // non-empty.
        assertEquals(7, result.getStringExtra("boxinfo").split(",").length);
        assertTrue(new File(result.getStringExtra("photo10")).length() > 0);
    }

    @Test
    public void cameraKitOnceReturnsItsOneShot() {
        ActivityController<CameraKitOnceActivity> camera = Robolectric.buildActivity(CameraKitOnceActivity.class).setup();
        // A single tap both shoots and returns; no submit button is pressed.
        camera.get().findViewById(R.id.camera_get_shot_btn).performClick();

        assertTrue(camera.get().isFinishing());
        Intent result = shadowOf(camera.get()).getResultIntent();
        assertEquals(2, result.getIntExtra("action", 0));
        assertTrue(new File(result.getStringExtra("photo")).length() > 0);
    }

    @Test
    public void sideMenuCameraTestOpensCameraKit() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.menu12).performClick();
        ShadowActivity.IntentForResult camera = started(menu);
        assertEquals(CameraKitActivity.class.getName(), camera.intent.getComponent().getClassName());
        // Any RESULT_OK from the camera makes the menu finish itself.
        shadowOf(menu).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertTrue("the menu closes when the camera returns", menu.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void photosFromThePhonesOwnCameraAddUpForTheOrder() throws Exception {
        StandInState.Member me = join();
        ActivityController<CallListActivity> list = callList();
        ((EditText) list.get().findViewById(R.id.add_valet_car_number)).setText("58하3690");
        ((EditText) list.get().findViewById(R.id.add_valet_phone_no)).setText("01022223333");
        // Two trips through the phone's own camera; each must add one upload held for this driver
        // before the next trip starts.
        for (int trip = 1; trip <= 2; trip++) {
            list.get().findViewById(R.id.add_valet_camera_btn).performClick();
            ShadowActivity.IntentForResult opened = started(list.get());
            CameraKitActivity camera = Robolectric.buildActivity(CameraKitActivity.class, opened.intent).setup().get();
            // The base button hands over to MediaStore.ACTION_IMAGE_CAPTURE; the list then starts
            // that capture intent itself.
            camera.findViewById(R.id.camera_get_base_btn).performClick();
            shadowOf(list.get()).receiveResult(opened.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            ShadowActivity.IntentForResult capture = started(list.get());
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            // A capture without an output file returns its picture as the "data" bitmap extra, as
            // the platform does.
            shadowOf(list.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
            // Copied into an effectively final local so the lambda can read the current trip
            // number.
            int sent = trip;
            // pending counts uploads not yet tied to an order: after trip 1 it is 1, after trip 2
            // it is 2.
            waitFor(() -> pending(me).size() == sent);
            idle(300);
        }
        list.get().findViewById(R.id.add_valet_reg_btn).performClick();
        waitFor(() -> orderOf("58하3690") != null);
        // Registering must attach both earlier uploads to the new order.
        assertEquals(2, photosOf(orderOf("58하3690").id).size());
    }

    @Test
    public void eachStatusThumbnailFitsItsCellAndOpensItsOwnPhoto() throws Exception {
        join();
        ActivityController<CallListActivity> list = callList();
        registerWalkIn(list, "47파2580", 6);
        waitFor(() -> rowOf(list.get(), "47파2580") != null);
        rowOf(list.get(), "47파2580").performClick();
        CompleteMelroTo screen = Robolectric.buildActivity(CompleteMelroTo.class, started(list.get()).intent).setup().get();
        GridView grid = screen.findViewById(R.id.complete_valet_photo_box);
        waitFor(() -> grid.getCount() == 6 && grid.getChildCount() > 0 && thumb(grid, 0).getDrawable() != null);
        idle(100);
        // The first thumbnail must be no wider than a column and shorter than half the grid, so
        // more than one row fits.
        assertTrue(thumb(grid, 0).getWidth() <= grid.getColumnWidth() && thumb(grid, 0).getHeight() < grid.getHeight() / 2);
        for (int p = 0; p < 6; p++) {
            // Scroll first, so position p is laid out before its child is looked up.
            grid.setSelection(p);
            idle(300);
            // Children are indexed from the first visible position. For example, with p = 4 and
            // first visible 2, the clicked child is index 2.
            thumb(grid, p - grid.getFirstVisiblePosition()).performClick();
            idle(100);
            assertEquals("사진 " + (p + 1) + " / 6", ((TextView) screen.findViewById(R.id.complete_detail_view_title)).getText().toString());
            // The detail view is closed each time so the next thumbnail can be tapped.
            screen.findViewById(R.id.complete_detail_view_close_btn).performClick();
        }
    }

    @Test
    public void registerRefusesFewerThanTwoPhotosAlsoAfterAnEarlierOrder() throws Exception {
        join();
        ActivityController<CallListActivity> list = callList();
        // A first order with two photos is registered first, so the limit is checked against a
        // form that was used before.
        registerWalkIn(list, "11바2222", 2);

        ((RadioButton) list.get().findViewById(R.id.main_range2)).setChecked(true);
        idle(300);
        ((EditText) list.get().findViewById(R.id.add_valet_car_number)).setText("33사4444");
        ((EditText) list.get().findViewById(R.id.add_valet_phone_no)).setText("01077778888");
        // One shot only; shootAndRegister still asserts that the button is enabled, so the refusal
        // comes from the tap.
        shootAndRegister(list, 1);
        idle(500);

        assertEquals("사진이 2장 이상 필요합니다.", alertText());
        // No order exists for the second car, so nothing was sent.
        assertNull(orderOf("33사4444"));
    }

    @Test
    public void shotIsResizedRotatedUprightAndCutToTheGuideBox() throws Exception {
        join();
        ActivityController<CallListActivity> list = callList();
        ((EditText) list.get().findViewById(R.id.add_valet_car_number)).setText("22아3333");
        list.get().findViewById(R.id.add_valet_camera_btn).performClick();
        // A phone camera's picture: 1600x1200 landscape, left red, right blue, EXIF "rotate 90".
        Intent shots = shoot(list, 1, path -> {
            Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            Canvas c = new Canvas(picture);
            // Clipping to the right half (x 800 to 1600) makes drawColor paint only that half
            // blue.
            c.clipRect(800, 0, 1600, 1200);
            c.drawColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(path)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            ExifInterface exif = new ExifInterface(path);
            // EXIF orientation ROTATE_90 asks the reader to turn the picture a quarter turn to
            // stand it up.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        });
        // The member is looked up by the device id that join set as the default.
        StandInState.Member me = TestHost.server().state().member(Common.getDefaultUUID(host, ""));
        waitFor(() -> pending(me).size() == 1);

        // 1600x1200 fits 600x600 as 600x450, stands up as 450x600; the box is then scaled from
        // the 320-pixel-wide preview to those 450 pixels.
        String[] box = shots.getStringExtra("boxinfo").split(",");
        // box[0] is the preview width. For example, with box[0] = 320 the ratio is 320 / 450 ≈
        // 0.711, and a 200-pixel box width becomes round(200 / 0.711) = 281.
        float ratio = Float.parseFloat(box[0]) / 450f;
        Bitmap sent = image(pending(me).get(0).idx);
        assertEquals(Math.round(Integer.parseInt(box[2]) / ratio), sent.getWidth());
        assertEquals(Math.round(Integer.parseInt(box[3]) / ratio), sent.getHeight());
        // Upright: the picture's left (red) is now on top, its right (blue) below.
        assertTrue(Color.red(sent.getPixel(sent.getWidth() / 2, 5)) > 200);
        assertTrue(Color.blue(sent.getPixel(sent.getWidth() / 2, sent.getHeight() - 5)) > 200);
    }

    @Test
    public void cameraQuickAsksForTwoPhotosBeforeUploading() throws Exception {
        join();
        int id = addValet("44자5555");
        CancelOrderRequest request = new CancelOrderRequest(host);
        request.setOrderType("parked");
        request.setResponseId(String.valueOf(id));
        // No calllistdata or location extras are given; the screen must still open and count
        // shots.
        Intent intent = new Intent(host, CameraQuickActivity.class).putExtra("order_request", request).putExtra("action", 100);
        ActivityController<CameraQuickActivity> quick = Robolectric.buildActivity(CameraQuickActivity.class, intent).setup();
        quick.get().findViewById(R.id.add_valet_photo1_btn).performClick();
        shoot(quick, 1);
        // With one shot the count reads "1/2".
        waitFor(() -> "1/2".contentEquals(((TextView) quick.get().findViewById(R.id.add_valet_count)).getText()));

        quick.get().findViewById(R.id.camera_complete_btn).performClick();
        idle(500);
        assertEquals("사진을 2장 이상 찍어 주세요.", alertText());
        assertTrue(!quick.get().isFinishing());
        // The refusal happens before anything is uploaded.
        assertEquals(0, photosOf(id).size());
    }

    @Test
    public void cameraQuickStaysOpenWhenOneUploadIsRefused() throws Exception {
        join();
        int id = addValet("71카2727");
        CancelOrderRequest request = new CancelOrderRequest(host);
        request.setOrderType("parked");
        request.setResponseId(String.valueOf(id));
        Intent intent = new Intent(host, CameraQuickActivity.class).putExtra("order_request", request).putExtra("action", 100);
        ActivityController<CameraQuickActivity> quick = Robolectric.buildActivity(CameraQuickActivity.class, intent).setup();
        quick.get().findViewById(R.id.add_valet_photo1_btn).performClick();
        shoot(quick, 2);
        waitFor(() -> ((TextView) quick.get().findViewById(R.id.add_valet_count)).getText().toString().startsWith("2/"));
        // The first photo's file is gone when it is sent, so the server refuses that one only.
        File[] saved = quick.get().getCacheDir().listFiles((dir, name) -> name.startsWith("product_"));
        Arrays.sort(saved);
        assertTrue(saved[0].delete());

        quick.get().findViewById(R.id.camera_complete_btn).performClick();
        // The other photo is still stored, and the server's refusal text is shown as an alert.
        waitFor(() -> photosOf(id).size() == 1 && "사진 데이터가 없습니다.".equals(alertText()));
        idle(300);
        // One refused upload keeps the screen open so the driver can retry.
        assertFalse(quick.get().isFinishing());
    }

    @Test
    public void cameraQuickKeepsOnePhotoPerSlotWhenASlotIsRetaken() throws Exception {
        join();
        int id = addValet("72타2828");
        CancelOrderRequest request = new CancelOrderRequest(host);
        request.setOrderType("parked");
        request.setResponseId(String.valueOf(id));
        Intent intent = new Intent(host, CameraQuickActivity.class).putExtra("order_request", request).putExtra("action", 100);
        ActivityController<CameraQuickActivity> quick = Robolectric.buildActivity(CameraQuickActivity.class, intent).setup();
        // Both takes go through the photo1 slot with the phone's own camera, so the second
        // replaces the first.
        for (int take = 0; take < 2; take++) {
            quick.get().findViewById(R.id.add_valet_photo1_btn).performClick();
            ShadowActivity.IntentForResult opened = started(quick.get());
            CameraKitActivity camera = Robolectric.buildActivity(CameraKitActivity.class, opened.intent).setup().get();
            camera.findViewById(R.id.camera_get_base_btn).performClick();
            shadowOf(quick.get()).receiveResult(opened.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            ShadowActivity.IntentForResult capture = started(quick.get());
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            shadowOf(quick.get()).receiveResult(capture.intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
            idle(300);
        }

        quick.get().findViewById(R.id.camera_complete_btn).performClick();
        idle(500);
        // Only one slot is filled, so completing is refused just as with a single shot.
        assertEquals("사진을 2장 이상 찍어 주세요.", alertText());
        assertEquals(0, photosOf(id).size());
    }

    @Test
    public void uploadRefusedByTheServerShowsItsMessage() throws Exception {
        int id = orderFromCenter("66차7777");
        StandInState.Member me = joinDriver();
        TestHost.server().state().order(id).offerIn = me.idx;
        App.setQueryParam(new QueryParams("사진 요청", "", String.valueOf(id), "take_parking_photo", "", ""));
        ActivityController<CallListActivity> list = callList();

        // The order is withdrawn while the driver is shooting.
        shoot(list, 1, path -> TestHost.server().state().order(id).deleted = true);
        waitFor(() -> "주문을 찾을 수 없습니다.".equals(alertText()));
        // The refused upload leaves no photo on the order.
        assertEquals(0, photosOf(id).size());
    }

    // ---------------------------------------------------------------- app steps

    private static ActivityController<CallListActivity> callList() {
        // The driver has kept the intro ad away, so it opens no screen over the list
        Common.saveSharedPreferencesString("keep_ad", String.valueOf(System.currentTimeMillis() / 1000), RuntimeEnvironment.getApplication());
        ActivityController<CallListActivity> list = Robolectric.buildActivity(CallListActivity.class).setup();
        // The top info box becoming visible is taken as the sign that the list has finished its
        // first load.
        waitFor(() -> list.get().findViewById(R.id.main_top_info_box).getVisibility() == View.VISIBLE);
        // Location is given again after the list starts, so the location it reads is current.
        TestHost.giveLocation(37.5665, 126.9780);
        idle(100);
        return list;
    }

    /** The order tab's form: car number, phone, shots, register. */
    private static Intent registerWalkIn(ActivityController<CallListActivity> list, String car, int shots) {
        ((EditText) list.get().findViewById(R.id.add_valet_car_number)).setText(car);
        ((EditText) list.get().findViewById(R.id.add_valet_phone_no)).setText("01055556666");
        Intent result = shootAndRegister(list, shots);
        // Waits for both the stored order and the list switching to main_range3, which registering
        // brings about.
        waitFor(() -> orderOf(car) != null && ((RadioButton) list.get().findViewById(R.id.main_range3)).isChecked());
        return result;
    }

    private static Intent shootAndRegister(ActivityController<CallListActivity> list, int shots) {
        list.get().findViewById(R.id.add_valet_camera_btn).performClick();
        Intent result = shoot(list, shots);
        // The order form's count runs up to 10, so two shots read "2/10".
        String label = shots + "/10";
        waitFor(() -> label.contentEquals(((TextView) list.get().findViewById(R.id.add_valet_count)).getText()));
        // Extra idle lets the uploads started by each shot settle before the register tap.
        idle(500);
        screenshot(list.get(), "form");
        assertTrue("the register button can be tapped", list.get().findViewById(R.id.add_valet_reg_btn).isEnabled());
        list.get().findViewById(R.id.add_valet_reg_btn).performClick();
        return result;
    }

    /**
     * Hook that receives the path of the first shot's file after the camera returns and before the
     * caller gets the result; it may rewrite the file or change server state.
     */
    interface Picture {
        void take(String path) throws Exception;
    }

    private static Intent shoot(ActivityController<? extends Activity> caller, int shots) {
        return shoot(caller, shots, null);
    }

    /** The camera screen the caller opened: shots, submit, and back to the caller. */
    private static Intent shoot(ActivityController<? extends Activity> caller, int shots, Picture picture) {
        ShadowActivity.IntentForResult opened = started(caller.get());
        assertEquals(CameraKitActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The caller is paused while the camera screen is in front and resumed after the result,
        // as in a real hand-off.
        caller.pause();
        ActivityController<CameraKitActivity> camera = Robolectric.buildActivity(CameraKitActivity.class, opened.intent).setup();
        // Taps are spaced 20 ms apart so shots do not share a file name.
        for (int i = 0; i < shots; i++) {
            camera.get().findViewById(R.id.camera_get_shot_btn).performClick();
            idle(20);
        }
        screenshot(camera.get(), "camera");
        // Submitting sets the result intent that is read next; the photo count and file paths
        // travel in it.
        camera.get().findViewById(R.id.camera_submit_btn).performClick();
        Intent result = shadowOf(camera.get()).getResultIntent();
        if (picture != null) {
            try {
                picture.take(result.getStringExtra("photo1"));
            } catch (Exception e) {
                // Wrapped because the hook's exception is checked and the helpers do not declare
                // throws.
                throw new IllegalStateException(e);
            }
        }
        // Passes the camera's own result code with the result intent that the hook may have
        // changed on disk.
        shadowOf(caller.get()).receiveResult(opened.intent, shadowOf(camera.get()).getResultCode(), result);
        caller.resume();
        return result;
    }

    private static ShadowActivity.IntentForResult started(Activity a) {
        // One-element array, because a lambda cannot assign a local; the value found in the last
        // check is returned.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes what it returns, so each call to started
        // consumes one start.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    private static View rowOf(CallListActivity list, String car) {
        return find(list.findViewById(R.id.main_list_list), car);
    }

    /**
     * Depth-first search in child order; returns the first car-number view whose text matches, or
     * null if none does.
     */
    private static View find(View v, String text) {
        // Any view with the car-number id is cast to TextView, so the id must belong only to text
        // views.
        if (v.getId() == R.id.valetlist_row_car_number && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static ImageView thumb(GridView grid, int i) {
        // Index i counts laid-out children, not adapter positions.
        return grid.getChildAt(i).findViewById(R.id.complete_valet_driver_photo_row_img);
    }

    /** The alert on top, or null. */
    private static AlertDialog topAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back, so the most recent showing alert wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            // ProgressDialog is a subclass of AlertDialog, so it is skipped explicitly.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        return null;
    }

    private static String alertText() {
        AlertDialog d = topAlert();
        // Null when no alert is up or the alert has no message view, so string comparisons with a
        // literal stay null-safe.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    // ---------------------------------------------------------------- host steps

    /** A new phone joins through the app's own join call and is then this phone's id. */
    private StandInState.Member join() {
        // A random device id each time, so each join creates a new member on the server.
        String device = UUID.randomUUID().toString();
        Common.setNewDefaultUUID(host, device);
        DriverInfo info = new DriverInfo();
        info.setDriverTel("01012345678");
        // Completion is posted through a handler on the main looper, which waitFor keeps running.
        new MemberJoinTask(host, info, "add", false, new Handler(Looper.getMainLooper()))
                .execute(host.getString(R.string.url_site), "member_join");
        waitFor(() -> TestHost.server().state().member(device) != null);
        StandInState.Member m = TestHost.server().state().member(device);
        // The grade is saved under driver_grade for the app's later reads.
        Common.saveSharedPreferencesString("driver_grade", String.valueOf(m.grade), host);
        return m;
    }

    /** A parking driver (grade 1); the center's first member is its manager. */
    private StandInState.Member joinDriver() {
        StandInState.Member m = join();
        // The second join is returned without checking its grade.
        return m.grade == 1 ? m : join();
    }

    /** An order another member of the center registers through the app's add-valet call. */
    private int orderFromCenter(String car) {
        // The member joined here is the device id when the order is added; the caller usually
        // joins another member after this.
        join();
        return addValet(car);
    }

    private int addValet(String car) {
        AddValetRequest request = new AddValetRequest(host);
        request.setCarNumber(car);
        request.setUserMobile("01099990000");
        request.setUserIdx("0");
        request.setOrderType("direct");
        new AddValetTask(host, request, false, new Handler(Looper.getMainLooper()))
                .execute(host.getString(R.string.url_site), host.getString(R.string.url_add_valet));
        // Waits until the server has the order and returns its id; orderOf picks the newest one
        // for that car.
        waitFor(() -> orderOf(car) != null);
        return orderOf(car).id;
    }

    /** The newest order of that car (other tests may have served the same car before). */
    private static StandInState.Order orderOf(String car) {
        StandInState.Order found = null;
        for (StandInState.Order o : TestHost.server().state().orders()) {
            // Car numbers are stored URL-encoded, so they are decoded as UTF-8 before comparison.
            if (car.equals(URLDecoder.decode(o.carNumber, java.nio.charset.StandardCharsets.UTF_8))
                    && (found == null || o.id > found.id)) found = o;
        }
        // Null when no order has that car, which the refusal test relies on.
        return found;
    }

    /**
     * Scans every photo on the server and keeps the ones tied to this response id, in the server's
     * order.
     */
    private static List<StandInState.Photo> photosOf(int responseId) {
        List<StandInState.Photo> out = new ArrayList<>();
        for (StandInState.Photo p : TestHost.server().state().photos()) {
            if (p.responseId == responseId) out.add(p);
        }
        return out;
    }

    private static List<StandInState.Photo> pending(StandInState.Member me) {
        List<StandInState.Photo> out = new ArrayList<>();
        // Response id 0 holds photos not yet tied to an order; only this driver's are kept.
        for (StandInState.Photo p : photosOf(0)) {
            if (p.driverIdx == me.idx) out.add(p);
        }
        return out;
    }

    private static Bitmap image(int idx) throws Exception {
        // Reads the stored image by idx from the local TestHost server and decodes it. Null is
        // returned if the bytes do not decode.
        try (InputStream in = new URL("http://localhost:18080/img/p" + idx).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Runs the main looper, its clock following the real one, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds of real time by failing with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static void idle(long ms) {
        // Runs in 20 ms slices, rounding up. For example, idle(30) runs two slices (40 ms) and
        // idle(0) runs none.
        for (long t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                // Real sleep alongside the looper's clock, so work done outside the looper has
                // time to finish.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void screenshot(Activity a, String name) {
        View root = a.getWindow().getDecorView();
        // Bitmap.createBitmap refuses a zero width or height, so a view not yet laid out still
        // gets a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes a PNG under /tmp named after the step, such as carphotos-form.png.
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/carphotos-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
