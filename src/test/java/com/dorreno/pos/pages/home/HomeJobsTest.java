/*
 * Home screen tests: duty functions refused until sign-in, the update offer at login with
 * download, cancel and failure, and the buttonless connecting notice. They also cover user centre
 * figures and a user centre closed before its replies, session expiry, and the failure report.
 * setUp only starts the host, so each test logs in itself; tearDown stops it. press and text drive
 * dialogs and read labels, and some checks read the backend's records. A few tests replay pause
 * and resume on the home screen, or wait for the broker connection, before a duty function may
 * open.
 */
package com.dorreno.pos.pages.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.UpdateManager;
import com.dorreno.pos.pages.attendance.AttendanceJobsTest;
import com.dorreno.pos.pages.attendance.StaffAttendanceActivity;
import com.dorreno.pos.pages.failureReport.FailureReportActivity;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.parkingLots.ParkingLotsActivity;
import com.dorreno.pos.pages.parkingPay.ParkingPayJobsTest;
import com.dorreno.pos.pages.systemSetting.SystemSettingListActivity;
import com.dorreno.pos.pages.userCenter.UserCenterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import backend.BackendServer;

/** J3 home menu, J4 update from login, J9 user centre, J12 session expiry, J25 failure report. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Backend handle, used to turn on updates, expire sessions, stop serving and read failure
     * reports.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.up();
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    /**
     * Handles both androidx and framework AlertDialogs, since the app shows both kinds. The
     * trailing wait has a condition that holds at once, so it adds no check of its own.
     */
    public static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        AppHost.waitFor("click", () -> true);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void menuRefusesDutyFunctionsUntilSignedIn() {
        HomeActivity home = AppHost.login();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // Each duty tile, including the one with id empty, must show the sign-in warning and start
        // nothing.
        for (int id : new int[]{R.id.ll_spot_manage, R.id.ll_arrears_orders, R.id.ll_tickets_reprint, R.id.empty}) {
            home.findViewById(id).performClick();
            AppHost.waitFor("refusal", () -> "当前尚未签到，请先签到再进行操作".equals(AppHost.dialogText()));
            assertNull(shadowOf(home).getNextStartedActivity());
        }
        // The warning's positive button leads to attendance, which is then used to sign in.
        press(DialogInterface.BUTTON_POSITIVE);
        StaffAttendanceActivity attendance = AppHost.next(home, StaffAttendanceActivity.class);
        // These four tiles open without sign-in; the arrays pair each tile with the screen it must
        // start, by index.
        int[] open = {R.id.ll_system_settings, R.id.ll_user_center, R.id.ll_attendance, R.id.ll_failure_report};
        Class<?>[] screens = {SystemSettingListActivity.class, UserCenterActivity.class, StaffAttendanceActivity.class, FailureReportActivity.class};
        for (int i = 0; i < open.length; i++) {
            home.findViewById(open[i]).performClick();
            AppHost.nextIntent(home, screens[i]);
        }
        attendance.findViewById(R.id.bt_logout).performClick();
        AppHost.waitFor("signed in", () -> "signIn".equals(home.getSharedPreferences("user", Context.MODE_PRIVATE).getString("signStatus", "")));
        // Pausing and resuming home makes it re-read the sign-in state. It must then be connected
        // before spot management opens.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppHost.connected(home);
        home.findViewById(R.id.ll_spot_manage).performClick();
        AppHost.nextIntent(home, ParkingLotsActivity.class);
    }

    @Test
    public void loginOffersUpdateThenDownloadsAndInstalls() {
        server.setUpdateAvailable(true);
        HomeActivity home = AppHost.login();
        // The assertion message carries the whole dialog text, so a failure shows what was
        // offered.
        assertTrue(AppHost.dialogText(), AppHost.dialogText().startsWith("版本号：v9.9.9"));
        File apk = new File((String) ReflectionHelpers.getStaticField(UpdateManager.class, "saveFileName"));
        // Deleting any earlier file means the length check measures this download only.
        apk.delete();
        press(DialogInterface.BUTTON_POSITIVE);
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.progress);
        Intent[] install = new Intent[1];
        AppHost.waitFor("installer", () -> (install[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file must match the 48 KiB the backend serves, and the bar must be full or one
        // short.
        assertEquals(48 * 1024, apk.length());
        assertTrue(bar.getProgress() >= 99);
    }

    @Test
    public void cancelledOrFailedDownloadLetsHomeGoOn() {
        server.setUpdateAvailable(true);
        BaseApp app = (BaseApp) AppHost.login().getApplication();
        // Holding the server's monitor keeps the download from getting its reply until cancel has
        // been pressed on the download dialog.
        synchronized (server) { // the download waits for the server's answer
            press(DialogInterface.BUTTON_POSITIVE);
            press(DialogInterface.BUTTON_POSITIVE); // 取消 on the download dialog
        }
        // After cancel no package info is kept, so login goes on as if no update existed.
        assertNull(app.getPkgInfo());
        AppHost.login();
        // With the server stopped, accepting the offer fails the download; it must leave no
        // package info and no open dialog.
        server.stop();
        press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor("failed download", () -> app.getPkgInfo() == null && AppHost.dialogText() == null);
    }

    @Test
    public void connectingNoticeAfterTheSignInWarningHasNoButtons() {
        HomeActivity home = AppHost.login();
        // Spot management first shows the sign-in warning. Its positive button opens attendance,
        // where signIn then punches in.
        home.findViewById(R.id.ll_spot_manage).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        AttendanceJobsTest.signIn(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppHost.waitFor("connecting notice", () -> AppHost.dialogWith(AppHost.CONNECTING) != null);
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) AppHost.dialogWith(AppHost.CONNECTING);
        // The connecting notice hides both buttons, so it cannot be dismissed by hand.
        assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        AppHost.connected(home);
    }

    @Test
    public void userCentreShowsFiguresAndLotRates() {
        HomeActivity home = AppHost.login();
        home.findViewById(R.id.ll_user_center).performClick();
        UserCenterActivity uc = AppHost.next(home, UserCenterActivity.class);
        RecyclerView rates = uc.findViewById(R.id.rv_lot_entry_rate);
        AppHost.waitFor("figures", () -> "张三".equals(text(uc, R.id.tv_user_center_name)) && rates.getAdapter() != null);
        assertEquals("P1001", text(uc, R.id.tv_user_center_jobNo));
        assertEquals("未签到", text(uc, R.id.tv_user_center_signed));
        assertEquals("12", text(uc, R.id.tv_user_center_entryOrder));
        assertEquals("9", text(uc, R.id.tv_user_center_printOrder));
        assertEquals("2", text(uc, R.id.tv_user_center_recoveryCounts));
        assertEquals("5", text(uc, R.id.tv_user_center_recoveryOrder));
        assertEquals("1", text(uc, R.id.tv_user_center_memberCard));
        assertEquals("￥123.50", text(uc, R.id.tv_user_center_orderAmount));
        assertEquals("￥42.00", text(uc, R.id.tv_user_center_recoveryAmount));
        assertEquals("￥300.00", text(uc, R.id.tv_user_center_memberAmount));
        // The list is measured and laid out by hand at 720×1280 so its rows exist as child views;
        // before that, getChildAt would find none.
        rates.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rates.layout(0, 0, 720, 1280);
        assertEquals(2, rates.getAdapter().getItemCount());
        View row = rates.getChildAt(1);
        assertEquals("人民路停车场", ((TextView) row.findViewById(R.id.tv_lot_entry_rate_name)).getText().toString());
        String info = ((TextView) row.findViewById(R.id.tv_lot_entry_rate_info)).getText().toString();
        // Three rate forms are accepted, depending on the day's orders: 1 of 2 as 50.0%, 0 of 1 as
        // 0.0%, and none as -- with 0/0.
        assertTrue(info, info.matches("录入率：(50\\.0%（1/2）|0\\.0%（0/1）|--（0/0）)\n统计日期：\\d{4}-\\d\\d-\\d\\d\n更新时间：.+"));
    }

    @Test
    public void userCentreLeftBeforeItsRepliesStaysUp() {
        HomeActivity home = AppHost.login();
        home.findViewById(R.id.ll_user_center).performClick();
        // The screen is created and destroyed before its requests answer. The idle then lets late
        // replies arrive, and the test fails if any of them throws.
        org.robolectric.Robolectric.buildActivity(UserCenterActivity.class, AppHost.nextIntent(home, UserCenterActivity.class))
                .create().start().resume().pause().stop().destroy();
        ParkingPayJobsTest.idle(2000);
    }

    @Test
    public void expiredSessionReturnsToLogin() {
        HomeActivity home = AppHost.login();
        // Expiring sessions on the server makes the next request from attendance come back with
        // the expiry notice.
        server.expireSessions();
        home.findViewById(R.id.ll_attendance).performClick();
        StaffAttendanceActivity attendance = AppHost.next(home, StaffAttendanceActivity.class);
        AppHost.waitFor("expiry", () -> "登录已过期，请重新登录".equals(AppHost.dialogText()));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent login = AppHost.nextIntent(attendance, LoginActivity.class);
        // Login after expiry clears the task, as on logout.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void failureReportRefusesEmptyThenLands() throws Exception {
        HomeActivity home = AppHost.login();
        home.findViewById(R.id.ll_failure_report).performClick();
        FailureReportActivity report = AppHost.next(home, FailureReportActivity.class);
        ((EditText) report.findViewById(R.id.edt_failure_report_spotId)).setText("A003");
        ((EditText) report.findViewById(R.id.edt_failure_report_description)).setText("  ");
        // Reset so the null check sees only dialogs opened by the blank submit.
        ShadowDialog.reset();
        report.findViewById(R.id.bt_failure_report_submit).performClick();
        // A description of only spaces counts as empty: the app shows a toast, sends nothing and
        // opens no dialog.
        assertEquals("请填写故障描述", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        ((EditText) report.findViewById(R.id.edt_failure_report_description)).setText("地磁无信号");
        report.findViewById(R.id.bt_failure_report_submit).performClick();
        // A valid submit closes the screen. The backend then holds exactly one report with the
        // entered spot and description.
        AppHost.waitFor("finish", report::isFinishing);
        List<JSONObject> reports = server.failureReports();
        assertEquals(1, reports.size());
        assertEquals("A003", reports.get(0).getString("spotId"));
        assertEquals("地磁无信号", reports.get(0).getString("description"));
        assertEquals("上报成功", ShadowToast.getTextOfLatestToast());
    }
}
