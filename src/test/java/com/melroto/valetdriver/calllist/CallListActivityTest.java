/*
 * Exercises the call list screen as a driver uses it, under Robolectric, against a local test
 * server whose state the tests read and change directly. Each test joins a driver through the
 * app's MemberJoinTask with a chosen grade, adds orders through AddValetTask and sets their in and
 * proc states on the server, then opens CallListActivity and works it through tabs, row buttons,
 * alerts and pushes. A push is made by setting App's QueryParams and pausing and resuming the
 * screen. Almost every step ends in settle, which waits until no progress dialog shows, because
 * requests run on real threads while the main looper is idled by hand. Server state is changed
 * only while synchronized on it, since the server's threads touch it too.
 */
package com.melroto.valetdriver.calllist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melroto.valetdriver.App;
import com.melroto.valetdriver.AddValetPopup;
import com.melroto.valetdriver.ChooseValetActivity;
import com.melroto.valetdriver.Common;
import com.melroto.valetdriver.MainMapActivity;
import com.melroto.valetdriver.PopupActivity;
import com.melroto.valetdriver.R;
import com.melroto.valetdriver.TestHost;
import com.melroto.valetdriver.camera.CameraKitActivity;
import com.melroto.valetdriver.data.AddValetRequest;
import com.melroto.valetdriver.data.DriverInfo;
import com.melroto.valetdriver.data.QueryParams;
import com.melroto.valetdriver.histories.PaymentHistoryActivity;
import com.melroto.valetdriver.network.UrlManager;
import com.melroto.valetdriver.task.AddValetTask;
import com.melroto.valetdriver.task.MemberJoinTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.StandInState;
import standin.StandInState.Member;
import standin.StandInState.Order;

/**
 * The call list's jobs as a driver does them, against the stand-in server: the list with its tabs,
 * header and rows, the row actions, cancel, delete, hand-over and confirm, answering requests,
 * payment, adding a valet and phoning; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallListActivityTest {
    /**
     * Counter behind car and phone numbers; it starts from the clock and is static so it keeps
     * counting across tests against the same server.
     */
    private static int cars = (int) (System.nanoTime() % 9000);

    private Context ctx;
    private StandInState state;
    private Activity host;
    private Member me;
    /**
     * Every driver this test joined, set off duty again in offDuty.
     */
    private final List<Member> joined = new ArrayList<>();
    /**
     * The controller is kept so tests can drive the lifecycle, such as pause, resume and destroy.
     */
    private ActivityController<CallListActivity> screen;
    private CallListActivity list;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        state = TestHost.server().state();
        // Grants every permission the manifest requests before any screen starts.
        TestHost.grantAll();
        // A first fix before the screen exists; open gives a second one after it starts.
        TestHost.giveLocation(37.5665, 126.9780);
        // Auto-rotate on, as on most phones: no rotation notice on the way in
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // App's query param is set through a static call, so a push left by an earlier test is
        // cleared here.
        App.setQueryParam(null);
        // A plain activity serves as the context the app's tasks need in join and order.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The drivers this test put on duty go off again, so other tests' choosers don't list them. */
    @After
    public void offDuty() {
        // Locked like every other change to server state, because the server's request threads
        // read it.
        synchronized (state) {
            for (Member m : joined) m.workState = "off";
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void seeTheList() throws Exception {
        me = join(1, "박 기사");
        // A waiting order (state 1, proc 4); its "[addr]" memo makes the row's message line show
        // the order's coordinates instead.
        String waiting = order(1, 4, "[addr]");
        // Proc 5 in state 1 is an accepted order.
        String accepted = order(1, 5, "");
        open();

        // The header shows the call type, the center name and the driver's name.
        String top = text(list.findViewById(R.id.main_top_box));
        assertTrue(top, top.contains("발렛 호출(normal)") && top.contains("중앙 발렛센터") && top.contains("박 기사"));
        // The opening tab lists the accepted order but not the waiting one.
        assertTrue(shown(accepted) && !shown(waiting));
        assertEquals("대기", label(accepted));

        // The first tab does the opposite.
        tab(R.id.main_range1);
        assertTrue(shown(waiting) && !shown(accepted));
        View row = row(waiting);
        assertEquals("출발", label(waiting));
        // Coordinates show to five decimals, so 37.567 becomes 37.56700.
        assertEquals("위도 37.56700, 경도 126.97900", ((TextView) row.findViewById(R.id.valetlist_row_message)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.valetlist_row_remain)).getText().toString().isEmpty());
    }

    @Test
    public void rowActionsFollowTheState() throws Exception {
        me = join(1, "정 기사");
        String start = order(1, 4, "");
        String parking = order(12, 0, "");
        String parked = order(3, 0, "");
        String out = order(31, 0, "");
        open();

        tab(R.id.main_range1);
        // Starting the waiting order moves it to proc 5, switches to the second tab and copies its
        // car number into the add-valet form.
        action(start);
        settle();
        assertEquals(5, find(start).procState);
        assertTrue(((RadioButton) list.findViewById(R.id.main_range2)).isChecked());
        assertEquals(start, ((EditText) list.findViewById(R.id.add_valet_car_number)).getText().toString());

        tab(R.id.main_range3);
        // An order already in state 3 refuses the action with an alert until confirm has been
        // done; the alert is dismissed.
        action(parked);
        alert("먼저 확인 버튼을 눌러 주세요.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The state-12 order's action parks it: its in state becomes 3 and its label changes.
        action(parking);
        settle();
        assertEquals(3, find(parking).inState);
        assertEquals("출차", label(parking));

        tab(R.id.main_range4);
        // The state-31 order asks to confirm the hand-over; yes sets in state 5, which the fourth
        // tab no longer lists.
        action(out);
        tap(alert("차량 전달을 완료하시겠습니까?"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, find(out).inState);
        assertFalse(shown(out));
    }

    @Test
    public void cancelAnOrder() throws Exception {
        me = join(1, "한 기사");
        String car = order(0, 0, "");
        open();
        tab(R.id.main_range1);
        action(car);

        // Request code 600 starts the reason chooser.
        ShadowActivity.IntentForResult sent = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(600, sent.requestCode);
        ChooseValetActivity choose = Robolectric.buildActivity(ChooseValetActivity.class, sent.intent).setup().get();
        idle();
        // The reason is picked by its text, as a driver would.
        assertTrue(clickText(choose.findViewById(R.id.choose_valet_body), "고객 요청으로 취소"));
        returnResult(choose, sent.intent);
        settle();

        // The server marks the order deleted, and the list drops it.
        assertTrue(find(car).deleted);
        assertFalse(shown(car));
    }

    @Test
    public void managerDeletesAnOrder() throws Exception {
        // Grade 0 is the manager grade these tests use for delete, hand-over and add.
        me = join(0, "관리 기사");
        String car = order(1, 4, "");
        open();
        tab(R.id.main_range1);
        // A long press on the remaining-time text opens the delete confirmation.
        row(car).findViewById(R.id.valetlist_row_remain).performLongClick();
        tap(alert("이 발렛 항목을 삭제하시겠습니까?"), DialogInterface.BUTTON_POSITIVE);

        assertTrue(find(car).deleted);
        assertFalse(shown(car));
    }

    @Test
    public void managerHandsOverAndConfirms() throws Exception {
        // The counter in the name keeps it unique among drivers the JVM's server has joined.
        Member other = join(1, "최 기사" + cars);
        me = join(0, "센터장" + cars);
        String car = order(3, 0, "");
        String confirm = order(3, 0, "");
        open();

        // A customer's out-parking request reaches the manager; yes opens the driver chooser for
        // state "3".
        push("req_out_parking", car);
        tap(alert("고객이 출차를 요청했습니다."), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult sent = waitStarted();
        assertEquals("3", sent.intent.getStringExtra("stat"));
        ChooseValetActivity choose = Robolectric.buildActivity(ChooseValetActivity.class, sent.intent).setup().get();
        // The driver list loads in the background, so the wait is for its heading.
        assertTrue(TestHost.idleUntil(() -> text(choose.findViewById(R.id.choose_valet_body)).contains("전체 기사"), 10000));
        String drivers = text(choose.findViewById(R.id.choose_valet_body));
        // Names are stored URL-encoded, so they are decoded to match the screen; the chooser lists
        // the other on-duty driver but not the manager.
        assertTrue(drivers, drivers.contains(URLDecoder.decode(other.name, StandardCharsets.UTF_8))
                && !drivers.contains(URLDecoder.decode(me.name, StandardCharsets.UTF_8)));
        assertTrue(clickText(choose.findViewById(R.id.choose_valet_body), URLDecoder.decode(other.name, StandardCharsets.UTF_8)));
        returnResult(choose, sent.intent);
        alert("기사에게 요청을 보냈습니다.");
        Order o = find(car);
        // The offer goes to the chosen driver's idx and the order moves to in state 2.
        assertEquals(other.idx, o.offerOut);
        assertEquals(2, o.inState);

        tab(R.id.main_range3);
        // The memo button on a state-3 row sends the confirm message, which sets proc 5.
        row(confirm).findViewById(R.id.valetlist_row_memo_btn).performClick();
        alert("확인 메시지를 보냈습니다.");
        assertEquals(5, find(confirm).procState);
    }

    @Test
    public void driverAnswersRequests() throws Exception {
        me = join(1, "윤 기사");
        String in = order(11, 0, "");
        String out = order(2, 0, "");
        // Both orders are offered to this driver on the server before the screen opens.
        synchronized (state) {
            find(in).offerIn = me.idx;
            find(out).offerOut = me.idx;
        }
        open();

        push("req_parking", in);
        tap(alert("주차 요청을 받으시겠습니까?"), DialogInterface.BUTTON_POSITIVE);
        // Accepting a parking request makes this driver the in driver and moves the order to state
        // 12.
        assertTrue(TestHost.idleUntil(() -> find(in).inDriver == me.idx, 5000));
        assertEquals(12, find(in).inState);

        push("out_parking", out);
        tap(alert("출차 요청을 받으시겠습니까?"), DialogInterface.BUTTON_POSITIVE);
        // Accepting an out request leads straight to the hand-over question; yes records the out
        // driver and in state 5.
        tap(alert("차량 전달을 완료하시겠습니까?"), DialogInterface.BUTTON_POSITIVE);
        Order o = find(out);
        assertEquals(me.idx, o.outDriver);
        assertEquals(5, o.inState);
    }

    @Test
    public void driverAnswersTheGoParkingPopup() throws Exception {
        me = join(1, "임 기사");
        String no = order(11, 0, "");
        String yes = order(11, 0, "");
        open();

        push("go_parking", no);
        // The go-parking push opens PopupActivity for request code 810.
        PopupActivity popup = popup();
        popup.findViewById(R.id.cd_no_btn).performClick();
        // Robolectric does not route results between activities, so the popup's result intent is
        // passed back to the list by hand.
        shadowOf(list).receiveResult(popupIntent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        // Saying no puts this driver on the order's declined list.
        assertTrue(TestHost.idleUntil(() -> find(no).declined.contains(me.idx), 5000));

        push("go_parking", yes);
        popup = popup();
        popup.findViewById(R.id.cd_ok_btn).performClick();
        shadowOf(list).receiveResult(popupIntent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        settle();
        assertEquals(12, find(yes).inState);
        // Saying yes parks the order in state 12 and starts the camera screen.
        assertEquals(CameraKitActivity.class.getName(), waitStarted().intent.getComponent().getClassName());
    }

    @Test
    public void paymentAfterServiceIsRecorded() throws Exception {
        me = join(1, "서 기사");
        String car = order(5, 0, "");
        open();
        push("agree_valet", car);
        // The neutral button records the payment; the server's paid flag is polled.
        tap(alert("결제 방법을 선택해 주세요."), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(TestHost.idleUntil(() -> find(car).paid, 5000));
        settle();

        Activity history = Robolectric.buildActivity(PaymentHistoryActivity.class).setup().get();
        // The payment history screen lists the car once its request returns.
        assertTrue(TestHost.idleUntil(() -> text(history.getWindow().getDecorView()).contains(car), 10000));

        push("agree_valet", car);
        // A second payment on the same order is refused with an alert.
        tap(alert("결제 방법을 선택해 주세요."), DialogInterface.BUTTON_POSITIVE);
        alert("이미 결제가 처리된 주문입니다.");
    }

    @Test
    public void managerAddsAValet() throws Exception {
        me = join(0, "관리 기사");
        open();
        tab(R.id.main_range1);
        list.findViewById(R.id.main_add_valet).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(list).getNextStartedActivityForResult();
        // Request code 800 starts the add-valet form.
        assertEquals(800, sent.requestCode);
        AddValetPopup add = Robolectric.buildActivity(AddValetPopup.class, sent.intent).setup().get();
        // Car numbers run from 1000 to 9999 after the prefix, so a counter of 5 gives "34나1005".
        String car = "34나" + (1000 + cars++ % 9000);

        ((EditText) add.findViewById(R.id.add_valet_car_number)).setText("34나12");
        ((EditText) add.findViewById(R.id.add_valet_phone_no)).setText("01077778888");
        // "34나12" is five characters, under the 7 to 14 the refusal names, so this save is
        // refused.
        add.findViewById(R.id.add_valet_reg_btn).performClick();
        tap(alert("차량번호(7~14자)"), DialogInterface.BUTTON_POSITIVE);
        ((EditText) add.findViewById(R.id.add_valet_car_number)).setText(car);
        add.findViewById(R.id.add_valet_reg_btn).performClick();
        // A valid number saves, closes the form and reaches the server with the phone as typed.
        tap(alert("발렛이 등록되었습니다."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        Order o = find(car);
        assertEquals("01077778888", o.userTel);

        // The list shows the new order only after a reload.
        list.findViewById(R.id.main_reload_btn).performClick();
        settle();
        assertTrue(shown(car));
    }

    @Test
    public void phoneTheCustomer() throws Exception {
        me = join(1, "강 기사");
        String car = order(1, 5, "");
        open();
        row(car).findViewById(R.id.valetlist_row_phone_btn).performClick();
        Intent dial = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dashes of the stored mobile are dropped: "010-5555-6666" dials "tel:01055556666".
        assertEquals("tel:01055556666", dial.getDataString());

        // With CALL_PHONE denied the button shows an alert whose yes opens the app's settings
        // page.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CALL_PHONE);
        row(car).findViewById(R.id.valetlist_row_phone_btn).performClick();
        tap(alert("전화 권한이 필요합니다."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void eachTabShowsItsStates() throws Exception {
        me = join(1, "오 기사");
        // Rows 0 to 8 pair in and proc states: (0,0), (1,4), (1,5), (11,0), (12,0), (3,0), (2,0),
        // (31,0), (5,0).
        String[] rows = {order(0, 0, ""), order(1, 4, ""), order(1, 5, ""), order(11, 0, ""), order(12, 0, ""),
                order(3, 0, ""), order(2, 0, ""), order(31, 0, ""), order(5, 0, "")};
        // Each entry holds a tab id and the row indices it must show; the third tab, for example,
        // shows rows 3, 4 and 5, states 11, 12 and 3.
        int[][] tabs = {{R.id.main_range1, 0, 1}, {R.id.main_range2, 2}, {R.id.main_range3, 3, 4, 5},
                {R.id.main_range4, 6, 7}, {R.id.main_range5, 8}};
        open();
        for (int[] t : tabs) {
            tab(t[0]);
            for (int i = 0; i < rows.length; i++) {
                boolean mine = false;
                // A row belongs to the tab when its index is among the listed ones.
                for (int k = 1; k < t.length; k++) mine |= t[k] == i;
                assertEquals(rows[i] + " on tab " + t[0], mine, shown(rows[i]));
            }
        }
    }

    @Test
    public void pagingAppendsOlderRowsOnce() throws Exception {
        me = join(1, "류 기사");
        // Twelve finished orders, all for the fifth tab.
        for (int i = 0; i < 12; i++) order(5, 0, "");
        open();
        tab(R.id.main_range5);
        ListView lv = list.findViewById(R.id.main_list_list);
        // Scrolling to the top and back to the bottom three times asks for older rows each time;
        // the count staying at 12 shows no page is appended twice.
        for (int pass = 0; pass < 3; pass++) {
            lv.setSelection(0);
            idle();
            lv.setSelection(lv.getCount() - 1);
            idle();
            settle();
        }
        assertEquals(12, lv.getCount());
    }

    @Test
    public void reloadAndPullShowTheServersChanges() throws Exception {
        me = join(1, "남 기사");
        String gone = order(1, 4, "");
        open();
        tab(R.id.main_range1);
        assertTrue(shown(gone));

        // The order is finished on the server behind the screen's back.
        synchronized (state) {
            find(gone).procState = 5;
        }
        list.findViewById(R.id.main_reload_btn).performClick();
        settle();
        assertFalse(shown(gone));

        String fresh = order(1, 4, "");
        // A pull-to-refresh gesture must also fetch the new order.
        pull();
        assertTrue(shown(fresh));
    }

    @Test
    public void gradeTwoSeesAllWithoutTabs() throws Exception {
        me = join(2, "문 기사");
        String parked = order(3, 0, "");
        String accepted = order(1, 5, "");
        String waiting = order(1, 4, "");
        open();
        // Grade 2 gets no tab bar at all.
        assertEquals(View.GONE, list.findViewById(R.id.main_range_box).getVisibility());
        // the first page already holds every type, so paging on from it misses none
        assertTrue(shown(parked) && shown(accepted) && shown(waiting));
    }

    @Test
    public void anEmptyParkingOrDeliveryTabSaysSo() throws Exception {
        me = join(1, "홍 기사");
        String parked = order(12, 0, "");
        open();
        tab(R.id.main_range3);
        assertTrue(shown(parked));
        // The empty-result text stays hidden while the tab has rows and shows on the empty fourth
        // tab.
        assertEquals(View.GONE, list.findViewById(R.id.main_result).getVisibility());
        tab(R.id.main_range4);
        assertEquals(View.VISIBLE, list.findViewById(R.id.main_result).getVisibility());
    }

    @Test
    public void aRecycledRowShowsTheActionLabelANewRowWould() throws Exception {
        me = join(1, "구 기사");
        String going = order(1, 4, "");
        String other = order(1, 0, "");
        open();
        tab(R.id.main_range1);
        ListView lv = list.findViewById(R.id.main_list_list);
        // The view for the state-1, proc-0 order is built without a view to reuse, as a reference.
        View fresh = lv.getAdapter().getView(position(other), null, lv);
        // the list hands the view of a row scrolled away to the row coming in
        View recycled = lv.getAdapter().getView(position(going), null, lv);
        assertEquals("출발", ((TextView) recycled.findViewById(R.id.valetlist_row_action_btn)).getText().toString());
        // Reusing that view for the other order must give the label a fresh view has, not the old
        // one.
        lv.getAdapter().getView(position(other), recycled, lv);
        assertEquals(((TextView) fresh.findViewById(R.id.valetlist_row_action_btn)).getText().toString(),
                ((TextView) recycled.findViewById(R.id.valetlist_row_action_btn)).getText().toString());
    }

    @Test
    public void closingTheListEndsItsLocationUpdates() throws Exception {
        me = join(1, "하 기사");
        open();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Opening the list registers a location listener; destroying the screen must remove every
        // listener.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anOrderOfferShowsTheOrdersAddress() throws Exception {
        me = join(1, "석 기사");
        String car = order(1, 4, "");
        synchronized (state) {
            find(car).userAddr = "서울 중구 세종대로 110";
        }
        open();
        // An order-offer push shows an alert with the order's address from the server.
        push("req_valet_order", car);
        alert("주소: 서울 중구 세종대로 110");
    }

    @Test
    public void theOrderFormsMapButtonWorksBeforeTheFirstFix() throws Exception {
        me = join(1, "감 기사");
        String car = order(1, 4, "");
        synchronized (state) {
            find(car).userAddr = "서울 중구 세종대로 110";
        }
        // The push is set before the screen is built, so it is handled on the first resume.
        App.setQueryParam(new QueryParams("", "", String.valueOf(find(car).id), "req_valet_order", "", ""));
        Common.saveSharedPreferencesString("keep_ad", String.valueOf(System.currentTimeMillis() / 1000), ctx);
        // The screen is built here instead of through open, so no fix is given after it starts.
        screen = Robolectric.buildActivity(CallListActivity.class, new Intent(ctx, CallListActivity.class)).setup();
        list = screen.get();
        // The offer alert names the car; yes fills the order form whose map button is tested.
        tap(alert(car), DialogInterface.BUTTON_POSITIVE);

        list.findViewById(R.id.add_valet_user_map_btn).performClick();
        Intent[] map = new Intent[1];
        assertTrue(TestHost.idleUntil(() -> (map[0] = shadowOf(list).getNextStartedActivity()) != null, 10000));
        assertEquals(MainMapActivity.class.getName(), map[0].getComponent().getClassName());
    }

    @Test
    public void refusedActionShowsTheServersMessage() throws Exception {
        me = join(1, "배 기사");
        String car = order(12, 0, "");
        open();
        tab(R.id.main_range3);
        synchronized (state) {
            // The server changes the order after the screen loaded it.
            find(car).inState = 3;  // parked by someone else meanwhile
        }
        action(car);
        // The server's refusal message is shown as it comes.
        alert("주차 중인 차량이 아닙니다.");
    }

    // ------------------------------------------------------------------ the driver and the server

    /** A driver of the center joined through the app's MemberJoinTask, on duty; grade as check_update gives it. */
    private Member join(int grade, String name) throws Exception {
        // A new device id per driver, so state.member finds the one just joined.
        String device = "calllist-" + System.nanoTime();
        Common.setNewDefaultUUID(ctx, device);
        DriverInfo info = new DriverInfo();
        // Phone numbers are "010" plus 10000000 plus the counter, so 42 gives "01010000042".
        info.setDriverTel("010" + (10000000 + cars++));
        await(h -> new MemberJoinTask(host, info, "add", false, h).execute(UrlManager.getServerUrl(ctx), UrlManager.getMemberJoin(ctx)));
        Member m = state.member(device);
        synchronized (state) {
            // Name stored URL-encoded, as the server keeps names; the tests decode it to compare
            // with the screen.
            m.grade = grade;
            m.workState = "on";
            m.name = URLEncoder.encode(name, StandardCharsets.UTF_8);
        }
        joined.add(m);
        // SplashScreen saves check_update's driver_grade this way
        Common.saveSharedPreferencesString("driver_grade", String.valueOf(grade), ctx);
        return m;
    }

    /** An order added by this driver (AddValetTask, as AddValetPopup sends it), then put in a state as the host. */
    private String order(int inState, int procState, String memo) {
        // The counter also advances in join, and the modulo wraps the numbers after 9000 orders.
        String car = "12가" + (1000 + cars++ % 9000);
        AddValetRequest r = new AddValetRequest(ctx);
        r.setCarNumber(car);
        r.setUserMobile("010-5555-6666");
        // These coordinates are what the "[addr]" memo row shows.
        r.setClientX(37.567);
        r.setClientY(126.979);
        r.setUserIdx("0");
        r.setOrderType("direct");
        await(h -> new AddValetTask(host, r, false, h).execute(ctx.getString(R.string.url_site), ctx.getString(R.string.url_add_valet)));
        synchronized (state) {
            // Found by car number among this driver's orders, so me must be assigned before any
            // order is added.
            Order o = find(car);
            o.inState = inState;
            o.procState = procState;
            o.userMemo = memo;
        }
        return car;
    }

    private Order find(String car) {
        // Car numbers are stored URL-encoded; matching on creator too keeps another driver's same
        // number from matching.
        String enc = URLEncoder.encode(car, StandardCharsets.UTF_8);
        for (Order o : state.orders()) {
            if (o.creator == me.idx && enc.equals(o.carNumber)) return o;
        }
        throw new AssertionError("no order " + car);
    }

    private void await(Consumer<Handler> start) {
        Message[] got = new Message[1];
        start.accept(new Handler(Looper.getMainLooper(), m -> {
            // The looper recycles a message after dispatch, so a copy is kept.
            got[0] = Message.obtain(m);
            return true;
        }));
        assertTrue(TestHost.idleUntil(() -> got[0] != null, 10000));
        // A what of 0 is taken as success; anything else fails the test.
        assertEquals(0, got[0].what);
    }

    // ------------------------------------------------------------------ the screen

    /** Starts the list as Login does after "on", with the first location fix. */
    private void open() {
        // The driver has kept the intro ad away, so it opens no screen over the list
        Common.saveSharedPreferencesString("keep_ad", String.valueOf(System.currentTimeMillis() / 1000), ctx);
        // Built fresh each time so screen and list always refer to the current screen.
        screen = Robolectric.buildActivity(CallListActivity.class, new Intent(ctx, CallListActivity.class)).setup();
        list = screen.get();
        settle();
        // The fix after start feeds the screen's own location listener.
        TestHost.giveLocation(37.5666, 126.9781);
        settle();
    }

    /** A push as App's QueryParams hold it, handled when the driver is back on the list. */
    private void push(String action, String car) {
        // The order's server id goes into QueryParams the way a push delivers it.
        App.setQueryParam(new QueryParams("", "", String.valueOf(find(car).id), action, "", ""));
        // Pausing and resuming makes the screen read and handle the pending push.
        screen.pause().resume();
    }

    private Intent popupIntent;

    private PopupActivity popup() {
        ShadowActivity.IntentForResult sent = waitStarted();
        assertEquals(810, sent.requestCode);
        // Kept so the popup's result can be delivered against the same intent.
        popupIntent = sent.intent;
        return Robolectric.buildActivity(PopupActivity.class, sent.intent).setup().get();
    }

    private ShadowActivity.IntentForResult waitStarted() {
        ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        // Polls for up to ten seconds, since screens are started after background replies.
        assertTrue(TestHost.idleUntil(() -> (sent[0] = shadowOf(list).getNextStartedActivityForResult()) != null, 10000));
        return sent[0];
    }

    private void returnResult(Activity from, Intent started) {
        // The started screen must have finished itself before its result code and data are handed
        // back.
        assertTrue(from.isFinishing());
        shadowOf(list).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private void tab(int id) {
        list.findViewById(id).performClick();
        settle();
    }

    private void pull() {
        ViewGroup swipe = list.findViewById(R.id.main_list_swipe_box);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Down near the top, then moves in 40-pixel steps to 800 over 900 ms of event time, 20
        // moves in all.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 800; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        // The spinner's settling animation ends the gesture; Robolectric's drawing clock stands
        // still, so let its time run out and draw the frames that end it.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            Animation a = swipe.getChildAt(i).getAnimation();
            // Start times are set one millisecond before the duration runs out, so the next draw
            // finds each animation over.
            if (a != null) a.setStartTime(swipe.getDrawingTime() - a.getDuration() - 1);
        }
        View root = list.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Two draws so the frames that end the animations are both drawn.
        root.draw(canvas);
        root.draw(canvas);
        settle();
    }

    private int position(String car) {
        ListView lv = list.findViewById(R.id.main_list_list);
        // The adapter may not exist yet; compared on decoded car numbers, giving -1 when the car
        // is not listed.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            if (car.equals(((CallListData) lv.getAdapter().getItem(i)).getCarNumberURLDecode())) return i;
        }
        return -1;
    }

    private boolean shown(String car) {
        return position(car) >= 0;
    }

    /** Scrolls the list to the car's row and gives its view. */
    private View row(String car) {
        ListView lv = list.findViewById(R.id.main_list_list);
        int p = position(car);
        assertTrue(car + " not listed", p >= 0);
        // Selecting the position scrolls it into view, so the child index is its offset from the
        // first visible row.
        lv.setSelection(p);
        idle();
        return lv.getChildAt(p - lv.getFirstVisiblePosition());
    }

    private String label(String car) {
        return ((TextView) row(car).findViewById(R.id.valetlist_row_action_btn)).getText().toString();
    }

    private void action(String car) {
        row(car).findViewById(R.id.valetlist_row_action_btn).performClick();
        idle();
    }

    private AlertDialog alert(String part) {
        AlertDialog[] hit = new AlertDialog[1];
        TestHost.idleUntil(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // Searched newest first, skipping progress dialogs and hidden ones, matching on
            // visible text.
            for (int i = dialogs.size() - 1; i >= 0 && hit[0] == null; i--) {
                Dialog d = dialogs.get(i);
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                        && text(d.getWindow().getDecorView()).contains(part)) hit[0] = (AlertDialog) d;
            }
            return hit[0] != null;
        }, 10000);
        // Fails with the sought text when no match showed within ten seconds.
        assertNotNull("no alert with " + part, hit[0]);
        return hit[0];
    }

    private void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the click's posted work, then waits out any request it started.
        idle();
        settle();
    }

    /** Waits until no request is under way (every task shows its progress dialog meanwhile). */
    private void settle() {
        // Checked twice with an idle between, because a finished request can start another on the
        // next looper pass.
        BooleanSupplier quiet = () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
        assertTrue(TestHost.idleUntil(quiet, 15000));
        idle();
        assertTrue(TestHost.idleUntil(quiet, 15000));
    }

    private static void idle() {
        // Also runs posts delayed by up to 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static boolean clickText(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            View v = root;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v.performClick();
        }
        // Depth first, so the first matching view in layout order wins.
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickText(g.getChildAt(i), part)) return true;
            }
        }
        return false;
    }

    private static String text(View v) {
        return TestHost.visibleText(v);
    }
}
