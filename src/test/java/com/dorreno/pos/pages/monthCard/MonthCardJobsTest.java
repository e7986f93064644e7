/*
 * Drives the month-card screens under Robolectric against the backend server that AppHost starts
 * before each test and stops after it. setUp signs in, taps Home's tile with id empty and keeps
 * the MonthCardActivity that starts. The helpers wait for a list to bind, read one of its cells,
 * open the purchase-history screen, or open the purchase screen for the first card with a plate
 * typed in. The tests cover the seeded card list and history, a purchase that waits until the
 * server is marked paid, the refusal of a blank plate and of a code scanned after choosing Alipay,
 * and a history screen destroyed before its answer. Scanning, the loading title, reading text and
 * idling come from ParkingPayJobsTest.
 */
package com.dorreno.pos.pages.monthCard;

import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.CODE;
import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.idle;
import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.loading;
import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.scan;
import static com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.pages.monthCard.cardHistory.CardHistoryActivity;
import com.dorreno.pos.pages.monthCard.payForCard.PayForCardActivity;
import com.dorreno.pos.pages.plateArrearsOrder.ArrearsJobsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** J30 month cards list and purchase history, J31 buy or renew a month card. */
@RunWith(RobolectricTestRunner.class)
public class MonthCardJobsTest {
    /**
     * Server handle from AppHost.up; tests use it to expire sessions and to flip the paid flag
     * that the payment polls read.
     */
    private BackendServer backend;
    private MonthCardActivity cards;

    /**
     * The server must be up before signedHome, since signing in needs its answers.
     */
    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
        HomeActivity home = AppHost.signedHome();
        home.findViewById(R.id.empty).performClick();
        cards = AppHost.next(home, MonthCardActivity.class);
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    /**
     * Returns once the adapter is set and every item has a child view, so getChildAt(i) is a bound
     * row; an empty list returns as soon as the adapter exists, because 0 equals 0.
     */
    private static RecyclerView rows(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        AppHost.waitFor("rows", () -> rv.getAdapter() != null && rv.getChildCount() == rv.getAdapter().getItemCount());
        return rv;
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each call taps the history link and takes the activity that starts next, so a second call
     * opens a fresh screen that fetches again.
     */
    private CardHistoryActivity history() {
        cards.findViewById(R.id.tv_month_card_history).performClick();
        return AppHost.next(cards, CardHistoryActivity.class);
    }

    /**
     * Always opens the first card row, and types the plate exactly as given, without trimming, so
     * " " reaches the blank-plate check.
     */
    private PayForCardActivity buy(String plate) {
        rows(cards, R.id.rv_month_card).getChildAt(0).findViewById(R.id.ll_month_card_wrapper).performClick();
        PayForCardActivity pay = AppHost.next(cards, PayForCardActivity.class);
        ((EditText) pay.findViewById(R.id.et_pay_card_plate)).setText(plate);
        return pay;
    }

    @Test
    public void listsCardsAndPurchaseHistory() {
        RecyclerView rv = rows(cards, R.id.rv_month_card);
        assertEquals(2, rv.getChildCount());
        View month = rv.getChildAt(0);
        assertEquals("中山路包月卡", cell(month, R.id.tv_month_card_name));
        // The price cell puts each period on its own line: 30 days at 300.00, 90 at 850.00, 365 at
        // 3000.00.
        assertEquals("月卡(30天)：￥300.00\n季卡(90天)：￥850.00\n年卡(365天)：￥3000.00", cell(month, R.id.tv_month_card_price));
        assertEquals("全路段次卡", cell(rv.getChildAt(1), R.id.tv_month_card_name));

        RecyclerView hist = rows(history(), R.id.rv_card_history);
        assertEquals(1, hist.getChildCount());
        assertEquals("粤B99999", cell(hist.getChildAt(0), R.id.tv_card_history_plate));
        assertEquals("￥300.00", cell(hist.getChildAt(0), R.id.tv_card_history_price));
    }

    @Test
    public void historyLeftBeforeItsAnswerShowsNoDialog() {
        rows(cards, R.id.rv_month_card); // the list's own answer first: only the history's meets the expired session
        // Sessions expire only after the list's answer has arrived, so the history request is the
        // only one that meets the expired session.
        backend.expireSessions();
        // The stand-in answers only once the screen is gone.
        synchronized (backend) {
            Robolectric.buildActivity(CardHistoryActivity.class).setup().pause().stop().destroy();
        }
        // Two seconds of real time let the delayed answer arrive and any callback run; a null
        // dialogText shows that the destroyed screen put up no session dialog.
        idle(2000);
        assertNull(AppHost.dialogText());
    }

    @Test
    public void buysCardByCodeWaitsWhileUnpaidThenSucceeds() {
        // The plate is typed in lower case, and the history row later reads 粤B55555, so the app
        // upper-cases it before sending.
        PayForCardActivity pay = buy("粤b55555");
        assertEquals("￥300.00", text(pay, R.id.tv_pay_card_amount));
        ((RadioButton) pay.findViewById(R.id.rb_pay_card_season)).setChecked(true);
        assertEquals("￥850.00", text(pay, R.id.tv_pay_card_amount));
        pay.findViewById(R.id.bt_pay_card).performClick();
        scan(pay, CODE);
        AppHost.waitFor("waiting", () -> "用户支付中...".equals(loading()));
        // While the payment waits, the history still holds only its one seeded row.
        assertEquals(1, rows(history(), R.id.rv_card_history).getChildCount());

        backend.setPaid(true);
        AppHost.waitFor("paid", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        // A payment that succeeds shows the success toast and closes the purchase screen.
        assertTrue(pay.isFinishing());
        View row = rows(history(), R.id.rv_card_history).getChildAt(0);
        assertEquals("粤B55555", cell(row, R.id.tv_card_history_plate));
        assertEquals("￥850.00", cell(row, R.id.tv_card_history_price));
    }

    @Test
    public void payForCardRefusesMissingPlateAndInvalidCode() {
        // A single space counts as a missing plate.
        PayForCardActivity pay = buy(" ");
        pay.findViewById(R.id.bt_pay_card).performClick();
        assertEquals("请输入车牌号码", AppHost.dialogText());
        ((EditText) pay.findViewById(R.id.et_pay_card_plate)).setText("粤B55555");
        // Once Alipay is chosen, the same CODE is refused with a dialog asking for a WeChat code.
        pay.findViewById(R.id.ll_pay_card_alipay).performClick();
        pay.findViewById(R.id.bt_pay_card).performClick();
        scan(pay, CODE);
        AppHost.waitFor("refusal", () -> "无效的支付码，请扫描合法的微信支付码".equals(AppHost.dialogText()));
    }
}
