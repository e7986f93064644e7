/*
 * Drives the plate-recording screens end to end under Robolectric. Each test starts a spot detail
 * or plate-input activity, then walks it through dialogs, the plate camera, upload and
 * recognition. It then checks the backend's spot record, the dialogs and toasts shown, and the
 * activity results. Robolectric does not chain activities, so open() builds each started child
 * from the intent its parent fired and remembers that intent in started. back() later pairs that
 * intent with the finished child's result and delivers both to the parent. A few tests point the
 * app at a local HttpServer to get replies of a chosen shape.
 */
package com.dorreno.pos.pages.inputPlateNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.commonPhotoTake.CommonPhotoTakeActivity;
import com.dorreno.pos.pages.platePhotoTake.PlatePhotoTakeActivity;
import com.dorreno.pos.pages.plateUpload.PlateUploadActivity;
import com.dorreno.pos.pages.printTicket.PrintTicketActivity;
import com.dorreno.pos.pages.spaceDetail.SpaceDetailActivity;
import com.dorreno.pos.utils.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;

/** J17 record a plate, J18 change the car, J19 car leaves, J20 patrol photo, from the spot detail. */
@RunWith(RobolectricTestRunner.class)
public class PlateRecordJobsTest {

    /**
     * Backend returned by AppHost.up(); tests read spot state from it to see what the app sent.
     */
    private BackendServer server;
    /**
     * Maps each activity built by open() to the intent that launched it, so back() can answer the
     * parent with the matching request.
     */
    private final Map<Activity, Intent> started = new HashMap<>();
    /**
     * Camera screen last opened by upload(); results from the upload screen are handed back to it
     * before it hands its own to the input.
     */
    private PlatePhotoTakeActivity photo;

    @Before
    public void setUp() throws Exception {
        server = AppHost.up();
    }

    @After
    public void tearDown() {
        // Runs after every test; the extra HttpServers some tests start are stopped in their own
        // finally blocks instead.
        AppHost.down();
    }

    @Test
    public void recordsRecognisedPlateAndPrintsTicket() throws Exception {
        AppHost.login();
        SpaceDetailActivity detail = detail("A003", "s1-03");
        // Tapping the unrecorded-plate row asks for confirmation first; only the positive button
        // lets the detail screen start the plate input.
        detail.findViewById(R.id.ll_plateNumber_unrecorded).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        InputPlateNoActivity in = open(detail, InputPlateNoActivity.class);
        // The display shows a dot after the second character (粤B·67890), while the backend later
        // stores the plate without it.
        photo(in);
        assertEquals("粤B·67890", plate(in));
        in.findViewById(R.id.tv_tab_plate_color_green).performClick();
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        // With the green tab chosen, confirming is refused by a toast and nothing reaches the
        // backend, so the colour is checked against the plate before sending.
        assertEquals("车牌信息无效", ShadowToast.getTextOfLatestToast());
        in.findViewById(R.id.tv_tab_plate_color_blue).performClick();
        ((Spinner) in.findViewById(R.id.sp_car_type)).setSelection(1);
        // Lets the spinner's selection callback run before confirming, so car type 1 is the value
        // sent.
        ShadowLooper.idleMainLooper();
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        back(detail, in);
        // Backend holds the undotted plate, car type 1 from the spinner and colour code 1 from the
        // blue tab.
        assertEquals("粤B67890", server.spot("A003").getString("licensePlate"));
        assertEquals(1, server.spot("A003").getInt("vehicleType"));
        assertEquals(1, server.spot("A003").getInt("plateNumberColor"));
        open(detail, PrintTicketActivity.class);
        // Returning to the detail makes it start ticket printing; the test waits for record
        // rec-1002 to be reported printed and for printed text containing the plate.
        AppHost.waitFor("ticket reported printed", () -> server.printedRecords().contains("rec-1002"));
        assertTrue(PrinterServiceStandIn.TEXTS.stream().anyMatch(t -> t.contains("粤B67890")));
    }

    @Test
    public void plateWhoseLastRecordEndedMinutesAgoIsMerged() throws Exception {
        AppHost.login();
        SpaceDetailActivity detail = detail("A008", "s1-08");
        detail.findViewById(R.id.bt_start_parking).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Starting parking goes through the backend before the plate input opens, so the test
        // waits for the started intent rather than opening at once.
        AppHost.waitFor("plate input", () -> shadowOf(detail).peekNextStartedActivity() != null);
        InputPlateNoActivity in = open(detail, InputPlateNoActivity.class);
        photo(in);
        type(in, "粤", "B", "7", "7", "7", "7", "7");
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        // A plate whose last record ended shortly before makes the app offer a merge, in a dialog
        // that names the plate.
        AppHost.waitFor("merge offer", () -> String.valueOf(AppHost.dialogText()).contains("粤B77777"));
        press(DialogInterface.BUTTON_POSITIVE);
        back(detail, in);
        long inTime = server.spot("A008").getLong("inTime");
        // Passes only if the in-time comes from the earlier record, more than 60 × 60000 ms = one
        // hour back; a fresh record would be seconds old.
        assertTrue("in time taken from the earlier record", System.currentTimeMillis() - inTime > 60 * 60000L);
    }

    @Test
    public void duplicatePlateIsRefusedAndTemporaryPlateIsRecorded() throws Exception {
        AppHost.login();
        SpaceDetailActivity detail = detail("A003", "s1-03");
        detail.findViewById(R.id.bt_record_plateNo).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        InputPlateNoActivity in = open(detail, InputPlateNoActivity.class);
        photo(in);
        // Five deletes remove the recognised digits after the province and letter, so the next
        // five keys give 粤B12345.
        for (int i = 0; i < 5; i++) delete(in);
        type(in, "1", "2", "3", "4", "5");
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        // That plate is already parked in spot A002, so the app refuses with a dialog and the
        // input screen stays open.
        AppHost.waitFor("refusal", () -> String.valueOf(AppHost.dialogText()).startsWith("当前车牌已在泊位A002"));
        assertFalse(in.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        // Seven deletes clear the whole seven-character plate before the temporary key is pressed.
        for (int i = 0; i < 7; i++) delete(in);
        type(in, "临");
        // The temporary key fetches a number from the backend, so the test waits until the display
        // shows it.
        AppHost.waitFor("temporary plate", () -> plate(in).startsWith("临0"));
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        back(detail, in);
        assertEquals("临000001", server.spot("A003").getString("licensePlate"));
    }

    @Test
    public void handedSpecialPlateLetsKeyboardSettle() {
        // Built directly, without open(), because its photo result is handed back by hand below.
        InputPlateNoActivity in = Robolectric.buildActivity(InputPlateNoActivity.class,
                new Intent().putExtra("recordId", "rec-1002")).setup().get();
        Intent shot = AppHost.nextIntent(in, PlatePhotoTakeActivity.class);
        // Result code 2 with number and imageUrl is the photo result the input handles; this plate
        // ends with the police character.
        shadowOf(in).receiveResult(shot, 2, new Intent().putExtra("number", "粤B1234警").putExtra("imageUrl", "u"));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs queued main-looper tasks one at a time, capped at 200, so a keyboard that keeps
        // reposting itself ends the loop instead of hanging the test.
        for (int i = 0; i < 200 && !main.isIdle(); i++) main.runOneTask();
        assertTrue("keyboard rebuilt without end", main.isIdle());
        assertEquals("粤B·1234警", plate(in));
        // The police suffix also ticks the police-car box.
        assertTrue(((CheckBox) in.findViewById(R.id.cb_police_car)).isChecked());
    }

    @Test
    public void plateWithoutPhotoIsNotSent() throws Exception {
        InputPlateNoActivity in = Robolectric.buildActivity(InputPlateNoActivity.class,
                new Intent().putExtra("recordId", "rec-1002")).setup().get();
        // No photo result has reached this input, so confirming stops at the missing-photo dialog
        // and spot A003 gets no plate.
        type(in, "粤", "B", "1", "2", "3", "4", "5");
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        assertEquals("停车图片未上传！", AppHost.dialogText());
        assertFalse(server.spot("A003").has("licensePlate"));
    }

    @Test
    public void malformedRecognitionEndsLoadingAndReturnsError() throws Exception {
        // Every path answers with data holding only an empty imgUrl, so recognition has nothing to
        // work on.
        HttpServer bad = replying(path -> "{\"imgUrl\":\"\"}");
        try {
            InputPlateNoActivity in = Robolectric.buildActivity(InputPlateNoActivity.class,
                    new Intent().putExtra("recordId", "rec-1002")).setup().get();
            PlateUploadActivity up = upload(in);
            // Result code 4 is the upload screen's failure result; its errMsg must not be empty
            // and no loading dialog may still be showing.
            assertEquals(4, shadowOf(up).getResultCode());
            String err = shadowOf(up).getResultIntent().getStringExtra("errMsg");
            assertFalse(err.isEmpty());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
            back(photo, up);
            back(in, photo);
            // The error passes from upload to camera to input, and the input shows the same text
            // in a dialog.
            assertEquals(err, AppHost.dialogText());
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void engineFindingNoPlateEndsLoading() {
        // PLATE_OCR_MODE is static and shared by every test, so it is set to EPARK only here and
        // restored to MVB_LPR in finally.
        Constant.PLATE_OCR_MODE = Constant.PLATE_OCR.EPARK;
        try {
            PlateUploadActivity up = Robolectric.buildActivity(PlateUploadActivity.class,
                    new Intent().putExtra("hideUpload", true).putExtra("path", "p.jpg")).setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals(4, shadowOf(up).getResultCode());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        } finally {
            Constant.PLATE_OCR_MODE = Constant.PLATE_OCR.MVB_LPR;
        }
    }

    @Test
    public void sixCharacterWhitePlateGoesOnToPhotoCheck() {
        InputPlateNoActivity in = Robolectric.buildActivity(InputPlateNoActivity.class,
                new Intent().putExtra("recordId", "rec-1002")).setup().get();
        type(in, "粤", "B", "1", "2", "3", "4");
        // Six characters with the white tab pass the plate check; reaching the missing-photo
        // dialog instead of a refusal shows it.
        in.findViewById(R.id.tv_tab_plate_color_white).performClick();
        ShadowLooper.idleMainLooper();
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        assertEquals("停车图片未上传！", AppHost.dialogText());
    }

    @Test
    public void emptyTemporaryPlateKeepsScreenAndPlainRecordReplyFinishesIt() throws Exception {
        // /tplate gets an empty string as its data, and every other path gets an empty object.
        HttpServer srv = replying(path -> path.endsWith("/tplate") ? "\"\"" : "{}");
        try {
            InputPlateNoActivity in = Robolectric.buildActivity(InputPlateNoActivity.class,
                    new Intent().putExtra("recordId", "rec-1002")).setup().get();
            Intent shot = AppHost.nextIntent(in, PlatePhotoTakeActivity.class);
            // The photo result carries imageUrl but no number, so the plate stays empty until keys
            // are typed.
            shadowOf(in).receiveResult(shot, 2, new Intent().putExtra("imageUrl", "u"));
            type(in, "临");
            // Waits for either outcome, so the next assert tells which one happened; an empty
            // temporary plate must leave the screen open with a dialog.
            AppHost.waitFor("temporary plate reply", () -> in.isFinishing() || AppHost.dialogText() != null);
            assertFalse(in.isFinishing());
            press(DialogInterface.BUTTON_POSITIVE);
            type(in, "粤", "B", "1", "2", "3", "4", "5");
            in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
            AppHost.waitFor("record reply", () -> in.isFinishing() || AppHost.dialogText() != null);
            // An empty-object reply to the record still counts as success: the input finishes with
            // result 1 and the undotted plate.
            assertEquals(1, shadowOf(in).getResultCode());
            assertEquals("粤B12345", shadowOf(in).getResultIntent().getStringExtra("plateNumber"));
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void changedCarGetsNewPlate() throws Exception {
        AppHost.login();
        SpaceDetailActivity detail = detail("A002", "s1-02");
        detail.findViewById(R.id.bt_car_change).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        InputPlateNoActivity in = open(detail, InputPlateNoActivity.class);
        photo(in);
        assertEquals("粤B·12345", plate(in));
        // Deletes the five digits of the recognised 粤B12345, then types 54321.
        for (int i = 0; i < 5; i++) delete(in);
        type(in, "5", "4", "3", "2", "1");
        in.findViewById(R.id.bt_confirm_InputPlateNo).performClick();
        back(detail, in);
        assertEquals("粤B54321", server.spot("A002").getString("licensePlate"));
        assertEquals("粤B·54321", ((TextView) detail.findViewById(R.id.tv_plateNumber)).getText().toString());
        // The detail then starts printing with the order number the backend holds for the spot.
        assertEquals(server.spot("A002").getString("orderNo"),
                AppHost.nextIntent(detail, PrintTicketActivity.class).getStringExtra("orderNo"));
    }

    @Test
    public void carOutLeavesSpotFree() throws Exception {
        AppHost.login();
        SpaceDetailActivity detail = detail("A002", "s1-02");
        detail.findViewById(R.id.bt_car_out).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        PlatePhotoTakeActivity p = open(detail, PlatePhotoTakeActivity.class);
        // AppHost.shoot takes the picture using the given surface and shutter ids; the camera then
        // starts the upload screen.
        AppHost.shoot(p, R.id.surface_view_plate_photo_activity, R.id.bt_plate_camera);
        PlateUploadActivity up = open(p, PlateUploadActivity.class);
        back(p, up);
        back(detail, p);
        // Results pass back through the camera to the detail, which then shows the free panel, and
        // the backend spot has status 0.
        AppHost.waitFor("free panel", () -> detail.findViewById(R.id.ll_status_free).getVisibility() == View.VISIBLE);
        assertEquals(0, server.spot("A002").getInt("status"));
    }

    @Test
    public void patrolPhotoIsAddedToSpot() throws Exception {
        AppHost.login();
        SpaceDetailActivity detail = detail("A002", "s1-02");
        ViewGroup images = detail.findViewById(R.id.awll_space_detail_plates);
        // The last child of the image row opens the common camera; after the upload the row has
        // two children.
        images.getChildAt(images.getChildCount() - 1).performClick();
        CommonPhotoTakeActivity cam = open(detail, CommonPhotoTakeActivity.class);
        AppHost.shoot(cam, R.id.sv_common_camera, R.id.bt_take_photo);
        cam.findViewById(R.id.bt_upload).performClick();
        back(detail, cam);
        AppHost.waitFor("photo shown", () -> images.getChildCount() == 2);
        assertEquals(1, server.spot("A002").getJSONArray("patrolImages").length());
    }

    @Test
    public void plateShutterTappedWhileTheCameraIsStillSettingUpWaitsForIt() {
        PlatePhotoTakeActivity p = Robolectric.buildActivity(PlatePhotoTakeActivity.class,
                new Intent().putExtra("recordId", "rec-1002").putExtra("spotId", "A003")).setup().get();
        AppHost.surfaceUp(p, R.id.surface_view_plate_photo_activity);
        // The camera opens while its thread has not yet configured the capture session.
        java.util.List<Looper> camera = AppHost.cameraLoopers();
        // Pausing every camera looper keeps the capture session unconfigured while the main looper
        // runs.
        for (Looper l : camera) shadowOf(l).pause();
        ShadowLooper.idleMainLooper();
        p.findViewById(R.id.bt_plate_camera).performClick();
        ShadowLooper.idleMainLooper();
        // A shutter tap in that state must start nothing.
        assertEquals(null, shadowOf(p).peekNextStartedActivity());
        for (Looper l : camera) shadowOf(l).unPause();
        for (Looper l : camera) shadowOf(l).idle();
        // Once the camera loopers have drained, a second tap must start the upload screen.
        p.findViewById(R.id.bt_plate_camera).performClick();
        AppHost.nextIntent(p, PlateUploadActivity.class);
    }

    /** A server on this machine that answers every request with code 0 and the data made from its path; the app is pointed at it. */
    private static HttpServer replying(java.util.function.Function<String, String> data) throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is written to the pos.server
        // property the app uses as its server address.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            // For example, with the /tplate rule the body is {"code":0,"message":"","data":""}.
            byte[] b = ("{\"code\":0,\"message\":\"\",\"data\":" + data.apply(ex.getRequestURI().getPath()) + "}").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, which differs from the character
            // count when the data holds Chinese text.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        srv.start();
        System.setProperty("pos.server", "http://127.0.0.1:" + srv.getAddress().getPort());
        return srv;
    }

    private SpaceDetailActivity detail(String code, String id) {
        SpaceDetailActivity d = Robolectric.buildActivity(SpaceDetailActivity.class,
                new Intent().putExtra("spotId", code).putExtra("id", id)).setup().get();
        // The detail loads its spot asynchronously, so its buttons are clicked only after
        // getSpotInfo() is set.
        AppHost.waitFor("spot detail", () -> d.getSpotInfo() != null);
        return d;
    }

    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Building the child from the intent its parent fired gives it the same extras.
        Intent i = AppHost.nextIntent(from, cls);
        T a = Robolectric.buildActivity(cls, i).setup().get();
        started.put(a, i);
        return a;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private void back(Activity to, Activity done) {
        // Waits for the child to finish first, so its result code and data are final.
        AppHost.waitFor(done.getClass().getSimpleName() + " to finish", done::isFinishing);
        // done must have been built through open(), because only those activities have a launch
        // intent in started.
        shadowOf(to).receiveResult(started.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        // Idling lets the parent's result handling and any work it posts run before the test
        // checks it.
        ShadowLooper.idleMainLooper();
    }

    private PlateUploadActivity upload(Activity input) {
        photo = open(input, PlatePhotoTakeActivity.class);
        AppHost.shoot(photo, R.id.surface_view_plate_photo_activity, R.id.bt_plate_camera);
        PlateUploadActivity up = open(photo, PlateUploadActivity.class);
        // Waits for the upload screen to finish on its own, whether recognition succeeded or
        // failed.
        AppHost.waitFor("upload to end", up::isFinishing);
        return up;
    }

    /** Photo, upload and recognition, their result handed back to the plate input. */
    private void photo(Activity input) {
        PlateUploadActivity up = upload(input);
        // Order matters: the camera must receive the upload's result before it can finish and hand
        // its own result to the input.
        back(photo, up);
        back(input, photo);
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the click's listener and anything it posts run before the next step.
        ShadowLooper.idleMainLooper();
    }

    private static String plate(InputPlateNoActivity in) {
        return ((TextView) in.findViewById(R.id.tv_plate_number_string)).getText().toString();
    }

    private static void delete(InputPlateNoActivity in) {
        in.findViewById(R.id.bt_delete_InputPlateNo).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the keys of the plate keyboard as shown. */
    private static void type(InputPlateNoActivity in, String... keys) {
        // Each key is found by its visible text across every row, and the adapter is read again
        // for each key because a press can change which keys are shown.
        ListView lv = in.findViewById(R.id.lv_plate_number);
        next:
        for (String k : keys) {
            ListAdapter ad = lv.getAdapter();
            for (int i = 0; i < ad.getCount(); i++) {
                ViewGroup row = (ViewGroup) ad.getView(i, null, lv);
                for (int j = 0; j < row.getChildCount(); j++) {
                    TextView key = (TextView) row.getChildAt(j);
                    // Hidden keys are skipped, so a key that shares text with a hidden one is
                    // pressed only where it is visible.
                    if (key.getVisibility() == View.VISIBLE && k.equals(key.getText().toString())) {
                        key.performClick();
                        ShadowLooper.idleMainLooper();
                        continue next;
                    }
                }
            }
            // Reached only when no visible key on any row matched, e.g. typing "临" while that key
            // is hidden.
            fail("no key " + k);
        }
    }
}
