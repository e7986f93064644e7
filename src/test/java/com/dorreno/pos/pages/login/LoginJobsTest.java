/*
 * Covers the login screen under Robolectric. The tests check the privacy dialog and stored
 * agreement, the field checks before login, a server refusal, the permission request at start, and
 * location updates after a pause. setUp brings up the backend through AppHost and builds a fresh
 * LoginActivity, which most tests drive through its checkbox, text fields and button.
 */
package com.dorreno.pos.pages.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** J1 start and J2 log in, from the launcher screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        AppHost.up();
        // Built before agreement is stored, so the first-run privacy dialog is already showing
        // when a test begins.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    @Test
    public void firstRunShowsPrivacyAndAgreeingStoresIt() {
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        // Ticking the box alone writes isAgree to the user preferences, without pressing login.
        assertTrue(login.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("isAgree", false));
    }

    @Test
    public void logsInAndOpensHome() {
        HomeActivity home = AppHost.login();
        // After AppHost.login, the id stored under the user preferences must be the backend's
        // staff id.
        assertEquals("staff-1", login.getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", ""));
    }

    @Test
    public void refusesWithoutAgreementOrWithAnEmptyField() {
        ((EditText) login.findViewById(R.id.et_account)).setText(AppHost.ACCOUNT);
        ((EditText) login.findViewById(R.id.et_passWord)).setText(AppHost.PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        // Agreement is checked before the fields: with both fields filled but the box unticked,
        // the agreement message appears.
        assertEquals("请同意用户协议", AppHost.dialogText());
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        ((EditText) login.findViewById(R.id.et_passWord)).setText("");
        login.findViewById(R.id.bt_login).performClick();
        // Ticked but with an empty password, the empty-field message appears instead.
        assertEquals("请输入收费员账号和密码", AppHost.dialogText());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        ((EditText) login.findViewById(R.id.et_account)).setText(AppHost.ACCOUNT);
        ((EditText) login.findViewById(R.id.et_passWord)).setText("bad");
        login.findViewById(R.id.bt_login).performClick();
        // The message comes from the server's reply, so the test waits for it instead of reading
        // it at once.
        AppHost.waitFor("message", () -> "账号或密码错误".equals(AppHost.dialogText()));
    }

    @Test
    public void startAfterAgreementAsksOnceForEveryPermission() {
        // commit writes the flag before the second LoginActivity is built below.
        login.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("isAgree", true).commit();
        // A denied permission gives the start-up code something to request.
        shadowOf(login.getApplication()).denyPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        int[] asked = {0};
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                // Returning false lets ActivityCompat go on to the activity's own request, which
                // the shadow records for the check below.
                asked[0]++;
                return false;
            }

            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        LoginActivity again;
        try {
            again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        } finally {
            // The delegate is static, so it is cleared in finally to keep it out of later tests.
            ActivityCompat.setPermissionCompatDelegate(null);
        }
        // Exactly one call: every permission is asked for in a single request, and the denied one
        // is among them.
        assertEquals(1, asked[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(again).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_NOTIFICATION_POLICY));
    }

    @Test
    public void locationFollowsTheDeviceAfterAPause() {
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        // Pause and resume make the screen register for location updates again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        LocationManager lm = (LocationManager) login.getSystemService(Context.LOCATION_SERVICE);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLongitude(120.1);
        moved.setLatitude(30.2);
        // A time one second ahead makes this reading newer than any earlier one.
        moved.setTime(System.currentTimeMillis() + 1000);
        shadowOf(lm).simulateLocation(moved);
        // The private location field holds longitude then latitude, each with six decimals, e.g.
        // 120.1 and 30.2 become "120.100000,30.200000".
        AppHost.waitFor("new fix", () -> "120.100000,30.200000".equals(ReflectionHelpers.getField(login, "location")));
    }
}
