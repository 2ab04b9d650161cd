/*
 * Runs the app's server tasks end to end from a Robolectric activity and checks the Message each
 * task hands its Handler. In these tests, what is 0 on success and 1 on a refusal or a failed
 * connection, and obj holds the parsed response. The run helper wraps any task built around a
 * Handler, executes it with a base URL and method path, and waits until the handler fires. Later
 * calls reuse the member and order ids that earlier calls created, so the order of steps matters.
 * setUp must run first to prepare the server, the activity and the device id.
 */
package com.melroto.valetdriver.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melroto.valetdriver.App;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.TestHost;
import com.melroto.valetdriver.data.AddValetRequest;
import com.melroto.valetdriver.data.CallListInfo;
import com.melroto.valetdriver.data.CallListRequest;
import com.melroto.valetdriver.data.CallListResponse;
import com.melroto.valetdriver.data.CallRowRequest;
import com.melroto.valetdriver.data.CancelOrderRequest;
import com.melroto.valetdriver.data.CarPhotoRequest;
import com.melroto.valetdriver.data.CarPhotoResponse;
import com.melroto.valetdriver.data.DriverInfo;
import com.melroto.valetdriver.data.ParkingPhotoRequest;
import com.melroto.valetdriver.data.ResponseBase;
import com.melroto.valetdriver.data.ValetDriverInfoRequest;
import com.melroto.valetdriver.data.ValetDriverInfoResponse;
import com.melroto.valetdriver.network.UrlManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Function;

/** The server tasks against the stand-in server: the handler codes the screens act on, and the effects across calls. */
@RunWith(RobolectricTestRunner.class)
public class TaskLayerTest {
    private Activity activity;
    private String site;

    @Before
    public void setUp() {
        TestHost.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every test uses this base URL, which is the first execute argument, except the offline
        // check, which passes its own.
        site = UrlManager.getServerUrl(activity);
        // The device id SplashScreen stores at start-up
        Common.setNewDefaultUUID(activity, java.util.UUID.randomUUID().toString());
    }

    /** Runs a task as the screens do (execute(base, method)) and returns the message its handler got. */
    private Message run(Function<Handler, AsyncTask<String, ?, ?>> task, String base, String method) {
        // A one-element array lets the lambda store the result, because locals captured by a
        // lambda must be effectively final.
        final Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // The message is copied because Android recycles the original once dispatch returns,
            // which would clear what and obj before the test reads them.
            got[0] = Message.obtain(msg);
            return true;
        });
        task.apply(handler).execute(base, method);
        // Waits up to 20000 ms for the handler. If it is never called, the test fails with "no
        // answer" instead of reading a null message.
        assertTrue("no answer", TestHost.idleUntil(() -> got[0] != null, 20000));
        return got[0];
    }

    private Message join() {
        DriverInfo info = new DriverInfo();
        info.setDriverName("driver");
        info.setDriverTel("01012345678");
        // Registers a driver named "driver". The later memberInfo(0) call expects that same name
        // back.
        return run(h -> new MemberJoinTask(activity, info, "add", false, h), site, UrlManager.getMemberJoin(activity));
    }

    private ValetDriverInfoResponse memberInfo(int what) {
        Message msg = run(h -> new ValetDriverInfoTask(activity, new ValetDriverInfoRequest(activity), false, h),
                site, activity.getString(R.string.url_member_info));
        // The code is checked before obj is cast, so a wrong outcome shows up as a code mismatch
        // rather than a ClassCastException.
        assertEquals(what, msg.what);
        return (ValetDriverInfoResponse) msg.obj;
    }

    private Message row(String responseId) {
        CallRowRequest request = new CallRowRequest(activity);
        request.setResponseId(responseId);
        return run(h -> new CallRowTask(activity, request, false, h), site, activity.getString(R.string.url_request_row));
    }

    @Test
    public void refusalSuccessAndNetworkFailureReachTheHandlerWithTheirCodes() {
        // Before any join, member info is refused: code 1 with a response carrying "N" and a
        // non-empty message.
        ResponseBase refused = memberInfo(1);
        assertEquals("N", refused.getResponseYn());
        assertFalse(refused.getMessage().isEmpty());

        assertEquals(0, join().what);
        assertEquals("driver", memberInfo(0).getDriverInfo().getDriverName());

        // Port 1 on localhost is expected to refuse the connection. Code 1 with a null obj is what
        // separates a network failure from a server refusal, which still carries a response.
        Message offline = run(h -> new ValetDriverInfoTask(activity, new ValetDriverInfoRequest(activity), false, h),
                "http://localhost:1/api/", activity.getString(R.string.url_member_info));
        assertEquals(1, offline.what);
        assertNull(offline.obj);
    }

    @Test
    public void anAddedOrderIsListedUntilItIsCancelledAndItsPhotosAreListed() {
        join();
        DriverInfo me = memberInfo(0).getDriverInfo();
        // Stores the joined driver's center and driver indexes in App, and every request below
        // copies them from there.
        App.setCenterIdx(me.getValetCenter().getCenterIdx());
        App.setDriverIdx(me.getDriverIdx());

        AddValetRequest add = new AddValetRequest(activity);
        add.setUserIdx("0");
        add.setCenterIdx(App.getCenterIdx());
        add.setDriverIdx(App.getDriverIdx());
        add.setClientX(37.5);
        add.setClientY(127.0);
        add.setOrderType(AddValetRequest.ORDER_TYPE_DIRECT);
        // Adds a suffix from nanoTime modulo 10000 so repeated runs add orders that can be told
        // apart. For example, a nanoTime ending in 51234 gives "12가1234".
        String car = "12가" + (System.nanoTime() % 10000);
        add.setCarNumber(car);
        add.setUserMobile("01099998888");
        assertEquals(0, run(h -> new AddValetTask(activity, add, false, h), site, activity.getString(R.string.url_add_valet)).what);

        CallListRequest list = new CallListRequest(activity);
        list.setOrderType(CallListRequest.CALLLIST_ORDERTYPE_ALL);
        // Asks for up to 100 rows so the new order is on the page. It is then found by its decoded
        // car number, and the last match wins.
        list.setRowCount("100");
        Message listed = run(h -> new CallListTask(activity, list, false, h), site, activity.getString(R.string.url_request_list));
        assertEquals(0, listed.what);
        String id = null;
        for (CallListInfo info : ((CallListResponse) listed.obj).getCallListInfoList()) {
            if (car.equals(info.getCarNumberDecode())) id = info.getResponseId();
        }
        assertTrue("added order not listed", id != null);
        assertEquals(0, row(id).what);

        ParkingPhotoRequest photo = new ParkingPhotoRequest(activity);
        photo.setResponseId(id);
        photo.setCenterIdx(App.getCenterIdx());
        photo.setDriverIdx(App.getDriverIdx());
        photo.setOrderType("parked");
        // An 8x8 bitmap is enough as the uploaded photo payload.
        photo.setPhotoData(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(0, run(h -> new ParkingPhotoTask(activity, photo, false, h), site, activity.getString(R.string.url_request_photo)).what);
        CarPhotoRequest photos = new CarPhotoRequest(activity);
        photos.setResponseId(id);
        photos.setOrderType("2");
        Message photoList = run(h -> new PhotoTask(activity, photos, false, h), site, activity.getString(R.string.url_photo_list));
        // The photo list for this order must hold exactly one entry, the photo just uploaded.
        assertEquals(1, ((CarPhotoResponse) photoList.obj).getPhotos().size());

        CancelOrderRequest cancel = new CancelOrderRequest(activity);
        cancel.setCenterIdx(App.getCenterIdx());
        cancel.setDriverIdx(App.getDriverIdx());
        cancel.setResponseId(id);
        cancel.setOrderType(CancelOrderRequest.CANCEL_ORDER_ORDERTYPE_CANCEL);
        cancel.setCancelMessage("test");
        assertEquals(0, run(h -> new CallCancelTask(activity, cancel, false, h), site, activity.getString(R.string.url_request_cancel)).what);
        // Once the order is cancelled, looking up its row gives code 1.
        assertEquals(1, row(id).what);
    }
}
