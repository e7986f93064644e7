/*
 * Tests ticket printing from a spot's detail and refusals for a missing or unknown order.
 * `PrinterServiceStandIn` records every printed text, QR code and call, and the server records
 * which parking records were reported printed.
 */
package com.dorreno.pos.pages.printTicket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;

/** J23 print a parking ticket on the built-in Sunmi printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintTicketJobsTest {

    /**
     * Read for the record numbers reported as printed.
     */
    private BackendServer server;

    /**
     * Both tests need a logged-in user, so login happens here rather than in each test.
     */
    @Before
    public void setUp() throws Exception {
        server = AppHost.up();
        AppHost.login();
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    @Test
    public void printBillPrintsTicketAndReportsIt() {
        SpaceDetailActivity detail = Robolectric.buildActivity(SpaceDetailActivity.class,
                new Intent().putExtra("spotId", "A005").putExtra("id", "s1-05")).setup().get();
        AppHost.waitFor("spot detail", () -> detail.getSpotInfo() != null);
        detail.findViewById(R.id.bt_print_bill).performClick();
        PrintTicketActivity print = AppHost.next(detail, PrintTicketActivity.class);
        AppHost.waitFor("ticket reported printed", () -> server.printedRecords().contains("rec-1003"));
        assertTrue(printed("泊位编号：A005"));
        assertTrue(printed("会员车辆"));
        assertTrue(printed("历史欠费：0.00 元，0 笔"));
        assertTrue(PrinterServiceStandIn.TEXTS.stream().anyMatch(t -> t.startsWith("路边停车收费凭证")));
        assertTrue(PrinterServiceStandIn.QR_CODES.contains("https://pay.parking.example/lot/lot-1"));
        assertEquals("打印成功", ((TextView) print.findViewById(R.id.tv_print_ticket_status)).getText().toString());
        // Clears the recorded output so the following check proves the print button printed the
        // ticket again.
        PrinterServiceStandIn.reset();
        print.findViewById(R.id.bt_print_ticket).performClick();
        // The reprint runs through the main looper, so it must be run before the texts are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(printed("车牌号码：粤B99999"));
    }

    @Test
    public void refusesMissingOrUnknownOrder() {
        Robolectric.buildActivity(PrintTicketActivity.class).setup();
        assertEquals("无法获取订单号，请刷新后重试", AppHost.dialogText());
        Robolectric.buildActivity(PrintTicketActivity.class, new Intent().putExtra("orderNo", "P0")).setup();
        AppHost.waitFor("refusal", () -> "订单不存在".equals(AppHost.dialogText()));
        assertTrue(PrinterServiceStandIn.CALLS.isEmpty());
        assertTrue(server.printedRecords().isEmpty());
    }

    /**
     * Substring match, so one expected fragment can sit inside a longer printed line.
     */
    private static boolean printed(String text) {
        return PrinterServiceStandIn.TEXTS.stream().anyMatch(t -> t.contains(text));
    }
}
