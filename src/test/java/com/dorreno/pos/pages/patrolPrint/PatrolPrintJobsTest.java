/*
 * Tests the patrol screen, which steps through the waiting spots of a lot and prints their
 * tickets, against the AppHost server and printer classes that keep static lists of what they were
 * sent. setUp also resets the Bluetooth printer's lists. open logs in, optionally stores a
 * Bluetooth printer address in system_setting, starts PatrolPrintActivity and waits until it shows
 * A002; pickLot opens the lot popup and taps one row. The tests cover browsing in both orders and
 * picking a lot, the order, no-car and plate actions, printing on the built-in, Bluetooth and UBX
 * printers, and a Bluetooth printer that cannot connect.
 */
package com.dorreno.pos.pages.patrolPrint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.device.PrinterManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.pages.inputPlateNo.InputPlateNoActivity;
import com.dorreno.pos.pages.parkingLots.ParkingLotsActivity;
import com.dorreno.pos.pages.parkingPay.ParkingPayActivity;
import com.dorreno.pos.pages.platePhotoTake.PlatePhotoTakeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;
import zpSDK.zpSDK.zpBluetoothPrinter;

/** J32 patrol browsing and J33 patrol printing, signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PatrolPrintJobsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
        // The lists are static, so without a reset they would carry entries from earlier tests.
        zpBluetoothPrinter.reset();
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the spot id text; also used with 暂无数据, the text shown when no spot is waiting.
     */
    private static void showsSpot(PatrolPrintActivity p, String spotId) {
        AppHost.waitFor(spotId, () -> spotId.equals(text(p, R.id.tv_spot_id)));
    }

    /** Logged in, the Bluetooth printer setting as given, the patrol screen on lot-1's first waiting spot. */
    private static PatrolPrintActivity open(String printer) {
        AppHost.login();
        if (printer != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("system_setting", 0).edit()
                    .putString("blueToothAddress", printer).commit();
        }
        PatrolPrintActivity p = Robolectric.buildActivity(PatrolPrintActivity.class).setup().get();
        showsSpot(p, "A002");
        return p;
    }

    private static void pickLot(PatrolPrintActivity p, int index) {
        p.findViewById(R.id.bt_select_lot).performClick();
        // A one-element array, so that the lambda can keep the ListView it finds; the wait ends
        // only when the popup exists and its list has an adapter.
        ListView[] lv = new ListView[1];
        AppHost.waitFor("the lot list", () -> {
            PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            lv[0] = w == null ? null : w.getContentView().findViewById(R.id.lv_lots);
            return lv[0] != null && lv[0].getAdapter() != null;
        });
        // The index is passed as both position and id.
        lv[0].performItemClick(null, index, index);
    }

    @Test
    public void browsesWaitingSpotsInBothOrdersAndPicksALot() {
        AppHost.login();
        ParkingLotsActivity lots = Robolectric.buildActivity(ParkingLotsActivity.class).setup().get();
        // The patrol screen is reached from the lots screen's patrol button.
        lots.findViewById(R.id.ibt_go_to_patrol).performClick();
        PatrolPrintActivity p = AppHost.next(lots, PatrolPrintActivity.class);
        showsSpot(p, "A002");
        assertEquals("粤B12345", text(p, R.id.tv_plate_no));
        assertEquals("A007", text(p, R.id.tv_next_spot_id));
        p.findViewById(R.id.bt_next).performClick();
        showsSpot(p, "A007");
        assertEquals("A009", text(p, R.id.tv_next_spot_id));
        // Toggling the sort shows 倒序 (descending) and moves the screen to A009.
        p.findViewById(R.id.tv_pp_sort).performClick();
        showsSpot(p, "A009");
        assertEquals("倒序", text(p, R.id.tv_pp_sort));

        // Index 1 is lot-2, whose only waiting spot is B001, so the next button turns unclickable.
        pickLot(p, 1);
        showsSpot(p, "B001");
        assertEquals("人民路停车场", text(p, R.id.tv_lotName));
        assertEquals("lot-2", p.getSharedPreferences("lot", 0).getString("lotId", ""));
        assertFalse(p.findViewById(R.id.bt_next).isClickable());
    }

    @Test
    public void orderNoCarAndPlateOpenTheirScreensAndAReturnRefetchesTheSpot() throws Exception {
        PatrolPrintActivity p = open(null);
        p.findViewById(R.id.bt_detail).performClick();
        // The order button opens the pay screen for the spot's record, rec-1001.
        assertEquals("rec-1001", AppHost.nextIntent(p, ParkingPayActivity.class).getStringExtra("recordId"));
        p.findViewById(R.id.bt_no_car).performClick();
        assertEquals("是否确认当前泊位为空闲状态", AppHost.dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that the work posted by confirming no-car has run before the
        // photo intent is read.
        ShadowLooper.idleMainLooper();
        Intent photo = AppHost.nextIntent(p, PlatePhotoTakeActivity.class);
        assertTrue(photo.getBooleanExtra("isEnd", false));
        assertEquals("A002", photo.getStringExtra("spotId"));

        p.findViewById(R.id.tv_plate_no).performClick();
        Intent plate = AppHost.nextIntent(p, InputPlateNoActivity.class);
        assertEquals("rec-1001", plate.getStringExtra("recordId"));
        // What the plate screen does before it returns 1: the record's plate changes.
        String cookie = p.getSharedPreferences("user", 0).getString("cookie", "");
        okhttp3.Request put = new okhttp3.Request.Builder().url("http://127.0.0.1:" + backend.port() + "/api/pos-end/v1.0.0/record/rec-1001")
                .header("Cookie", cookie).put(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"),
                        "{\"platNo\":\"粤B77777\",\"platColor\":1,\"vehicleType\":0,\"carPlateType\":\"ord\"}")).build();
        new okhttp3.OkHttpClient().newCall(put).execute().close();
        shadowOf(p).receiveResult(plate, 1, null);
        AppHost.waitFor("the new plate on the same spot", () -> "粤B77777".equals(text(p, R.id.tv_plate_no)));
        assertEquals("A002", text(p, R.id.tv_spot_id));
    }

    @Test
    public void printsOnTheBuiltInPrinterReportsItAndThenNothingWaits() {
        PatrolPrintActivity p = open(null);
        // lot-2's B001, whose record is rec-2001, goes to the built-in printer because no
        // Bluetooth address is set.
        pickLot(p, 1);
        showsSpot(p, "B001");
        p.findViewById(R.id.bt_reprint).performClick();
        AppHost.waitFor("reported", () -> backend.printedRecords().contains("rec-2001"));
        AppHost.waitFor("synced", () -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
        // The printed text must include both the plate line and the spot line, and a QR code for
        // lot-2's pay page must be recorded.
        String printed = String.join("", PrinterServiceStandIn.TEXTS);
        assertTrue(printed, printed.contains("车牌号码：粤B55555") && printed.contains("泊位编号：B001"));
        assertTrue(PrinterServiceStandIn.QR_CODES.contains("https://pay.parking.example/lot/lot-2"));
        // After printing, reprint is unclickable, and reversing the order finds no waiting spot,
        // so the screen shows no data and disables no-car.
        assertFalse(p.findViewById(R.id.bt_reprint).isClickable());

        p.findViewById(R.id.tv_pp_sort).performClick();
        showsSpot(p, "暂无数据");
        assertEquals("暂无数据", text(p, R.id.tv_plate_no));
        assertFalse(p.findViewById(R.id.bt_no_car).isClickable());
    }

    @Test
    public void printsOnTheBluetoothPrinterOfTheSettings() {
        // With a Bluetooth address set, the ticket goes to the Bluetooth printer at that address,
        // and the built-in printer receives nothing.
        PatrolPrintActivity p = open("00:11:22:33:44:55");
        p.findViewById(R.id.bt_reprint).performClick();
        AppHost.waitFor("reported", () -> backend.printedRecords().contains("rec-1001"));
        assertEquals("00:11:22:33:44:55", zpBluetoothPrinter.ADDRESSES.get(0));
        assertTrue(zpBluetoothPrinter.TEXTS.contains("车牌号码：粤B12345"));
        assertTrue(zpBluetoothPrinter.QR_CODES.contains("https://pay.parking.example/lot/lot-1"));
        assertTrue(PrinterServiceStandIn.TEXTS.isEmpty());
    }

    @Test
    public void aBluetoothPrinterThatCannotConnectPrintsAndReportsNothing() throws Exception {
        // The tests expect this value to make the connection fail, showing the 连接失败 (connection
        // failed) toast.
        PatrolPrintActivity p = open("printer-1");
        p.findViewById(R.id.bt_reprint).performClick();
        AppHost.waitFor("refused", () -> "连接失败".equals(ShadowToast.getTextOfLatestToast()));
        // 300 ms of real time give any background work a chance to print or report before nothing
        // is asserted.
        Thread.sleep(300);
        assertTrue(zpBluetoothPrinter.TEXTS.isEmpty());
        assertTrue(backend.printedRecords().isEmpty());
        // Runs the main looper so that the buttons' re-enabling after the failure has run.
        ShadowLooper.idleMainLooper();
        assertTrue(p.findViewById(R.id.bt_reprint).isClickable());
        assertTrue(p.findViewById(R.id.bt_next).isClickable());
    }

    @Test
    public void aUbxTicketWithAnEmptyOfficialCodeDrawsNoCode() {
        // The UBX manufacturer sends printing to PrinterManager, whose static lists are reset
        // here.
        ShadowBuild.setManufacturer("UBX");
        PrinterManager.reset();
        AppHost.login();
        Ticket.PrintKeyItem official = new Ticket.PrintKeyItem();
        official.setKey("officialCode");
        official.setEnable(true);
        Ticket ticket = ((BaseApp) RuntimeEnvironment.getApplication()).getTicket();
        // An empty official code, with an enabled officialCode key added to the print order; the
        // test then requires that no null bitmap reaches the printer.
        ticket.setOfficialCode("");
        ticket.getPrintKeyOrder().add(official);
        PatrolPrintActivity p = Robolectric.buildActivity(PatrolPrintActivity.class).setup().get();
        showsSpot(p, "A002");
        p.findViewById(R.id.bt_reprint).performClick();
        AppHost.waitFor("reported", () -> backend.printedRecords().contains("rec-1001"));
        assertTrue(String.join("", PrinterManager.TEXTS).contains("车牌号码：粤B12345"));
        assertFalse(PrinterManager.BITMAPS.contains(null));
    }
}
