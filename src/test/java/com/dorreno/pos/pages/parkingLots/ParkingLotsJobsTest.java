/*
 * Tests choosing a duty lot and browsing its spots in tabs, with the app pointed at the server and
 * MQTT broker that AppHost starts. A spy handler registered on the broker records every subscribed
 * topic filter, so a test can check that picking a lot subscribes that lot's topic. The static
 * helpers open the lots screen, find a tab's fragment view and list, and read a list as "spot
 * plate" strings; other test classes can call the public ones. Private helpers reach into the
 * server's store by reflection to add lots or spots the seed lacks before the screen loads them.
 * The tests cover the sign-in gate, the paged lot popup, the no-lot dialog, paged and scroll-mode
 * spot lists, and search.
 */
package com.dorreno.pos.pages.parkingLots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.attendance.StaffAttendanceActivity;
import com.dorreno.pos.pages.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import backend.BackendServer;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

/** J13 pick a duty lot, J14 the lot's spots in tabs, from a signed-in Home. */
@RunWith(RobolectricTestRunner.class)
public class ParkingLotsJobsTest {

    private BackendServer backend;
    /**
     * A concurrent set, because onSubscribe may run on the broker's threads while the test thread
     * reads the set inside waitFor.
     */
    private final Set<String> subscribed = new CopyOnWriteArraySet<>();
    /**
     * Only onSubscribe does any work; getID names the handler for the broker, and session loop
     * errors are ignored.
     */
    private final AbstractInterceptHandler spy = new AbstractInterceptHandler() {
        @Override public String getID() { return "t3"; }
        @Override public void onSessionLoopError(Throwable e) { }
        @Override public void onSubscribe(InterceptSubscribeMessage m) { subscribed.add(m.getTopicFilter()); }
    };

    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
        // Registered after up, because the broker is only reached through AppHost once it is
        // running; tearDown removes it again.
        AppHost.broker().addInterceptHandler(spy);
    }

    @After
    public void tearDown() {
        AppHost.down();
        AppHost.broker().removeInterceptHandler(spy);
    }

    /** Home's spot-management tile, waiting for the all tab's first page. */
    public static ParkingLotsActivity openLots(HomeActivity home) {
        home.findViewById(R.id.ll_spot_manage).performClick();
        ParkingLotsActivity lots = start(home);
        RecyclerView rv = rv(lots, ParkingSpotFragmentAllStatus.class, R.id.rv_parking_spot_unrecord);
        AppHost.waitFor("spots", () -> rv.getAdapter() != null);
        return lots;
    }

    /** Its window is attached before the first tab's transaction runs, as on a device. */
    static ParkingLotsActivity start(Activity from) {
        // Uses the intent that Home just started, and calls visible() before resume() so the
        // window is attached before the first tab's fragment transaction runs.
        return Robolectric.buildActivity(ParkingLotsActivity.class, AppHost.nextIntent(from, ParkingLotsActivity.class))
                .create().start().postCreate(null).visible().resume().get();
    }

    static SharedPreferences prefs(Context c, String name) {
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Matches the exact fragment class, not subclasses, and returns that fragment's root view;
     * null is returned only if the fragment is gone between the wait and the loop.
     */
    static View tab(ParkingLotsActivity a, Class<? extends Fragment> c) {
        AppHost.waitFor(c.getSimpleName(), () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getClass() == c));
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f.getClass() == c) return f.getView();
        return null;
    }

    static RecyclerView rv(ParkingLotsActivity a, Class<? extends Fragment> c, int id) {
        return tab(a, c).findViewById(id);
    }

    /** Each row of the list bound as the app binds it: "spot plate" per cell shown. */
    static List<String> cells(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // The unchecked cast lets bindViewHolder take the created holder; view type 0 is always
        // requested.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
            a.bindViewHolder(h, i);
            out.add(text(h.itemView, R.id.rv_parking_spot_left_cell_tv_top) + " " + text(h.itemView, R.id.rv_parking_spot_left_cell_tv_bottom));
            if (h.itemView.findViewById(R.id.rv_parking_spot_right_cell).getVisibility() == View.VISIBLE)
                out.add(text(h.itemView, R.id.rv_parking_spot_right_cell_tv_top) + " " + text(h.itemView, R.id.rv_parking_spot_right_cell_tv_bottom));
        }
        return out;
    }

    /** Taps the spot's cell in the all tab; the detail screen's intent. */
    public static android.content.Intent tapSpot(ParkingLotsActivity lots, String spotId) {
        RecyclerView rv = rv(lots, ParkingSpotFragmentAllStatus.class, R.id.rv_parking_spot_unrecord);
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
            a.bindViewHolder(h, i);
            for (int[] c : new int[][]{{R.id.rv_parking_spot_left_cell_tv_top, R.id.rv_parking_spot_left_cell}, {R.id.rv_parking_spot_right_cell_tv_top, R.id.rv_parking_spot_right_cell}})
                if (text(h.itemView, c[0]).equals(spotId)) h.itemView.findViewById(c[1]).performClick();
        }
        return AppHost.nextIntent(lots, com.dorreno.pos.pages.spaceDetail.SpaceDetailActivity.class);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The stand-in's table of that name, for cases its seed lacks. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> table(String name) throws Exception {
        Field f = BackendServer.class.getDeclaredField("store");
        f.setAccessible(true);
        Object store = f.get(backend);
        Field t = store.getClass().getDeclaredField(name);
        t.setAccessible(true);
        return (Map<String, Object>) t.get(store);
    }

    /** Adds n rows of Store's class cls to the table, field values given per row. */
    private void add(String name, String cls, int n, java.util.function.IntFunction<String[][]> fields) throws Exception {
        Constructor<?> k = Class.forName("backend.Store$" + cls).getDeclaredConstructor();
        k.setAccessible(true);
        for (int i = 0; i < n; i++) {
            Object row = k.newInstance();
            for (String[] kv : fields.apply(i)) {
                Field f = row.getClass().getDeclaredField(kv[0]);
                f.setAccessible(true);
                f.set(row, kv[1]);
            }
            table(name).put(fields.apply(i)[0][1], row);
        }
    }

    /** 13 more free spots in lot-1, so that it has 25 and two pages. */
    private void addSpots() throws Exception {
        // Codes run X000 to X012 through %03d. Next to the 12 seeded spots this gives 25, which
        // the tests expect as a page of 20 and a page of 5.
        add("spots", "Spot", 13, i -> new String[][]{{"id", "x-" + i}, {"code", String.format("X%03d", i)}, {"lotId", "lot-1"}, {"deviceSn", ""}, {"spotColor", ""}});
    }

    @Test
    public void spotManagementWaitsForSignIn() {
        // Logged in but not signed in, so the tile is refused.
        HomeActivity home = AppHost.login();
        home.findViewById(R.id.ll_spot_manage).performClick();
        assertEquals("当前尚未签到，请先签到再进行操作", AppHost.dialogText());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void picksLotFromPagedPopupStoresItAndSubscribesItsTopic() throws Exception {
        // Ten lots next to the two seeded ones make 12, which the popup shows as a page of 10 and
        // a page of 2.
        add("lots", "Lot", 10, i -> new String[][]{{"id", "lot-x" + i}, {"name", "测试路段" + i}, {"location", ""}, {"wechatCode", ""}});
        ParkingLotsActivity lots = openLots(AppHost.signedHome());
        assertEquals("中山路停车场", text(lots.getWindow().getDecorView(), R.id.tv_lotName));
        lots.findViewById(R.id.ibt_select_lot).performClick();
        AppHost.waitFor("popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView lv = popup.getContentView().findViewById(R.id.lv_lots);
        View pager = popup.getContentView();
        AppHost.waitFor("lots", () -> lv.getAdapter() != null);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("1", text(pager, R.id.tv_curr_page));
        pager.findViewById(R.id.bt_next_page).performClick();
        AppHost.waitFor("page 2", () -> lv.getAdapter().getCount() == 2);
        assertEquals("2", text(pager, R.id.tv_curr_page));
        // The next button is disabled on the last page.
        assertFalse(pager.findViewById(R.id.bt_next_page).isEnabled());
        pager.findViewById(R.id.bt_prev_page).performClick();
        AppHost.waitFor("page 1", () -> lv.getAdapter().getCount() == 10);
        // Position 1 on page 1 is the second seeded lot, lot-2. Picking it closes the popup,
        // stores lotId in the "lot" preferences, renames the header and subscribes to that lot's
        // topic.
        lv.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertEquals("lot-2", prefs(lots, "lot").getString("lotId", ""));
        assertEquals("人民路停车场", text(lots.getWindow().getDecorView(), R.id.tv_lotName));
        AppHost.waitFor("subscription", () -> subscribed.contains("charge/notify/pos/owner-1/lot-2"));
        // Runs the main looper so that the spot reload for the new lot has run before the tab is
        // read.
        ShadowLooper.idleMainLooper();
        RecyclerView rv = rv(lots, ParkingSpotFragmentAllStatus.class, R.id.rv_parking_spot_unrecord);
        AppHost.waitFor("lot-2 spots", () -> rv.getAdapter() != null);
        assertEquals(List.of("B001 粤B55555", "B002 空闲泊位", "B003 未录入", "B004 空闲泊位"), cells(rv));
    }

    @Test
    public void noLotToPickShowsDialogAndGoesBack() throws Exception {
        // With the lots table empty, the lot request comes back with nothing.
        table("lots").clear();
        HomeActivity home = AppHost.signedHome();
        // Push off: its "connecting" alert would otherwise replace the dialog when the lots come first.
        prefs(home, "system_setting").edit().putBoolean("ifPush", false).commit();
        home.findViewById(R.id.ll_spot_manage).performClick();
        ParkingLotsActivity lots = start(home);
        AppHost.waitFor("dialog", () -> "您当前没有可执勤的路段，请联系管理员进行添加".equals(AppHost.dialogText()));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("back home", lots::isFinishing);
    }

    @Test
    public void tabsListAllUnrecordedAndRecordedSpotsWithPageButtons() throws Exception {
        addSpots();
        ParkingLotsActivity lots = openLots(AppHost.signedHome());
        View all = tab(lots, ParkingSpotFragmentAllStatus.class);
        RecyclerView rv = all.findViewById(R.id.rv_parking_spot_unrecord);
        List<String> page1 = cells(rv);
        // Page 1 holds 20 of the 25 spots and mixes occupied, unrecorded and free spots.
        assertEquals(20, page1.size());
        assertTrue(page1.contains("A002 粤B12345"));
        assertTrue(page1.contains("A003 未录入"));
        assertTrue(page1.contains("A001 空闲泊位"));
        assertEquals(View.VISIBLE, all.findViewById(R.id.ll_pagination_bar).getVisibility());
        assertTrue(all.findViewById(R.id.bt_next_page).isEnabled());
        all.findViewById(R.id.bt_next_page).performClick();
        // Page 2 holds the remaining 5, and the next button is then disabled.
        AppHost.waitFor("page 2", () -> cells(rv).size() == 5);
        assertEquals("2", text(all, R.id.tv_curr_page));
        assertFalse(all.findViewById(R.id.bt_next_page).isEnabled());

        // The unrecorded and recorded tabs show only seeded spots, since the added X spots are
        // free and belong to neither.
        lots.findViewById(R.id.tv_tab_status_unrecorded).performClick();
        RecyclerView un = rv(lots, ParkingSpotFragmentUnrecord.class, R.id.rv_parking_spot_unrecord);
        AppHost.waitFor("unrecorded", () -> un.getAdapter() != null);
        assertEquals(List.of("A003 未录入", "A006 未录入"), cells(un));

        lots.findViewById(R.id.tv_tab_status_recorded).performClick();
        RecyclerView rec = rv(lots, ParkingSpotFragmentRecorded.class, R.id.rv_parking_spot_recorded);
        AppHost.waitFor("recorded", () -> rec.getAdapter() != null);
        assertEquals(List.of("A002 粤B12345", "A005 粤B99999", "A007 粤A11111", "A009 粤C88888"), cells(rec));
    }

    @Test
    public void scrollModeLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        addSpots();
        // With pageMode on, the pagination bar is hidden and the next page loads when the list is
        // scrolled to its end.
        prefs(RuntimeEnvironment.getApplication(), "system_setting").edit().putBoolean("pageMode", true).commit();
        ParkingLotsActivity lots = openLots(AppHost.signedHome());
        View all = tab(lots, ParkingSpotFragmentAllStatus.class);
        RecyclerView rv = all.findViewById(R.id.rv_parking_spot_unrecord);
        assertEquals(View.GONE, all.findViewById(R.id.ll_pagination_bar).getVisibility());
        assertEquals(20, cells(rv).size());
        // Up to eight swipes, stopping once the list grows past 20 cells, and each waits for
        // scrolling to settle before the next.
        for (int i = 0; i < 8 && cells(rv).size() == 20; i++) {
            swipeUp(rv);
            AppHost.waitFor("idle", () -> rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        }
        AppHost.waitFor("page 2 appended", () -> cells(rv).size() == 25);
    }

    /**
     * A synthetic drag from 5 px above the bottom to 5 px below the top, in ten moves 50 ms apart,
     * with the release at 1000 ms. For a height of 405, y starts at 400 and falls by 39.5 per
     * move.
     */
    private static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() - 5f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * (y - 5) / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 5f, 0));
    }

    @Test
    public void searchFindsSpotByIdAndWarnsOnEmptyInput() {
        ParkingLotsActivity lots = openLots(AppHost.signedHome());
        lots.findViewById(R.id.tv_tab_status_search).performClick();
        View search = tab(lots, ParkingSpotFragmentSearch.class);
        search.findViewById(R.id.bt_search_spot).performClick();
        // An empty spot id is refused with a dialog.
        assertEquals("请输入有效泊位编号", AppHost.dialogText());
        ((EditText) search.findViewById(R.id.et_spotId)).setText("A005");
        search.findViewById(R.id.bt_search_spot).performClick();
        RecyclerView rv = search.findViewById(R.id.rv_parking_spot_search);
        AppHost.waitFor("result", () -> rv.getAdapter() != null);
        assertEquals(List.of("A005 粤B99999"), cells(rv));
        ((EditText) search.findViewById(R.id.et_spotId)).setText("Z99");
        search.findViewById(R.id.bt_search_spot).performClick();
        AppHost.waitFor("nothing found", () -> search.findViewById(R.id.ll_parking_spot_search_null).getVisibility() == View.VISIBLE);
        assertTrue(rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0);
    }
}
