/*
 * Attendance tests: status display, sign-in and the lot it stores, sign-out with logout, and the
 * schedule calendar. The class also holds static helpers that other test classes import: signIn,
 * publish, notifications and text. setUp starts the host and logs in, keeping the backend and home
 * screen for each test; tearDown stops the host. Most flows go home tile → attendance screen
 * (waiting for its check reply) → the single punch button. Assertions then read screen text,
 * shared preferences, backend punch counts and broker clients.
 */
package com.dorreno.pos.pages.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.attendance.scheduleView.ScheduleViewActivity;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.pages.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Set;
import java.util.TreeSet;

import backend.BackendServer;
import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/** J5 attendance status, J6 sign in, J7 sign out and log out, J8 schedule calendar. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    /**
     * Backend handle, used to read punch counts after the app has sent them.
     */
    private BackendServer backend;
    /**
     * Home screen from login, the starting point for every attendance flow.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        backend = AppHost.up();
        home = AppHost.login();
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView.
     */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens attendance from the home tile and returns only after the loading dialog closes, so the
     * check reply has filled the screen. The dialog is captured before waiting because the latest
     * dialog can change while waiting.
     */
    public static StaffAttendanceActivity attendance(HomeActivity home) {
        home.findViewById(R.id.ll_attendance).performClick();
        StaffAttendanceActivity a = AppHost.next(home, StaffAttendanceActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.waitFor("/check", () -> !loading.isShowing());
        return a;
    }

    /**
     * The same button punches in and punches out, its label showing which. Here it is pressed once
     * from the not-signed-in state, and the helper waits for the success toast.
     */
    public static StaffAttendanceActivity signIn(HomeActivity home) {
        StaffAttendanceActivity a = attendance(home);
        a.findViewById(R.id.bt_logout).performClick();
        AppHost.waitFor("sign in", () -> "签到成功！".equals(ShadowToast.getTextOfLatestToast()));
        return a;
    }

    /**
     * Injects the message straight into the broker under the publisher name "test", without a
     * client connection. At QoS 0 and not retained, only clients already subscribed receive it; a
     * publish before subscription is lost.
     */
    public static void publish(String topic, String text) {
        AppHost.broker().internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8)).build(), "test");
    }

    public static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Feeds the same fix through both GPS and network providers, so it arrives whichever provider
     * the app listens on. Each fix is stamped one second ahead of now, making it later than
     * earlier fixes in the same test.
     */
    static void fix(double lon, double lat) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLongitude(lon);
            l.setLatitude(lat);
            l.setTime(System.currentTimeMillis() + 1000);
            shadowOf(lm).simulateLocation(l);
        }
    }

    @Test
    public void statusShowsSignedStateLocationAndRange() {
        // Before any simulated fix, the screen shows the host's default position and reports it
        // inside the sign-in range.
        StaffAttendanceActivity a = attendance(home);
        assertEquals("张三", text(a, R.id.tv_staff_attendance_current_user));
        assertEquals("上班打卡", text(a, R.id.bt_logout));
        assertEquals("0次", text(a, R.id.tv_staff_attendance_sign_in));
        assertEquals("113.264385, 23.129112", text(a, R.id.tv_attendance_current_location));
        assertEquals("签到范围内", text(a, R.id.tv_attendance_tip));

        // This fix is about 0.136° of longitude east of the default, roughly 14 km at this
        // latitude. Tapping the wrapper requests a new position, and the tip switches once the new
        // longitude shows.
        fix(113.400000, 23.130000);
        a.findViewById(R.id.ll_attendance_wrap).performClick();
        AppHost.waitFor("new fix", () -> text(a, R.id.tv_attendance_current_location).startsWith("113.400000"));
        assertEquals("超出签到范围", text(a, R.id.tv_attendance_tip));
    }

    @Test
    public void signInCountsStoresNearestLotAndSubscribesItsTopic() throws Exception {
        // Set before sign-in so the lot chosen on sign-in is the one nearest this point, lot-2,
        // not the default lot.
        fix(113.280000, 23.120000);
        StaffAttendanceActivity a = signIn(home);
        assertEquals("1次", text(a, R.id.tv_staff_attendance_sign_in));
        assertEquals("终端签退", text(a, R.id.bt_logout));
        assertEquals(1, backend.punchCounts(AppHost.ACCOUNT).getInt("inCounts"));
        assertEquals("lot-2", a.getSharedPreferences("lot", Context.MODE_PRIVATE).getString("lotId", ""));
        assertEquals("人民路停车场", a.getSharedPreferences("lot", Context.MODE_PRIVATE).getString("lotName", ""));

        // A notification on lot-2's topic shows the sign-in subscribed to the stored lot.
        publish("charge/notify/pos/owner-1/lot-2", "B001 车辆进场 [B001]");
        AppHost.waitFor("push on lot-2", () -> shadowOf(notifications()).size() == 1);
    }

    @Test
    public void storedSignInThatTheServerDeniesOffersSignIn() {
        // A stale local claim of being signed in. The screen follows the server's check, so the
        // button still signs in and the helper sees its success toast.
        home.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("signStatus", "signIn").commit();
        StaffAttendanceActivity a = signIn(home);
        assertEquals("终端签退", text(a, R.id.bt_logout));
    }

    @Test
    public void signOutLogsOutAndCheckShowsBothCounts() {
        StaffAttendanceActivity a = signIn(home);
        BaseApp app = (BaseApp) a.getApplication();
        // The app's broker client id is built from the device serial and the job number, so the
        // test can look for it among connected clients.
        String clientId = "mcqttpos" + app.getSN() + "_P1001";
        Server broker = AppHost.broker();
        assertTrue(broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(clientId)));

        a.findViewById(R.id.bt_logout).performClick();
        assertEquals("即将退出登陆", AppHost.dialogText());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the confirm click, such as clearing the session
        // and starting login, before the asserts.
        ShadowLooper.idleMainLooper();
        assertFalse(a.getSharedPreferences("user", Context.MODE_PRIVATE).contains("cookie"));
        Intent login = AppHost.nextIntent(a, LoginActivity.class);
        // Login must clear the task, so back cannot return to a logged-out screen.
        assertNotEquals(0, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppHost.waitFor("punch out", () -> backend.punchCounts(AppHost.ACCOUNT).optInt("outCounts") == 1);
        AppHost.waitFor("mqtt closed", () -> broker.listConnectedClients().stream().noneMatch(c -> c.getClientID().equals(clientId)));

        // A fresh login shows one punch in and one out from the backend, and the button offers
        // signing in again.
        StaffAttendanceActivity again = attendance(AppHost.login());
        assertEquals("1次", text(again, R.id.tv_staff_attendance_sign_in));
        assertEquals("1次", text(again, R.id.tv_staff_attendance_sign_out));
        assertEquals("上班打卡", text(again, R.id.bt_logout));
    }

    @Test
    public void scheduleMarksShiftDaysAndShowsTheTappedDay() {
        StaffAttendanceActivity a = attendance(home);
        a.findViewById(R.id.ll_menu_bt).performClick();
        ScheduleViewActivity s = AppHost.next(a, ScheduleViewActivity.class);
        View month = ((android.view.ViewGroup) s.findViewById(R.id.schedule_calendar)).getChildAt(0);
        // The calendar starts weeks on Sunday, so col0 is 0 for Sunday up to 6 for Saturday. Rows
        // are the cell count rounded up to full weeks. For a month starting on Wednesday with 31
        // days: col0 = 3, rows = (3 + 31 + 6) / 7 = 5.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        int col0 = first.getDayOfWeek().getValue() % 7;
        int w = month.getWidth() / 7;
        int h = month.getHeight() / ((col0 + first.lengthOfMonth() + 6) / 7);
        Set<Integer> expected = new TreeSet<>();
        for (int d = 1; d <= first.lengthOfMonth(); d++) {
            // Expected shift days are every day of the month except Sundays.
            if (first.withDayOfMonth(d).getDayOfWeek() != DayOfWeek.SUNDAY) expected.add(d);
        }
        Set<Integer> marked = new TreeSet<>();
        AppHost.waitFor("shift days marked", () -> {
            marked.clear();
            // The month is drawn onto a canvas that catches filled circles in the marker colour
            // and turns each centre back into a day. For example, with col0 = 3, a circle in row
            // 0, column 4 gives 0 * 7 + 4 - 3 + 1 = day 2. The draw is repeated inside the wait
            // because schedule data arrives later.
            month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawCircle(float cx, float cy, float r, Paint p) {
                    if (p.getColor() == Color.rgb(6, 43, 70)) marked.add((int) (cy / h) * 7 + (int) (cx / w) - col0 + 1);
                }
            });
            return !marked.isEmpty();
        });
        assertEquals(expected, marked);

        int monday = first.with(java.time.temporal.TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY)).getDayOfMonth();
        // The tap goes to the centre of the first Monday's cell; its grid index is col0 + day - 1,
        // split into column (mod 7) and row (div 7).
        tap(month, (col0 + monday - 1) % 7 * w + w / 2, (col0 + monday - 1) / 7 * h + h / 2);
        assertEquals(first.withDayOfMonth(monday).toString(), text(s, R.id.tv_select_day));
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_has_schedule).getVisibility());
        assertEquals("中山路停车场", text(s, R.id.tv_shift_lot));
        assertEquals("08:00 - 12:00、14:00 - 18:00", text(s, R.id.tv_shift_time));

        // The Sunday just before the first Monday, or the 7th when the 1st is itself a Monday;
        // either way it is a day with no shift.
        int sunday = monday == 1 ? 7 : monday - 1;
        tap(month, (col0 + sunday - 1) % 7 * w + w / 2, (col0 + sunday - 1) / 7 * h + h / 2);
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_no_schedule).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.ll_has_schedule).getVisibility());
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, straight to the month view, which is
     * enough for it to treat them as a tap.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
