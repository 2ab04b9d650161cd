/*
 * Tests the customer map screen, the chooser that hands the trip to a navigation app, and the
 * reverse-geocoded addresses those screens show, all under Robolectric. openMap builds
 * MainMapActivity from an Intent that carries a CallListInfo with the customer's and driver's
 * positions, plus optional centre extras, and then idles until the address line fills in. openNavi
 * goes one step further: it clicks the map's navi button and builds SelectNaviActivity from the
 * intent the map started for a result. push hands a RemoteMessage straight to
 * MyFirebaseMessagingService, and the map tests pause and resume the activity so the map picks up
 * what the push left in App.getQueryParams(). Expected addresses come from calling
 * TMapData.convertGpsToAddress directly, so no address text is hard-coded.
 */
package com.melroto.valetdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melroto.valetdriver.data.CallListInfo;
import com.melroto.valetdriver.data.CallRowResponse;
import com.melroto.valetdriver.data.ValetData;
import com.melroto.valetdriver.firebase.MyFirebaseMessagingService;
import com.melroto.valetdriver.submenus.SelectNaviActivity;
import com.skt.Tmap.TMapData;
import com.skt.Tmap.TMapPoint;
import com.skt.Tmap.TMapPolyLine;
import com.skt.Tmap.TMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The customer's map and route (MainMapActivity), choosing a navigation app (SelectNaviActivity) and
 * the reverse geocoding their screens show, on the TMap and Kakao Navi stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerMapNaviTest {
    // customer (car), driver, and the valet center the call list's row button passes as the centre
    private static final double USER_LAT = 37.5700, USER_LON = 126.9820;
    private static final double MY_LAT = 37.5600, MY_LON = 126.9700;
    /**
     * The centre lies inside the box spanned by driver and customer (37.5600 < 37.5663 < 37.5700,
     * 126.9700 < 126.9779 < 126.9820). The box around all three points therefore has the same
     * middle as the box around driver and customer, which is the centre the map test expects.
     */
    private static final double CENTER_LAT = 37.5663, CENTER_LON = 126.9779;

    /** The map as CallListActivity.openCustomerLocation opens it from a row's location button. */
    private static ActivityController<MainMapActivity> openMap() {
        // The row button's case always passes a centre; openMap(false) leaves it out to test that
        // no route is drawn.
        return openMap(true);
    }

    private static ActivityController<MainMapActivity> openMap(boolean withCenter) {
        CallListInfo info = new CallListInfo();
        // Response id "7" marks this open call: the position and cancel pushes in
        // pushesWhileTheMapIsOpen use "7", while the order offer uses "8" to stand for a different
        // call.
        info.setResponseId("7");
        // The car number is set percent-encoded, so the title assertion in the first test checks
        // that the screen shows it decoded.
        info.setCarNumber("12%EA%B0%803456");
        info.setProcState("4");
        info.setUserLat(USER_LAT);
        info.setUserLon(USER_LON);
        info.setMyLat(MY_LAT);
        info.setMyLon(MY_LON);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("callListInfo", info);
        if (withCenter) {
            intent.putExtra("centerLat", CENTER_LAT);
            intent.putExtra("centerLon", CENTER_LON);
        }
        // setup() runs create, start and resume. The address is looked up in the background
        // afterwards, so openMap waits for it before handing back the controller.
        ActivityController<MainMapActivity> map = Robolectric.buildActivity(MainMapActivity.class, intent).setup();
        // the customer's address is looked up in the background once the map has settled
        TestHost.idleUntil(() -> !text(map.get(), R.id.map_main_customer_address).isEmpty(), 5000);
        // The controller is returned rather than the activity so tests can drive pause and resume.
        return map;
    }

    private static TMapView mapView(Activity map) {
        // The TMapView is the first child of the map_main_box layout; tests read its polylines and
        // centre from it directly.
        return (TMapView) ((LinearLayout) map.findViewById(R.id.map_main_box)).getChildAt(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String address(double lat, double lon) throws Exception {
        // Builds the expected address with a fresh TMapData lookup for the same coordinates,
        // instead of comparing against a fixed string.
        return new TMapData().convertGpsToAddress(lat, lon);
    }

    /** The navi button of the map: the SelectNavi screen it starts, started. */
    private static SelectNaviActivity openNavi() {
        MainMapActivity map = openMap().get();
        map.findViewById(R.id.map_main_customer_navi_btn).performClick();
        // A one-element array lets the lambda store the intent it polls for, since a lambda cannot
        // assign a local variable.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        TestHost.idleUntil(() -> (next[0] = shadowOf(map).getNextStartedActivityForResult()) != null, 5000);
        // SelectNaviActivity is built from the very intent the map started, so it receives the
        // map's extras.
        return Robolectric.buildActivity(SelectNaviActivity.class, next[0].intent).setup().get();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the PackageInfo with the shadow PackageManager makes the package count as
        // installed for the app's own checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void push(String action, String responseId, String lat, String lon) {
        // response_id is always set; action is set only when one is given, and lon is added only
        // together with lat.
        RemoteMessage.Builder message = new RemoteMessage.Builder("driver@fcm.googleapis.com").addData("response_id", responseId);
        if (action != null) message.addData("action", action);
        if (lat != null) message.addData("lat", lat).addData("lon", lon);
        // Calls onMessageReceived on a freshly created service, the way FCM would deliver the
        // message.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    @Test
    public void mapShowsTheCustomerAndTheRouteToTheCenterWithItsLength() throws Exception {
        MainMapActivity map = openMap().get();

        assertEquals("12가3456 위치", text(map, R.id.map_main_title));
        // the route runs from the customer to the centre point; its length (547 m), not the straight
        // line from the driver (1.5 km), is the distance shown, next to the customer's address
        TMapPolyLine path = mapView(map).getPolyLineFromID("path");
        // The route's first point must be the customer and its last point the centre; intermediate
        // points are not checked.
        TMapPoint start = path.getLinePoint().get(0), end = path.getLinePoint().get(path.getLinePoint().size() - 1);
        assertEquals(USER_LAT, start.getLatitude(), 1e-9);
        assertEquals(USER_LON, start.getLongitude(), 1e-9);
        assertEquals(CENTER_LAT, end.getLatitude(), 1e-9);
        assertEquals(CENTER_LON, end.getLongitude(), 1e-9);
        assertEquals("남은 거리 547m / " + address(USER_LAT, USER_LON), text(map, R.id.map_main_customer_address));
        // the map is centred on the box holding the driver, the customer and the centre
        TMapPoint centre = mapView(map).getCenterPoint();
        // The expected centre is the midpoint of driver and customer: (37.5600 + 37.5700) / 2 =
        // 37.5650.
        assertEquals((MY_LAT + USER_LAT) / 2, centre.getLatitude(), 1e-9);
        assertEquals((MY_LON + USER_LON) / 2, centre.getLongitude(), 1e-9);

        map.findViewById(R.id.map_main_close_btn).performClick();
        // The close button finishes the map.
        assertTrue(map.isFinishing());
    }

    @Test
    public void pushesWhileTheMapIsOpen() throws Exception {
        ActivityController<MainMapActivity> controller = openMap();
        MainMapActivity map = controller.get();

        // an order offer is left for the call list to show when the driver comes back to it
        push("req_valet_order", "8", null, null);
        // Each pause and resume lets the map react to the push on resume. The order offer stays in
        // App.getQueryParams() for the call list to use.
        controller.pause().resume();
        assertEquals("req_valet_order", App.getQueryParams().getAction());
        assertEquals("8", App.getQueryParams().getResponseId());

        // a new customer position moves the customer and redraws the route (1.7 km now); it is used up
        push(null, "7", "37.5780", "126.9900");
        controller.pause().resume();
        // Running the main looper lets the redraw the update posted take effect before the
        // polyline is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(37.5780, mapView(map).getPolyLineFromID("path").getLinePoint().get(0).getLatitude(), 1e-9);
        String moved = "남은 거리 1.7km / " + address(37.5780, 126.9900);
        TestHost.idleUntil(() -> moved.equals(text(map, R.id.map_main_customer_address)), 5000);
        assertEquals(moved, text(map, R.id.map_main_customer_address));
        // Once the map has applied the position update, the response id is cleared, so the push is
        // not applied twice.
        assertNull(App.getQueryParams().getResponseId());

        // a cancel is told, and the map closes once the driver taps OK
        push("cancel", "7", null, null);
        controller.pause().resume();
        // The cancel shows an alert. The map stays open until OK is tapped, and afterwards the
        // pending action is cleared.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(map.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isFinishing());
        assertNull(App.getQueryParams().getAction());
    }

    @Test
    public void naviButtonHandsTheRouteToTmap() throws Exception {
        // The TMap package is installed before opening, so the chooser launches TMap rather than
        // sending the driver elsewhere.
        install("com.skt.tmap.ku");
        SelectNaviActivity navi = openNavi();

        // menu1 is the TMap entry. TMap takes Y as latitude and X as longitude, with rSt for the
        // start and rGo for the goal.
        navi.findViewById(R.id.select_navi_menu1).performClick();

        // from the driver's position to the customer, named by the customer's address
        Intent route = shadowOf(navi).getNextStartedActivity();
        assertEquals("com.skt.tmap.ku", route.getPackage());
        Uri uri = route.getData();
        assertEquals(String.valueOf(MY_LAT), uri.getQueryParameter("rStY"));
        assertEquals(String.valueOf(MY_LON), uri.getQueryParameter("rStX"));
        assertEquals(String.valueOf(USER_LAT), uri.getQueryParameter("rGoY"));
        assertEquals(String.valueOf(USER_LON), uri.getQueryParameter("rGoX"));
        assertEquals(address(USER_LAT, USER_LON), uri.getQueryParameter("rGoName"));
    }

    @Test
    public void mapWithoutACenterDrawsNoRouteToNowhere() {
        MainMapActivity map = openMap(false).get();
        // Without the centre extras, no "path" polyline exists on the map.
        assertNull(mapView(map).getPolyLineFromID("path"));
    }

    @Test
    public void kakaoNaviNavigatesInWgs84WhenInstalledElseOpensItsStorePage() throws Exception {
        SelectNaviActivity navi = openNavi();
        // While Kakao Navi is not installed, its entry opens the market page for the package.
        navi.findViewById(R.id.select_navi_menu4).performClick();
        assertEquals(Uri.parse("market://details?id=com.locnall.KimGiSa"), shadowOf(navi).getNextStartedActivity().getData());

        install("com.locnall.KimGiSa");
        navi.findViewById(R.id.select_navi_menu4).performClick();
        // Once installed, the same entry targets the package itself. x and y carry longitude and
        // latitude in wgs84, and start_x and start_y carry the driver's position.
        Intent intent = shadowOf(navi).getNextStartedActivity();
        assertEquals("com.locnall.KimGiSa", intent.getPackage());
        Uri uri = intent.getData();
        assertEquals("wgs84", uri.getQueryParameter("coord_type"));
        assertEquals(String.valueOf(USER_LON), uri.getQueryParameter("x"));
        assertEquals(String.valueOf(USER_LAT), uri.getQueryParameter("y"));
        assertEquals(String.valueOf(MY_LON), uri.getQueryParameter("start_x"));
        assertEquals(String.valueOf(MY_LAT), uri.getQueryParameter("start_y"));
        assertEquals(address(USER_LAT, USER_LON), uri.getQueryParameter("name"));
    }

    @Test
    public void naviWithoutDestinationReturnsNotRun() {
        // With no destination extras, the chooser shows an alert as soon as it starts.
        SelectNaviActivity navi = Robolectric.buildActivity(SelectNaviActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectNaviActivity.class)).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestHost.visibleText(dialog.getWindow().getDecorView()).contains("목적지 정보가 없습니다."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(navi.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(navi).getResultCode());
        // The default of true in getBooleanExtra means this assertion passes only if the chooser
        // explicitly set isRunNavi to false.
        assertFalse(shadowOf(navi).getResultIntent().getBooleanExtra("isRunNavi", true));
    }

    @Test
    public void carStatusShowsTheLookedUpAddressOfACallWithoutOne() throws Exception {
        // TestHost.server() is reached before CompleteMelroTo starts, since the screen talks to
        // the server once it is set up.
        TestHost.server();
        CallListInfo info = new CallListInfo();
        info.setResponseId("7");
        info.setUserLat(USER_LAT);
        info.setUserLon(USER_LON);
        // An empty user address leaves the screen to look up the address from the coordinates.
        info.setUserAddr("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompleteMelroTo.class);
        intent.putExtra("callRowResponse", new CallRowResponse(info));

        CompleteMelroTo screen = Robolectric.buildActivity(CompleteMelroTo.class, intent).setup().get();

        String expected = address(USER_LAT, USER_LON);
        assertTrue(TestHost.idleUntil(() -> expected.equals(text(screen, R.id.complete_valet_driver_addr)), 5000));
    }
}
