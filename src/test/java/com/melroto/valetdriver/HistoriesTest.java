/*
 * Tests the payment, mileage and usage history screens and the favorites list that usage rows add
 * to. setUp registers a new driver under a random device id and, through finishedAndPaid, posts
 * the server requests that take two walk-in orders through to a card payment, keeping their ids in
 * first and second. Tests open screens from MainMenuActivity (fromMenu) or build them directly,
 * then poll the list adapter's count with TestHost.idleUntil. backdate and usageIdx reach the
 * server's entry lists by reflection while holding the state's monitor. The favorites tests write
 * and read FavoritesActivity's table directly through SearchDataHelper to set up rows and check
 * what deletes left behind.
 */
package com.melroto.valetdriver;

import static com.melroto.valetdriver.SideMenuTest.post;
import static com.melroto.valetdriver.SideMenuTest.shot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.melroto.valetdriver.db.SearchDataHelper;
import com.melroto.valetdriver.histories.MileageHistoryActivity;
import com.melroto.valetdriver.histories.PaymentHistoryActivity;
import com.melroto.valetdriver.histories.UsageHistoryActivity;
import com.melroto.valetdriver.search.SearchData;
import com.melroto.valetdriver.submenus.FavoritesActivity;
import com.melroto.valetdriver.submenus.FavoritesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import standin.StandInState;

/**
 * The payment, mileage and usage histories (menu 03, 04; UsageHistoryActivity started as nothing
 * starts it) and the favorites the usage rows add to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoriesTest {
    private Application app;
    private String device;
    /**
     * Order ids from setUp; first is created before second, so second's rows come first in the
     * newest-first usage list.
     */
    private int first, second;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.server();
        // A fresh device id per test keeps this member's orders and usage apart from rows other
        // tests left on the server.
        device = "driver-" + UUID.randomUUID();
        Common.setNewDefaultUUID(app, device);
        // Joining as a new member must come first, because finishedAndPaid looks up orders by the
        // member's idx.
        post("member_join", "{\"device_id\":\"" + device + "\",\"order_type\":\"add\",\"driver_tel\":\"01055554444\"}");
        first = finishedAndPaid("12가3456");
        second = finishedAndPaid("34나7890");
    }

    @Test
    public void paymentHistoryListsTheRangeTheSpinnerPicks() throws Exception {
        Calendar nineMonthsAgo = Calendar.getInstance();
        nineMonthsAgo.add(Calendar.MONTH, -9);
        // Times are stored in seconds, so the millisecond value is divided by 1000. Nine months
        // back falls outside the default range but inside the one-year range.
        backdate("payments", first, nineMonthsAgo.getTimeInMillis() / 1000);

        Activity screen = fromMenu(R.id.menu03, PaymentHistoryActivity.class);
        ListView list = screen.findViewById(R.id.historymain_list);
        // With the default range only second's payment is listed.
        assertTrue(TestHost.idleUntil(() -> count(list) == 1, 10000));
        assertTrue(TestHost.visibleText(list).contains("34나7890\n"));
        assertTrue(TestHost.visibleText(list).contains("5,000원"));
        // The edit-button box stays hidden on the payment history screen.
        assertEquals(View.GONE, screen.findViewById(R.id.historymain_btn_box).getVisibility());

        // "최근 1년" reaches back past the nine-month-old payment
        ((Spinner) screen.findViewById(R.id.historymain_search_range)).setSelection(1);
        assertTrue(TestHost.idleUntil(() -> count(list) == 2, 10000));
        assertTrue(TestHost.visibleText(list).contains("12가3456\n"));
        shot(screen, "payment");
    }

    @Test
    public void mileageHistoryListsTheDriversCredits() throws Exception {
        Activity screen = fromMenu(R.id.menu04, MileageHistoryActivity.class);
        ListView list = screen.findViewById(R.id.historymain_list);
        assertTrue(TestHost.idleUntil(() -> count(list) == 2, 10000));
        String text = TestHost.visibleText(list);
        // The list text is passed as the failure message so a mismatch shows what was listed.
        assertTrue(text, text.contains("발렛 완료 적립 (34나7890)") && text.contains("발렛 완료 적립 (12가3456)"));
        shot(screen, "mileage");
    }

    @Test
    public void usageDeleteSendsTheIdxOfTheCheckedRowsThenOfAll() throws Exception {
        // Built directly, with no intent, since no screen starts it.
        Activity screen = Robolectric.buildActivity(UsageHistoryActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.historymain_list);
        assertTrue(TestHost.idleUntil(() -> count(list) == 2, 10000));
        // Edit mode shows each row's checkbox.
        screen.findViewById(R.id.historymain_btn_modify).performClick();
        View check = list.getChildAt(0).findViewById(R.id.usage_history_row_chk);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        shot(screen, "usage");
        screen.findViewById(R.id.historymain_btn_choose_delete).performClick();
        // newest first: the first row is the second order's
        assertTrue(TestHost.idleUntil(() -> count(list) == 1, 10000));
        // The server records the hidden usage idx rather than deleting the row, so the test checks
        // the member's hiddenUsage set.
        assertEquals(new HashSet<>(Arrays.asList(usageIdx(second))), me().hiddenUsage);

        screen.findViewById(R.id.historymain_btn_modify).performClick();
        // Delete-all sends both remaining idxs, so after it both orders' idxs are hidden, the list
        // is empty and the empty view appears.
        screen.findViewById(R.id.historymain_btn_all_delete).performClick();
        assertTrue(TestHost.idleUntil(() -> count(list) == 0, 10000));
        assertEquals(new HashSet<>(Arrays.asList(usageIdx(second), usageIdx(first))), me().hiddenUsage);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.historymain_empty).getVisibility());
    }

    @Test
    public void usageEditReturnsWhenAWiderRangeListsTheTrips() throws Exception {
        // 270 days in seconds: 270 × 24 × 3600 = 23,328,000 seconds before now.
        long nineMonthsAgo = System.currentTimeMillis() / 1000 - 270L * 24 * 3600;
        backdate("usage", first, nineMonthsAgo);
        backdate("usage", second, nineMonthsAgo);
        Activity screen = Robolectric.buildActivity(UsageHistoryActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.historymain_list);
        // With both trips backdated, the default range lists none, and the edit buttons stay
        // hidden while the list is empty.
        assertTrue(TestHost.idleUntil(() -> count(list) == 0, 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.historymain_btn_box).getVisibility());

        ((Spinner) screen.findViewById(R.id.historymain_search_range)).setSelection(1);
        assertTrue(TestHost.idleUntil(() -> count(list) == 2, 10000));
        // Widening to a year lists both trips and brings the edit buttons back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.historymain_btn_box).getVisibility());
    }

    @Test
    public void historiesLeftBeforeTheirReplyArrivesCloseQuietly() {
        for (Class<? extends Activity> k : Arrays.asList(PaymentHistoryActivity.class, MileageHistoryActivity.class, UsageHistoryActivity.class)) {
            // the driver backs out at once; the server answers after the screen is gone
            synchronized (TestHost.server().state()) {
                Robolectric.buildActivity(k).setup().pause().stop().destroy();
            }
            // The condition is never true, so this just runs the loopers for 1.5 seconds to let
            // late replies reach the destroyed screen. The test passes if nothing throws.
            TestHost.idleUntil(() -> false, 1500);
        }
    }

    @Test
    public void favoritesKeepEachTickOnItsOwnRowThroughRecyclingAndRedraws() {
        // Both favorites match the search "세종", so the list has two rows.
        favorite("세종대로 110", "서울특별시 중구 세종대로 110");
        favorite("세종문화회관", "서울특별시 종로구 세종대로 175");
        Activity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.favorites_list);
        search(favorites, "세종");
        favorites.findViewById(R.id.favorites_btn_modify).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the list hands the first row's view to the second row, whose box the driver ticks
        View row = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, row, list);
        row.findViewById(R.id.favorites_row_check).performClick();
        String ticked = ((SearchData) list.getAdapter().getItem(1)).getTitle();
        // a redraw keeps the tick
        ((FavoritesAdapter) list.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        favorites.findViewById(R.id.favorites_btn_choose_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored().size());
        // Only item 1 was ticked, so the one stored row left must be the other favorite.
        assertFalse(ticked.equals(((SearchData) stored().get(0)).getTitle()));
    }

    @Test
    public void favoritesEditReturnsWhenASearchHasHits() {
        favorite("세종대로 110", "서울특별시 중구 세종대로 110");
        Activity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        search(favorites, "부산");
        // "부산" matches no favorite, so the edit-button box is hidden.
        assertEquals(View.GONE, favorites.findViewById(R.id.favorites_btn_box).getVisibility());
        search(favorites, "세종");
        assertEquals(1, count(favorites.findViewById(R.id.favorites_list)));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.favorites_btn_box).getVisibility());
    }

    @Test
    public void favoritesDeletesLeaveTheSearchWithWhatTheTableHolds() {
        favorite("세종대로 110", "서울특별시 중구 세종대로 110");
        favorite("세종문화회관", "서울특별시 종로구 세종대로 175");
        favorite("해운대", "부산광역시 해운대구 우동");
        Activity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.favorites_list);
        search(favorites, "세종");
        assertEquals(2, count(list));

        favorites.findViewById(R.id.favorites_btn_modify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.favorites_row_check).performClick();
        favorites.findViewById(R.id.favorites_btn_choose_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the checked row leaves one row listed and two in the table, because the third
        // favorite never matched the search.
        assertEquals(1, count(list));
        assertEquals(2, stored().size());

        favorites.findViewById(R.id.favorites_btn_modify).performClick();
        favorites.findViewById(R.id.favorites_btn_all_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(list));
        // Delete-all removes only the rows the search lists: the list is empty while the unmatched
        // favorite stays in the table.
        assertEquals(1, stored().size());
    }

    @Test
    public void favoritesAddedFromUsageRowsAreListedSearchedAndDeleted() throws Exception {
        Activity usage = Robolectric.buildActivity(UsageHistoryActivity.class).setup().get();
        ListView usageList = usage.findViewById(R.id.historymain_list);
        assertTrue(TestHost.idleUntil(() -> count(usageList) == 2, 10000));
        for (int i = 0; i < 2; i++) {
            // Each usage row's favorites button adds its trip to the favorites table and confirms
            // with a dialog, which is dismissed before the next row.
            usageList.getChildAt(i).findViewById(R.id.usage_history_favorites_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(TestHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("즐겨찾기에 추가했습니다."));
            ShadowDialog.getLatestDialog().dismiss();
        }

        Activity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.favorites_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(list));
        // A favorite row shows title, address and price on separate lines.
        assertTrue(TestHost.visibleText(list).contains("세종대로 110\n서울특별시 중구 세종대로 110\n5,000"));

        ((EditText) favorites.findViewById(R.id.favorites_text_input)).setText("부산");
        favorites.findViewById(R.id.favorites_action_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(list));
        ((EditText) favorites.findViewById(R.id.favorites_text_input)).setText("세종");
        favorites.findViewById(R.id.favorites_action_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(list));

        favorites.findViewById(R.id.favorites_btn_modify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View check = list.getChildAt(1).findViewById(R.id.favorites_row_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        shot(favorites, "favorites");
        favorites.findViewById(R.id.favorites_btn_choose_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the checked row leaves one stored favorite, and the remaining row's checkbox is
        // hidden because edit mode has ended.
        assertEquals(1, stored().size());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.favorites_row_check).getVisibility());

        favorites.findViewById(R.id.favorites_btn_modify).performClick();
        favorites.findViewById(R.id.favorites_btn_all_delete).performClick();
        // No looper idle is needed here; the table is checked right after the delete-all click.
        assertEquals(0, stored().size());
    }

    // ------------------------------------------------------------------ helpers

    private void favorite(String title, String address) {
        // The helper is opened on the same table FavoritesActivity uses, prepared, given one row
        // with price 5000, the current time in seconds and fixed coordinates, and closed again.
        SearchDataHelper helper = new SearchDataHelper(app, FavoritesActivity.FAVORITES_TABLE);
        helper.initADDataTable();
        helper.addADData(new SearchData(title, address, 5000, System.currentTimeMillis() / 1000, 37.5, 127.0));
        helper.close();
    }

    private static void search(Activity favorites, String text) {
        ((EditText) favorites.findViewById(R.id.favorites_text_input)).setText(text);
        favorites.findViewById(R.id.favorites_action_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<?> stored() {
        // Reads every row of the favorites table regardless of any search on screen.
        SearchDataHelper helper = new SearchDataHelper(app, FavoritesActivity.FAVORITES_TABLE);
        helper.initADDataTable();
        List<?> rows = helper.getAllADData();
        helper.close();
        return rows;
    }

    private Activity fromMenu(int entry, Class<? extends Activity> k) {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(entry).performClick();
        // The menu is given a second of looper time before its started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Fails unless the menu entry started exactly the expected screen; that screen is then
        // built from the menu's own intent.
        assertEquals(k.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(k, next).setup().get();
    }

    private static int count(ListView list) {
        // Returns -1 while the list has no adapter yet, so a wait for a count of 0 cannot pass
        // before the screen has loaded its data.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private StandInState.Member me() {
        return TestHost.server().state().member(device);
    }

    /** A walk-in taken in, parked, handed back and paid by card, as the server records it. */
    private int finishedAndPaid(String car) throws Exception {
        String me = "\"device_id\":\"" + device + "\"";
        // A "direct" order_type creates a walk-in order. The car number and customer phone are
        // joined with "/" and URL-encoded into cancel_message.
        post("request_cancel", "{" + me + ",\"order_type\":\"direct\",\"cancel_message\":\""
                + URLEncoder.encode(car + "/01011112222", "UTF-8") + "\"}");
        int id = 0;
        for (StandInState.Order o : TestHost.server().state().orders()) {
            // Takes the highest order id this member created; the remaining requests act on that
            // order.
            if (o.creator == me().idx) id = Math.max(id, o.id);
        }
        String order = me + ",\"response_id\":\"" + id + "\"";
        // The requests follow the order's life in sequence: start, parked, request_todrive with
        // order_type "3", done, then a card payment callback.
        post("request_cancel", "{" + order + ",\"order_type\":\"start\"}");
        post("request_cancel", "{" + order + ",\"order_type\":\"parked\"}");
        post("request_todrive", "{" + order + ",\"order_type\":\"3\"}");
        post("request_cancel", "{" + order + ",\"order_type\":\"done\"}");
        post("payment_callback", "{" + order + ",\"order_type\":\"card\"}");
        return id;
    }

    private static List<StandInState.Entry> entries(String list) throws Exception {
        // The field named by list ("payments" or "usage") is private, so it is opened by
        // reflection. Callers hold the state's monitor while using the returned list.
        Field f = StandInState.class.getDeclaredField(list);
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<StandInState.Entry> all = (List<StandInState.Entry>) f.get(TestHost.server().state());
        return all;
    }

    private static void backdate(String list, int orderId, long time) throws Exception {
        StandInState st = TestHost.server().state();
        synchronized (st) {
            for (StandInState.Entry e : entries(list)) {
                // Every entry of the order in that list gets the new time in seconds, under the
                // same lock the server state is guarded by.
                if (e.responseId == orderId) e.time = time;
            }
        }
    }

    private static int usageIdx(int orderId) throws Exception {
        StandInState st = TestHost.server().state();
        synchronized (st) {
            // Iterates over a copy of the list. Returns the first entry's idx for the order, or
            // throws AssertionError if the order has no usage row.
            for (StandInState.Entry e : new ArrayList<>(entries("usage"))) {
                if (e.responseId == orderId) return e.idx;
            }
        }
        throw new AssertionError("no usage row for order " + orderId);
    }
}
