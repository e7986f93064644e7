/*
 * Tests a spot's detail screen and the screens reached from it. Covered are the displayed state of
 * an occupied spot, marking a free spot occupied, uploading a patrol photo and viewing it full
 * size, camera timing, and a spot's orders and records. Most tests reach the detail through the
 * lot screen helpers of `ParkingLotsJobsTest`. They then wait in `show` until the spot info has
 * loaded, and compare views with the server's spot data.
 */
package com.dorreno.pos.pages.spaceDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.commonPhotoTake.CommonPhotoTakeActivity;
import com.dorreno.pos.pages.inputPlateNo.InputPlateNoActivity;
import com.dorreno.pos.pages.orderDetail.OrderDetailActivity;
import com.dorreno.pos.pages.parkingLots.ParkingLotsActivity;
import com.dorreno.pos.pages.parkingLots.ParkingLotsJobsTest;
import com.dorreno.pos.pages.parkingOrder.ParkingOrderActivity;
import com.dorreno.pos.pages.parkingPay.ParkingPayActivity;
import com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest;
import com.dorreno.pos.pages.parkingRecord.ParkingRecordActivity;
import com.dorreno.pos.pages.pictureView.PictureViewActivity;
import com.dorreno.pos.utils.Constant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

/** J15 spot detail, J16 mark a car present, J20 a patrol photo, J21 a photo full size, J22 a spot's orders and records. */
@RunWith(RobolectricTestRunner.class)
public class SpaceDetailJobsTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    /** Signs in, opens the lot's spots and taps the spot; waits for its detail. */
    private SpaceDetailActivity open(String spotId) {
        // Signs in and goes through the real lot screen, so the detail receives the same intent
        // the app would build on a spot tap.
        ParkingLotsActivity lots = ParkingLotsJobsTest.openLots(AppHost.signedHome());
        return show(ParkingLotsJobsTest.tapSpot(lots, spotId));
    }

    private SpaceDetailActivity show(Intent intent) {
        SpaceDetailActivity d = Robolectric.buildActivity(SpaceDetailActivity.class, intent).setup().get();
        // Waits for the spot fetch; every test reads views that are filled only after it.
        AppHost.waitFor("detail", () -> d.getSpotInfo() != null);
        return d;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Presses the positive button of the most recent dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void recordedSpotShowsPlateTimesArrearsAndRunningDuration() throws Exception {
        SpaceDetailActivity d = open("A009");
        JSONObject spot = backend.spot("A009");
        assertEquals("A009", text(d, R.id.tv_parking_spaceName));
        assertEquals(View.VISIBLE, shown(d, R.id.ll_status_recorded));
        assertEquals(View.GONE, shown(d, R.id.ll_status_free));
        assertEquals("粤C·88888", text(d, R.id.tv_plateNumber));
        assertEquals(Constant.SDF_SHORT.format(new Date(spot.getLong("inTime"))), text(d, R.id.tv_start_time_recorded));
        assertEquals("地磁设备", text(d, R.id.tv_inType_recorded));
        assertEquals("人工确认", text(d, R.id.tv_entryType_recorded));
        assertEquals("普通小型车", text(d, R.id.tv_car_type_recorded));
        assertTrue(spot.getInt("plateArrears") > 0);
        assertEquals(View.VISIBLE, shown(d, R.id.ll_plate_arrears));
        // Arrears are held in cents and shown with two decimals: 1500 would show as ￥15.00.
        assertEquals("￥" + new DecimalFormat("0.00").format(spot.getInt("plateArrears") / 100.0), text(d, R.id.tv_plate_arrears_recorded));
        // Accepts 30 or 31 minutes so that a minute boundary passing during the test does not fail
        // it.
        AppHost.waitFor("running duration", () -> text(d, R.id.tv_space_detail_during).matches("0天00时3[01]分\\d\\d秒"));
    }

    @Test
    public void markingAFreeSpotPresentOpensPlateInput() throws Exception {
        SpaceDetailActivity d = open("A001");
        assertEquals(View.VISIBLE, shown(d, R.id.ll_status_free));
        d.findViewById(R.id.bt_start_parking).performClick();
        assertEquals("是否确定当前泊位有车停放", AppHost.dialogText());
        confirm();
        AppHost.waitFor("unrecorded", () -> shown(d, R.id.ll_status_unrecorded) == View.VISIBLE);
        assertEquals("车牌未录入", text(d, R.id.tv_plateNumber_unrecorded));
        JSONObject spot = backend.spot("A001");
        assertEquals(1, spot.getInt("status"));
        Intent input = AppHost.nextIntent(d, InputPlateNoActivity.class);
        assertEquals(spot.getString("recordId"), input.getStringExtra("recordId"));
        assertEquals("s1-01", input.getStringExtra("id"));
        assertEquals("A001", input.getStringExtra("spotId"));
        AppHost.waitFor("running duration", () -> text(d, R.id.tv_space_detail_during_unrecorded).startsWith("0天00时00分"));
    }

    @Test
    public void detailOpenedBySpotNumberAloneMarksThatSpot() throws Exception {
        AppHost.signedHome();
        SpaceDetailActivity d = show(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SpaceDetailActivity.class).putExtra("id", "").putExtra("spotId", "A010"));
        d.findViewById(R.id.bt_start_parking).performClick();
        confirm();
        AppHost.waitFor("marked", () -> backend.spot("A010").optInt("status") == 1);
        assertEquals("s1-10", AppHost.nextIntent(d, InputPlateNoActivity.class).getStringExtra("id"));
    }

    @Test
    public void patrolPhotoThumbnailOpensFullSize() throws Exception {
        SpaceDetailActivity d = open("A002");
        ViewGroup photos = d.findViewById(R.id.awll_space_detail_plates);
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).performClick();
        Intent take = AppHost.nextIntent(d, CommonPhotoTakeActivity.class);
        ActivityController<CommonPhotoTakeActivity> cam = Robolectric.buildActivity(CommonPhotoTakeActivity.class, take).setup();
        AppHost.shoot(cam.get(), R.id.sv_common_camera, R.id.bt_take_photo);
        AppHost.waitFor("photo", () -> cam.get().findViewById(R.id.ll_upload_view).getVisibility() == View.VISIBLE);
        cam.get().findViewById(R.id.bt_upload).performClick();
        AppHost.waitFor("upload", () -> cam.get().isFinishing());
        shadowOf(d).receiveResult(take, 6, shadowOf(cam.get()).getResultIntent());
        AppHost.waitFor("thumbnail", () -> photos.getChildCount() == 2);
        String url = backend.spot("A002").getJSONArray("patrolImages").getString(0);
        photos.getChildAt(0).performClick();
        Intent full = AppHost.nextIntent(d, PictureViewActivity.class);
        assertEquals(url, full.getStringExtra("imageUrl"));
        PictureViewActivity pv = Robolectric.buildActivity(PictureViewActivity.class, full).setup().get();
        android.widget.ImageView image = pv.findViewById(R.id.pv_picture);
        // A non-empty bitmap shows the image was actually loaded, not just that a drawable is set.
        AppHost.waitFor("photo shown", () -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void shutterTappedWhileTheCameraIsStillSettingUpWaitsForIt() {
        SpaceDetailActivity d = open("A002");
        ((ViewGroup) d.findViewById(R.id.awll_space_detail_plates)).getChildAt(0).performClick();
        CommonPhotoTakeActivity cam = Robolectric.buildActivity(CommonPhotoTakeActivity.class, AppHost.nextIntent(d, CommonPhotoTakeActivity.class)).setup().get();
        AppHost.surfaceUp(cam, R.id.sv_common_camera);
        // The camera opens while its thread has not yet configured the capture session.
        List<Looper> camera = AppHost.cameraLoopers();
        for (Looper l : camera) shadowOf(l).pause();
        ShadowLooper.idleMainLooper();
        cam.findViewById(R.id.bt_take_photo).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, shown(cam, R.id.ll_upload_view));
        for (Looper l : camera) shadowOf(l).unPause();
        for (Looper l : camera) shadowOf(l).idle();
        cam.findViewById(R.id.bt_take_photo).performClick();
        AppHost.waitFor("photo", () -> shown(cam, R.id.ll_upload_view) == View.VISIBLE);
    }

    @Test
    public void ordersOfASpotWithAnOrderDetailAndItsParkingRecords() {
        SpaceDetailActivity d = open("A002");
        d.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_parking_orders));
        ParkingOrderActivity orders = AppHost.next(d, ParkingOrderActivity.class);
        RecyclerView rv = orders.findViewById(R.id.rv_parking_order);
        AppHost.waitFor("orders", () -> rv.getAdapter() != null);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The view holder is created and bound by hand, so this works whether or not position 1
        // has been laid out.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter()).bindViewHolder(h, 1);
        assertEquals("粤B12345", ((TextView) h.itemView.findViewById(R.id.tv_parking_order_plate)).getText().toString());
        h.itemView.findViewById(R.id.bt_parking_order_detail).performClick();
        OrderDetailActivity detail = AppHost.next(orders, OrderDetailActivity.class);
        AppHost.waitFor("order detail", () -> text(detail, R.id.tv_order_detail_orderNo).equals("P202400000903"));
        assertEquals("粤B12345", text(detail, R.id.tv_order_detail_plateNo));
        assertEquals("A002", text(detail, R.id.tv_order_detail_spotId));
        assertEquals("中山路停车场", text(detail, R.id.tv_order_detail_lotName));
        assertEquals("结束", text(detail, R.id.tv_order_detail_status));
        assertEquals(View.GONE, shown(detail, R.id.bt_order_detail_end));

        d.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_parking_records));
        ParkingRecordActivity records = AppHost.next(d, ParkingRecordActivity.class);
        ListView lv = records.findViewById(R.id.lv_parking_record);
        AppHost.waitFor("records", () -> lv.getAdapter() != null);
        assertEquals(2, lv.getAdapter().getCount());
        View current = lv.getAdapter().getView(0, null, lv);
        assertEquals("粤B12345", ((TextView) current.findViewById(R.id.tv_parking_record_plate)).getText().toString());
        assertEquals("结束时间：尚未驶出", ((TextView) current.findViewById(R.id.tv_parking_record_endTime)).getText().toString());
    }

    @Test
    public void orderDetailShowsThePaymentMadeFromIt() {
        AppHost.login();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("orderNo", "P202400001001")).setup().get();
        AppHost.waitFor("order detail", () -> text(detail, R.id.tv_order_detail_plateNo).equals("粤B12345"));
        assertEquals(View.GONE, shown(detail, R.id.ll_order_detail_payInfo));
        detail.findViewById(R.id.bt_order_detail_end).performClick();
        Intent toPay = AppHost.nextIntent(detail, ParkingPayActivity.class);
        ParkingPayActivity pay = Robolectric.buildActivity(ParkingPayActivity.class, toPay).setup().get();
        AppHost.waitFor("fee", () -> text(pay, R.id.tv_parking_pay_plateNo).equals("粤B12345"));
        backend.setPaid(true);
        pay.findViewById(R.id.bt_confirm_pay).performClick();
        ParkingPayJobsTest.scan(pay, ParkingPayJobsTest.CODE);
        AppHost.waitFor("paid", () -> "支付成功，点击确定返回".equals(AppHost.dialogText()));
        confirm();
        AppHost.waitFor("back", pay::isFinishing);
        shadowOf(detail).receiveResult(toPay, shadowOf(pay).getResultCode(), null);
        AppHost.waitFor("pay info", () -> shown(detail, R.id.ll_order_detail_payInfo) == View.VISIBLE);
        assertEquals("微信支付", text(detail, R.id.tv_order_detail_payType));
    }

    @Test
    public void spotWithoutOrdersShowsTheEmptyPlaceholder() {
        SpaceDetailActivity d = open("A010");
        d.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_parking_orders));
        ParkingOrderActivity orders = AppHost.next(d, ParkingOrderActivity.class);
        AppHost.waitFor("placeholder", () -> shown(orders, R.id.ll_parking_order_null) == View.VISIBLE);
    }
}
