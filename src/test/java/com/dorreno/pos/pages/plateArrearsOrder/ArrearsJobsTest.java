/*
 * Robolectric tests for arrears search, selection, payment by scanned code, and cash recovery.
 * Each test starts from a signed-in home screen or a bare activity. Tests drive the plate keyboard
 * through `type` and `search`, then read results from the views and from the `backend` handle.
 * Order state, paid state and session expiry are set or checked there. `ordersOfC88888` is the
 * common starting point: it searches one plate and waits until every row is laid out. Tests then
 * check totals, hand-offs between screens and order status on the server.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.idle;
import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.loading;
import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.scan;
import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.attendance.StaffAttendanceActivity;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.pages.orderDetail.OrderDetailActivity;
import com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest;
import com.dorreno.pos.pages.plateArrearsInput.PlateArrearsInputActivity;
import com.dorreno.pos.pages.plateArrearsOrder.arrearsPay.ArrearsPayActivity;
import com.dorreno.pos.pages.platePhotoTake.PlatePhotoTakeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** J26 plate input for the arrears search, J27 arrears orders, J28 pay arrears by code, J29 cash recovery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ArrearsJobsTest {
    /**
     * Handle returned by `AppHost.up`. Tests use it to read an order's `payStatus`/`payMode`, to
     * switch payment to paid, and to expire sessions mid-test.
     */
    private BackendServer backend;

    /**
     * Each test gets a fresh server from `AppHost.up`, so the order states changed by one test do
     * not carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
    }

    /**
     * Pairs with `setUp`; runs even when a test fails.
     */
    @After
    public void tearDown() {
        AppHost.down();
    }

    /** Taps the keys on the plate keyboard; each must be on the keyboard shown and the keyboard must settle. */
    static void type(PlateArrearsInputActivity in, String... keys) {
        for (String k : keys) {
            // The list and its adapter are read afresh for every key, so a tap that changes which
            // keys are visible affects the search for the next key.
            ListView lv = in.findViewById(R.id.lv_plate_number);
            View key = null;
            // Rows are built with `getView(r, null, lv)`, so the clicked key is a freshly inflated
            // cell. The click works only through listeners the adapter sets in `getView`. The
            // outer loop stops at the first row holding a match.
            for (int r = 0; key == null && r < lv.getAdapter().getCount(); r++) {
                ViewGroup row = (ViewGroup) lv.getAdapter().getView(r, null, lv);
                for (int id : new int[]{R.id.tv_plate_number_row1, R.id.tv_plate_number_row2, R.id.tv_plate_number_row3,
                        R.id.tv_plate_number_row4, R.id.tv_plate_number_row5}) {
                    TextView t = row.findViewById(id);
                    // Hidden cells are skipped, so a key counts only on the keyboard currently
                    // shown. Within one row a later matching cell replaces an earlier one.
                    if (t.getVisibility() == View.VISIBLE && t.getText().toString().equals(k)) key = t;
                }
            }
            assertTrue("key " + k, key != null);
            key.performClick();
            ShadowLooper l = shadowOf(Looper.getMainLooper());
            // Runs at most 2000 queued main-looper tasks. If the keyboard keeps posting work, the
            // next assertion fails instead of the loop hanging.
            for (int i = 0; i < 2000 && !l.isIdle(); i++) l.runOneTask();
            assertTrue("keyboard settles after " + k, l.isIdle());
        }
    }

    /** Opens plate input from the orders screen, types the plate, confirms and hands the result back. */
    static void search(PlateArrearsOrderActivity orders, String... keys) {
        // Tapping the plate field is what launches the input screen; the captured intent is needed
        // later so `receiveResult` matches the original request.
        orders.findViewById(R.id.tv_plate_number).performClick();
        Intent i = AppHost.nextIntent(orders, PlateArrearsInputActivity.class);
        PlateArrearsInputActivity in = Robolectric.buildActivity(PlateArrearsInputActivity.class, i).setup().get();
        type(in, keys);
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        // Hands back the input screen's own result code and intent, as the framework would when it
        // finishes.
        shadowOf(orders).receiveResult(i, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
    }

    /**
     * The arrears tile only opens the orders screen after sign-in, hence `signedHome` rather than
     * `login`.
     */
    private PlateArrearsOrderActivity orders() {
        HomeActivity home = AppHost.signedHome();
        home.findViewById(R.id.ll_arrears_orders).performClick();
        return AppHost.next(home, PlateArrearsOrderActivity.class);
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv_plate_arrears_orders);
        // Waits until every adapter item has a child view, so `getChildAt(i)` reaches all rows.
        // This relies on the 2000dp-tall screen configured for the class, which lets every row be
        // laid out at once.
        AppHost.waitFor("rows", () -> rv.getAdapter() != null && rv.getChildCount() == rv.getAdapter().getItemCount());
        return rv;
    }

    /**
     * The plate 粤C88888 has two arrears orders on the backend, P202400000901 and P202400000902,
     * totalling ￥25.00. Most tests below start here.
     */
    private PlateArrearsOrderActivity ordersOfC88888() {
        PlateArrearsOrderActivity o = orders();
        search(o, "粤", "C", "8", "8", "8", "8", "8");
        list(o);
        return o;
    }

    /**
     * Covers the length and colour rules of plate input. Six characters are refused with a toast
     * and the screen stays open. A seventh character is accepted, and a further key at full length
     * is ignored. The green tab then allows an eighth character.
     */
    @Test
    public void entersPlateByKeyboardColoursAndLengthRules() {
        PlateArrearsOrderActivity o = orders();
        o.findViewById(R.id.tv_plate_number).performClick();
        Intent i = AppHost.nextIntent(o, PlateArrearsInputActivity.class);
        PlateArrearsInputActivity in = Robolectric.buildActivity(PlateArrearsInputActivity.class, i).setup().get();
        type(in, "粤", "C", "8", "8", "8", "8");
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        assertEquals("车牌信息无效", ShadowToast.getTextOfLatestToast());
        assertFalse(in.isFinishing());
        type(in, "8");
        // The display puts a dot after the second character; the dot never reaches the result
        // extras.
        assertEquals("粤C·88888", text(in, R.id.tv_plate_number_string));
        // Taps the first cell of the first row once the plate is full; the unchanged text shows
        // the extra key was ignored.
        ListView lv = in.findViewById(R.id.lv_plate_number);
        ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_plate_number_row1)).performClick();
        assertEquals("粤C·88888", text(in, R.id.tv_plate_number_string));
        in.findViewById(R.id.tv_tab_plate_color_green).performClick();
        type(in, "8");
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        // Confirming a valid plate finishes with result code 2. With the green tab selected the
        // colour extra is 5, and the 8-character plate is returned without the dot.
        assertEquals(2, shadowOf(in).getResultCode());
        assertEquals("粤C888888", shadowOf(in).getResultIntent().getStringExtra("plateNumber"));
        assertEquals(5, shadowOf(in).getResultIntent().getIntExtra("plateColor", 0));
        shadowOf(o).receiveResult(i, 2, shadowOf(in).getResultIntent());
        assertEquals("粤C888888", text(o, R.id.tv_plate_number));
        // No order exists for 粤C888888, so the orders screen shows its empty placeholder.
        AppHost.waitFor("none", () -> o.findViewById(R.id.ll_plate_arrears_orders_null).getVisibility() == View.VISIBLE);
    }

    /**
     * The input screen is built without an intent here, so it does not depend on the orders
     * screen. A plate ending in the 学 key returns colour 2 although no colour tab was tapped.
     */
    @Test
    public void specialEndKeyForcesColourAndRecognisedPlateIsTaken() {
        PlateArrearsInputActivity in = Robolectric.buildActivity(PlateArrearsInputActivity.class).setup().get();
        type(in, "粤", "A", "1", "2", "3", "4", "学");
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        assertEquals("粤A1234学", shadowOf(in).getResultIntent().getStringExtra("plateNumber"));
        assertEquals(2, shadowOf(in).getResultIntent().getIntExtra("plateColor", 0));

        PlateArrearsInputActivity photo = Robolectric.buildActivity(PlateArrearsInputActivity.class).setup().get();
        View tile = photo.findViewById(R.id.ll_take_plate_number_photo);
        // The photo tile is GONE, yet `performClick` still runs its listener and launches the
        // photo screen.
        assertEquals(View.GONE, tile.getVisibility());
        tile.performClick();
        Intent i = AppHost.nextIntent(photo, PlatePhotoTakeActivity.class);
        // Result code 2 with `number` and `color` extras stands for a recognised plate. The input
        // screen copies both into its display and its own result.
        shadowOf(photo).receiveResult(i, 2, new Intent().putExtra("number", "粤BD12345").putExtra("color", 5));
        // The handed-back result is processed on the main looper, so it must be run before the
        // display is read.
        ShadowLooper.idleMainLooper();
        assertEquals("粤B·D12345", text(photo, R.id.tv_plate_number_string));
        photo.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        assertEquals("粤BD12345", shadowOf(photo).getResultIntent().getStringExtra("plateNumber"));
        assertEquals(5, shadowOf(photo).getResultIntent().getIntExtra("plateColor", 0));
    }

    @Test
    public void arrearsAndMonthCardTilesNeedSignIn() {
        // `login` without sign-in; each tile must raise the sign-in warning dialog instead of
        // opening a screen.
        HomeActivity home = AppHost.login();
        for (int tile : new int[]{R.id.ll_arrears_orders, R.id.empty}) {
            home.findViewById(tile).performClick();
            AppHost.waitFor("warning", () -> "当前尚未签到，请先签到再进行操作".equals(AppHost.dialogText()));
        }
        // Neither tap may have started any activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void listsArrearsOfPlateSelectsTotalsAndOpensDetail() {
        PlateArrearsOrderActivity o = ordersOfC88888();
        RecyclerView rv = list(o);
        // Two orders for the plate, so two rows.
        assertEquals(2, rv.getChildCount());
        View first = rv.getChildAt(0);
        assertEquals("A004", ((TextView) first.findViewById(R.id.tv_arrears_order_spot)).getText().toString());
        // Selecting only the first row (A004) gives ￥15.00. Select-all then gives ￥25.00, so the
        // second row is ￥10.00.
        first.findViewById(R.id.cb_arrears_select).performClick();
        assertEquals("￥15.00", text(o, R.id.tv_total_price));
        ((android.widget.CheckBox) o.findViewById(R.id.cb_arrears_select_all)).setChecked(true);
        // The select-all change reaches the total only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("￥25.00", text(o, R.id.tv_total_price));

        // The first row's detail opens order P202400000902, so the A004 row is that order.
        first.findViewById(R.id.bt_arrears_order_detail).performClick();
        OrderDetailActivity detail = AppHost.next(o, OrderDetailActivity.class);
        AppHost.waitFor("detail", () -> text(detail, R.id.tv_order_detail_orderNo).equals("P202400000902"));

        o.findViewById(R.id.bt_sum).performClick();
        Intent pay = AppHost.nextIntent(o, ArrearsPayActivity.class);
        // The total travels in cents: ￥25.00 becomes 2500. Both selected order numbers and the
        // undotted plate go along with it.
        assertEquals(2500, pay.getIntExtra("totalPrice", 0));
        assertEquals(2, pay.getStringArrayExtra("orderNos").length);
        assertEquals("粤C88888", pay.getStringExtra("plateNumber"));
    }

    @Test
    public void rowCheckedBeforeItIsBoundAgainStaysCheckedAndCountsOnce() {
        PlateArrearsOrderActivity o = ordersOfC88888();
        RecyclerView rv = list(o);
        rv.getChildAt(0).findViewById(R.id.cb_arrears_select).performClick();
        // Binds the row again, as scrolling it off screen and back does.
        rv.getAdapter().notifyItemChanged(0);
        ShadowLooper.idleMainLooper();
        CheckBox box = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_arrears_select);
        assertTrue(box.isChecked());
        // One tap after the rebind must uncheck it and bring the total back to ￥0.00. If the
        // rebind had added the row a second time, the total would stay above zero.
        box.performClick();
        assertEquals("￥0.00", text(o, R.id.tv_total_price));
    }

    @Test
    public void searchFindingNothingDropsPreviousPlatesRows() {
        PlateArrearsOrderActivity o = ordersOfC88888();
        list(o).getChildAt(0).findViewById(R.id.cb_arrears_select).performClick();
        search(o, "粤", "A", "0", "0", "0", "0", "0");
        AppHost.waitFor("none", () -> o.findViewById(R.id.ll_plate_arrears_orders_null).getVisibility() == View.VISIBLE);
        assertNull(((RecyclerView) o.findViewById(R.id.rv_plate_arrears_orders)).getAdapter());
        assertEquals("￥0.00", text(o, R.id.tv_total_price));
        o.findViewById(R.id.bt_sum).performClick();
        // With nothing selected, the sum button starts no activity at all.
        assertNull(shadowOf(o).getNextStartedActivity());
    }

    /** The staff's recovered order count as the stand-in holds it. */
    private static int recoveredOrders(Activity a) throws Exception {
        // Queries the performance endpoint at the `pos.server` system property, sending the
        // session cookie saved in the `user` preferences. An empty string is sent if no cookie is
        // saved. Returns `data.recoveryOrder`.
        java.net.URLConnection c = new java.net.URL(System.getProperty("pos.server") + "/api/pos-end/v1.0.0/performance").openConnection();
        c.setRequestProperty("Cookie", a.getSharedPreferences("user", Context.MODE_PRIVATE).getString("cookie", ""));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("data").getInt("recoveryOrder");
    }

    @Test
    public void paysArrearsByCodeAndRecoversOncePaid() throws Exception {
        PlateArrearsOrderActivity o = ordersOfC88888();
        ((android.widget.CheckBox) o.findViewById(R.id.cb_arrears_select_all)).setChecked(true);
        o.findViewById(R.id.bt_sum).performClick();
        Intent i = AppHost.nextIntent(o, ArrearsPayActivity.class);
        ArrearsPayActivity pay = Robolectric.buildActivity(ArrearsPayActivity.class, i).setup().get();
        assertEquals("￥25.00", text(pay, R.id.tv_arrears_pay_amount));
        // Select-all carries both orders to the pay screen: amount ￥25.00 and a count of 2.
        assertEquals("共 2 笔", text(pay, R.id.tv_arrears_pay_num));
        pay.findViewById(R.id.bt_arrears_pay).performClick();
        scan(pay, ParkingPayJobsTest.CODE);
        AppHost.waitFor("waiting", () -> "用户支付中...".equals(loading()));
        // Seven idle seconds of polling while unpaid: the waiting loader stays and order 901 keeps
        // `payStatus` 1.
        idle(7000);
        assertEquals("用户支付中...", loading());
        assertEquals(1, backend.order("P202400000901").getInt("payStatus"));

        // Read before `setPaid` so the later check can assert exactly two recoveries from this
        // payment.
        int before = recoveredOrders(o);
        backend.setPaid(true);
        AppHost.waitFor("recovered", () -> "支付成功，点击确定返回".equals(AppHost.dialogText()));
        assertEquals(3, backend.order("P202400000901").getInt("payStatus"));
        assertEquals(3, backend.order("P202400000902").getInt("payStatus"));
        assertEquals(before + 2, recoveredOrders(o));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the result code is forwarded. The orders screen then reloads, and since both orders
        // are paid it shows the empty placeholder.
        shadowOf(o).receiveResult(i, shadowOf(pay).getResultCode(), null);
        AppHost.waitFor("reloaded", () -> o.findViewById(R.id.ll_plate_arrears_orders_null).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leftPayScreenNeitherPollsNorTakesLateReplies() {
        PlateArrearsOrderActivity o = ordersOfC88888();
        ((CheckBox) o.findViewById(R.id.cb_arrears_select_all)).setChecked(true);
        o.findViewById(R.id.bt_sum).performClick();
        ActivityController<ArrearsPayActivity> waiting = AppHost.nextController(o, ArrearsPayActivity.class);
        waiting.get().findViewById(R.id.bt_arrears_pay).performClick();
        scan(waiting.get(), ParkingPayJobsTest.CODE);
        AppHost.waitFor("waiting", () -> "用户支付中...".equals(loading()));
        waiting.pause().stop().destroy();
        // From here every request of the app is refused as from an expired session.
        backend.expireSessions();
        idle(7000);
        assertNull(AppHost.dialogText());

        o.findViewById(R.id.bt_sum).performClick();
        ActivityController<ArrearsPayActivity> refused = AppHost.nextController(o, ArrearsPayActivity.class);
        refused.get().findViewById(R.id.bt_arrears_pay).performClick();
        scan(refused.get(), ParkingPayJobsTest.CODE);
        // Leaves as soon as the payment is sent, before its refusal is handled.
        while (!"加载中...".equals(loading())) shadowOf(Looper.getMainLooper()).runOneTask();
        refused.pause().stop().destroy();
        idle(1000);
        // The refusal arriving after `destroy` must not surface as a dialog.
        assertNull(AppHost.dialogText());
    }

    @Test
    public void arrearsPayRefusesEmptySelectionAndInvalidCode() {
        PlateArrearsOrderActivity o = ordersOfC88888();
        // Nothing is selected, yet the sum button still opens the pay screen. The refusal comes
        // only when pay is tapped.
        o.findViewById(R.id.bt_sum).performClick();
        ArrearsPayActivity none = AppHost.next(o, ArrearsPayActivity.class);
        none.findViewById(R.id.bt_arrears_pay).performClick();
        assertEquals("未选择有效的支付订单，请刷新后重试", AppHost.dialogText());

        ((android.widget.CheckBox) o.findViewById(R.id.cb_arrears_select_all)).setChecked(true);
        o.findViewById(R.id.bt_sum).performClick();
        ArrearsPayActivity pay = AppHost.next(o, ArrearsPayActivity.class);
        pay.findViewById(R.id.bt_arrears_pay).performClick();
        // A code that does not pass the app's payment-code check; the refusal dialog appears once
        // the check completes.
        scan(pay, "994567890123456789");
        AppHost.waitFor("refusal", () -> "无效的支付码，请扫描合法的微信支付码".equals(AppHost.dialogText()));
    }

    @Test
    public void recoversArrearsInCash() throws Exception {
        PlateArrearsOrderActivity o = ordersOfC88888();
        ((android.widget.CheckBox) o.findViewById(R.id.cb_arrears_select_all)).setChecked(true);
        o.findViewById(R.id.bt_cash_recover).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("￥25.00", ((TextView) popup.getContentView().findViewById(R.id.tv_settle_account_cashPay_cost)).getText().toString());
        popup.getContentView().findViewById(R.id.bt_confirm_paid).performClick();
        AppHost.waitFor("reloaded", () -> o.findViewById(R.id.ll_plate_arrears_orders_null).getVisibility() == View.VISIBLE);
        assertFalse(popup.isShowing());
        assertEquals(3, backend.order("P202400000901").getInt("payStatus"));
        assertEquals(3, backend.order("P202400000902").getInt("payMode"));
    }

    @Test
    public void cashRecoveryOfNothingIsRefused() throws Exception {
        PlateArrearsOrderActivity o = ordersOfC88888();
        o.findViewById(R.id.bt_cash_recover).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_confirm_paid).performClick();
        AppHost.waitFor("refusal", () -> "网络状态不佳，请稍后重试！".equals(AppHost.dialogText()));
        assertEquals(1, backend.order("P202400000901").getInt("payStatus"));
    }
}
