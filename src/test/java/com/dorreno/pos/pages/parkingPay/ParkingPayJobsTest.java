/*
 * Tests paying a parking fee with a scanned payment code, and holds helpers that MonthCardJobsTest
 * uses as well. setUp starts the server and logs in. scan feeds a code through the CaptureActivity
 * the screen started and hands its result back to the screen; loading reads the title of the
 * showing loading dialog; idle waits for real time so the Timer-driven payment polls get to run.
 * The tests follow a payment that stays pending until the server is marked paid, leaving the
 * screen while it waits, and the refusals of a code, a settled order and an unknown record.
 */
package com.dorreno.pos.pages.parkingPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.spaceDetail.SpaceDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import google.zxing.activity.CaptureActivity;

/** J24 pay a parking fee by the payer's code, from a recorded spot's detail. */
@RunWith(RobolectricTestRunner.class)
public class ParkingPayJobsTest {
    /**
     * The code scanned in every payment test here and in MonthCardJobsTest; the tests expect it to
     * be accepted with the default method and refused once Alipay is chosen.
     */
    public static final String CODE = "134567890123456789";
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
        AppHost.login();
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    /** Types the code into the scanner stand-in that the screen started and hands its result back. */
    public static void scan(Activity from, String code) {
        Intent i = AppHost.nextIntent(from, CaptureActivity.class);
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) cap.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(code);
        root.getChildAt(1).performClick();
        // Delivers the scan screen's result code and data to from as the answer to the intent it
        // started.
        shadowOf(from).receiveResult(i, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
    }

    /** The title of the loading dialog on top, or null. */
    public static String loading() {
        // Null when there is no dialog, when it is not showing, or when the top dialog has no
        // loading title.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_loading_title);
        return t == null ? null : t.getText().toString();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for the given real time (the pay polls run on a Timer). */
    public static void idle(long ms) {
        // The deadline is wall-clock time, and waitFor keeps polling until it passes.
        long end = System.currentTimeMillis() + ms;
        AppHost.waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /**
     * Returns once a plate is shown or a dialog appears, so an unknown record also returns, with
     * its error dialog up.
     */
    private ParkingPayActivity open(String recordId) {
        ParkingPayActivity pay = Robolectric.buildActivity(ParkingPayActivity.class,
                new Intent().putExtra("recordId", recordId)).setup().get();
        AppHost.waitFor("order", () -> text(pay, R.id.tv_parking_pay_plateNo).length() > 0 || AppHost.dialogText() != null);
        return pay;
    }

    @Test
    public void paysFeeByCodeWaitsWhileUnpaidThenEndsOrder() throws Exception {
        // Detail for recorded spot A002, whose order has plate 粤B12345 and 10.00 to pay.
        SpaceDetailActivity detail = Robolectric.buildActivity(SpaceDetailActivity.class,
                new Intent().putExtra("id", "s1-02").putExtra("spotId", "A002")).setup().get();
        AppHost.waitFor("detail", () -> detail.findViewById(R.id.ll_status_recorded).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.bt_settle_account).performClick();
        ParkingPayActivity pay = AppHost.next(detail, ParkingPayActivity.class);
        AppHost.waitFor("order", () -> text(pay, R.id.tv_parking_pay_plateNo).equals("粤B12345"));
        assertEquals("￥10.00", text(pay, R.id.tv_parking_pay_waitingPaid));

        // Selects ending the order on payment, so that isEnded turns true once paid.
        pay.findViewById(R.id.ll_parking_pay_ifOrderEnd).performClick();
        pay.findViewById(R.id.bt_confirm_pay).performClick();
        scan(pay, CODE);
        AppHost.waitFor("waiting", () -> "用户支付中...".equals(loading()));
        // After seven seconds still unpaid, the loading title stays and the order is not ended.
        idle(7000);
        assertEquals("用户支付中...", loading());
        assertFalse(backend.order("P202400001001").getBoolean("isEnded"));

        backend.setPaid(true);
        AppHost.waitFor("paid", () -> "支付成功，点击确定返回".equals(AppHost.dialogText()));
        assertTrue(backend.order("P202400001001").getBoolean("isEnded"));
        assertEquals(3, backend.order("P202400001001").getInt("payStatus"));
    }

    @Test
    public void leavingWhilePaymentWaitsStopsPolling() {
        ActivityController<ParkingPayActivity> c = Robolectric.buildActivity(ParkingPayActivity.class,
                new Intent().putExtra("recordId", "rec-1001")).setup();
        ParkingPayActivity pay = c.get();
        AppHost.waitFor("order", () -> text(pay, R.id.tv_parking_pay_plateNo).length() > 0);
        pay.findViewById(R.id.bt_confirm_pay).performClick();
        scan(pay, CODE);
        AppHost.waitFor("waiting", () -> "用户支付中...".equals(loading()));
        // The screen is finished and destroyed before the server is marked paid; no dialog seven
        // seconds later shows that polling stopped with it.
        pay.finish();
        c.pause().stop().destroy();
        backend.setPaid(true);
        idle(7000);
        assertNull(AppHost.dialogText());
    }

    @Test
    public void refusesInvalidCodeSettledOrderAndUnknownRecord() throws Exception {
        ParkingPayActivity pay = open("rec-1001");
        pay.findViewById(R.id.ll_parking_alipay).performClick();
        pay.findViewById(R.id.bt_confirm_pay).performClick();
        scan(pay, CODE);
        AppHost.waitFor("refusal", () -> "无效的支付码，请扫描合法的微信支付码".equals(AppHost.dialogText()));
        assertNull(loading());

        // For settled record rec-0903 the amount section is hidden, and confirming is refused with
        // a dialog without starting the scan screen.
        ParkingPayActivity settled = open("rec-0903");
        assertEquals(View.GONE, settled.findViewById(R.id.ll_is_amount_valid).getVisibility());
        settled.findViewById(R.id.bt_confirm_pay).performClick();
        assertEquals("订单无效或无需支付，请刷新后重试", AppHost.dialogText());
        assertNull(shadowOf(settled).getNextStartedActivity());

        open("rec-none");
        assertEquals("停车记录不存在", AppHost.dialogText());
    }
}
