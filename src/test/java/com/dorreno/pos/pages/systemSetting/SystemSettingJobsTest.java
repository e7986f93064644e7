package com.dorreno.pos.pages.systemSetting;

import static com.dorreno.pos.pages.home.HomeJobsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import backend.BackendServer;

/** J10 system settings, and J4's update check from this screen. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingJobsTest {

    private BackendServer server;
    private SystemSettingListActivity screen;
    private SharedPreferences setting;
    private String[] province, exProvince;

    @Before
    public void setUp() throws Exception {
        server = AppHost.up();
        // Saved here because choosing a province replaces these static arrays, which would
        // otherwise leak into later tests.
        province = Constant.PROVINCE;
        exProvince = Constant.EX_PROVINCE;
        HomeActivity home = AppHost.login();
        home.findViewById(R.id.ll_system_settings).performClick();
        screen = AppHost.next(home, SystemSettingListActivity.class);
        // This is the same preferences file the screen writes, so the test reads the stored keys
        // straight from it.
        setting = screen.getSharedPreferences("system_setting", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AppHost.down();
        Constant.PROVINCE = province;
        Constant.EX_PROVINCE = exProvince;
    }

    /**
     * Sets the spinner, then waits until it reports that position, so later checks see the
     * selection already applied.
     */
    private void select(int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        AppHost.waitFor("selection", () -> ((Spinner) screen.findViewById(id)).getSelectedItemPosition() == position);
    }

    @Test
    public void changesWriteTheKeysTheAppReads() {
        screen.findViewById(R.id.sw_setting_push).performClick();
        screen.findViewById(R.id.sw_setting_tts).performClick();
        select(R.id.sp_setting_image_rotate, 2);
        // The province spinner follows EX_PROVINCE's order, so the position of 粤 is looked up
        // rather than fixed.
        int yue = Arrays.asList(Constant.EX_PROVINCE).indexOf("粤");
        select(R.id.sp_setting_province, yue);
        select(R.id.sp_setting_page_mode, 1);
        EditText address = screen.findViewById(R.id.edt_setting_bluetooth);
        // An address with non-hex characters must be rejected: the save must write no key at all.
        address.setText("00:11:22:zz");
        screen.findViewById(R.id.bt_setting_bluetooth_save).performClick();
        assertFalse(setting.contains("blueToothAddress"));
        // A valid lower-case address is stored upper-cased, as the last assertion shows.
        address.setText("00:11:22:aa:bb:cc");
        screen.findViewById(R.id.bt_setting_bluetooth_save).performClick();
        // Waits for the spinner-driven writes to land; page-mode position 1 is stored as true.
        AppHost.waitFor("stored", () -> setting.getBoolean("pageMode", false) && "粤".equals(setting.getString("province", "")));
        assertFalse(setting.getBoolean("ifPush", true));
        assertTrue(setting.getBoolean("ifTTS", false));
        // Rotation position 2 becomes 180 degrees, both in the preferences and in the application
        // object.
        assertEquals(180, setting.getInt("imageRotate", 0));
        assertEquals(180, ((BaseApp) screen.getApplication()).getImageRotate());
        assertEquals("粤", Constant.PROVINCE[0]);
        assertEquals("00:11:22:AA:BB:CC", setting.getString("blueToothAddress", ""));
    }

    @Test
    public void checkForUpdateAsksTheServer() throws InterruptedException {
        screen.findViewById(R.id.ll_setting_check_update).performClick();
        // No update is offered by default, so the first check ends in the "already latest" dialog.
        AppHost.waitFor("latest", () -> "已是最新版本".equals(AppHost.dialogText()));
        ShadowDialog.getLatestDialog().dismiss();
        server.setUpdateAvailable(true);
        screen.findViewById(R.id.ll_setting_check_update).performClick();
        AppHost.waitFor("update", () -> AppHost.dialogText() != null && AppHost.dialogText().startsWith("版本号：v9.9.9"));
        // The backend's handler synchronizes on the server, so holding its monitor means no reply
        // can arrive until both buttons are pressed. The cancel button therefore always hits an
        // unfinished download.
        synchronized (server) { // the download waits for the server's answer
            press(DialogInterface.BUTTON_POSITIVE);
            press(DialogInterface.BUTTON_POSITIVE); // 取消 on the download dialog
        }
        // Joins the cancelled download thread through reflection, so it has finished before the
        // next check starts.
        Object manager = ReflectionHelpers.getField(screen, "updateManager");
        ((Thread) ReflectionHelpers.getField(manager, "downLoadThread")).join();
        screen.findViewById(R.id.ll_setting_check_update).performClick();
        AppHost.waitFor("update again", () -> AppHost.dialogText() != null && AppHost.dialogText().startsWith("版本号：v9.9.9"));
        press(DialogInterface.BUTTON_POSITIVE);
        // A finished download is seen as an activity started with the APK MIME type, the type the
        // backend serves for /download/app.apk.
        AppHost.waitFor("installer", () -> {
            Intent started = shadowOf(screen).getNextStartedActivity();
            return started != null && "application/vnd.android.package-archive".equals(started.getType());
        });
    }

    @Test
    public void plateRecognitionActivationIsRefused() {
        // An empty code is caught locally with a toast, before any request is made.
        screen.findViewById(R.id.bt_setting_activate).performClick();
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edt_setting_active_code)).setText("LIC-123456");
        screen.findViewById(R.id.bt_setting_activate).performClick();
        // The backend answers /ocrInfo with 激活失败 every time, so no licence key may be stored.
        AppHost.waitFor("refusal", () -> "激活失败".equals(AppHost.dialogText()));
        assertFalse(setting.contains("xhlicenseKey"));
    }
}
