package com.dorreno.pos.pages.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorreno.pos.AppHost;
import com.dorreno.pos.R;
import com.dorreno.pos.pages.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1 start and J2 log in, from the launcher screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        AppHost.up();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void firstRunShowsPrivacyAndAgreeingStoresIt() {
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        assertTrue(login.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("isAgree", false));
    }

    @Test
    public void logsInAndOpensHome() {
        HomeActivity home = AppHost.login();
        assertEquals("staff-1", login.getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", ""));
    }

    @Test
    public void refusesWithoutAgreementOrWithAnEmptyField() {
        ((EditText) login.findViewById(R.id.et_account)).setText(AppHost.ACCOUNT);
        ((EditText) login.findViewById(R.id.et_passWord)).setText(AppHost.PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("请同意用户协议", AppHost.dialogText());
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        ((EditText) login.findViewById(R.id.et_passWord)).setText("");
        login.findViewById(R.id.bt_login).performClick();
        assertEquals("请输入收费员账号和密码", AppHost.dialogText());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        ((CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        ((EditText) login.findViewById(R.id.et_account)).setText(AppHost.ACCOUNT);
        ((EditText) login.findViewById(R.id.et_passWord)).setText("bad");
        login.findViewById(R.id.bt_login).performClick();
        AppHost.waitFor("message", () -> "账号或密码错误".equals(AppHost.dialogText()));
    }
}
