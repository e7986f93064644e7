/*
 * Runs the cashier login screen, where location and login wait on the user's agreement to the
 * privacy protocol. Checking the agreement box, or restoring a saved agreement in initView, saves
 * the choice, calls baseApp.baseInit and runs getPermission. Once every listed permission is
 * granted, location updates start and keep the location string current. The login button checks
 * the inputs and calls presenter.login with the version and that location; getUserInfo, onSuccess,
 * onFailed, showLoading and dismissLoading are the View methods LoginContract exposes for the
 * result. On success directLogin stores the user in preferences, sets up the message topic and
 * opens HomeActivity, and location updates stop in onPause and onDestroy and restart in onResume
 * only while the box is checked and all permissions are held.
 */
package com.dorreno.pos.pages.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.MessageClient;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.bean.SpotIcon;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.bean.User;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.LocationHandler;
import com.dorreno.pos.utils.RawLocationHelper;
import com.dorreno.pos.utils.ZHUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginActivity extends AppCompatActivity implements LoginContract.View, View.OnClickListener {
    private BaseApp baseApp;
    protected Context mContext;
    private EditText accountInput;
    private EditText passwordInput;
    LoginPresenter presenter;
    private LoadingDialog loadingDialog;
    /**
     * Shared builder reused by alertText and openAppDetails; alert holds the dialog last built
     * from it so that alertText can dismiss it first.
     */
    private AlertDialog.Builder alertDialog;
    private AlertDialog alert;
    private String appVersion;
    private CheckBox cb_agree_protocol;
    private LinearLayout ll_permission_explain;
    /**
     * Last fix as "longitude,latitude"; stays empty until the first successful update, so a login
     * before any fix sends an empty string.
     */
    private String location = "";
    /**
     * Identifies this screen's permission request; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private final static int MY_PERMISSION_REQUEST_CODE = 27;
    private RawLocationHelper rawLocationHelper;
    /**
     * Mutable because onCreate appends entries for specific API levels; the same list is both
     * checked and requested, so it must be complete before getPermission first runs.
     */
    private final ArrayList<String> permissionArr = new ArrayList<>(Arrays.asList(
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE
    ));

    private LocationHandler locationHandler = new LocationHandler() {

        @Override
        public void onSuccess(Location location) {
            // Longitude comes first, and Locale.CHINESE keeps a dot as the decimal separator, so
            // longitude 120.1234567 and latitude 30.5 give "120.123457,30.500000".
            LoginActivity.this.location = String.format(Locale.CHINESE, "%.6f,%.6f",
                    location.getLongitude(), location.getLatitude());
        }

        @Override
        public void onTimeout() {
            // A timeout only shows a toast; location keeps whatever value it had before.
            Toast.makeText(getContext(), "获取位置超时", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login);
        // The presenter and location helper are created before the isTaskRoot check because
        // onDestroy calls presenter.detachView even when onCreate finishes early.
        presenter = new LoginPresenter();
        presenter.attachView(this);
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(mContext);
        baseApp = (BaseApp) getApplication();
        rawLocationHelper = new RawLocationHelper(LoginActivity.this);
        // An instance that is not the root of its task closes at once, skipping the permission
        // list changes and initView.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // These permissions are added only on the API levels checked here, and before initView can
        // trigger getPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionArr.add(Manifest.permission.QUERY_ALL_PACKAGES);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionArr.add(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        }
        initView();
    }

    /**
     * Runs each time the agreement box becomes checked. On Android 11 and later it first opens the
     * all-files-access settings screen if that access is missing, separately from the runtime
     * request. If any listed permission is missing it shows the explanation panel and requests the
     * whole list, with results arriving in onRequestPermissionsResult; otherwise it hides the
     * panel and starts location updates, passing 30 to the helper.
     */
    private void getPermission() {
        boolean isAllGranted = checkPermissionAllGranted(permissionArr.toArray(new String[0]));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (!Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure opening that settings screen is only printed, so the runtime request
                // below still runs.
                e.printStackTrace();
            }
        }

        // 第一次请求权限时，检查是否已经授权，如果没有授权，则请求授权
        if (!isAllGranted) {
            try {
                // 没有授权，显示权限申请说明
                ll_permission_explain.setVisibility(View.VISIBLE);
                // 请求授权
                ActivityCompat.requestPermissions(LoginActivity.this,
                        permissionArr.toArray(new String[0]),
                        MY_PERMISSION_REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ll_permission_explain.setVisibility(View.GONE);
            rawLocationHelper.startLocationUpdates(locationHandler, 30);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped here and restarted in onResume, so updates run only while the screen is in the
        // foreground.
        rawLocationHelper.stopLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 暂停时停止的定位在返回时重新开始
        if (cb_agree_protocol.isChecked() && checkPermissionAllGranted(permissionArr.toArray(new String[0]))) {
            rawLocationHelper.startLocationUpdates(locationHandler, 30);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        if (rawLocationHelper != null) {
            rawLocationHelper.stopLocationUpdates();
        }
        presenter.detachView();
        super.onDestroy();
    }

    /**
     * Not cancelable, so only the close button dismisses it; closing it does not tick the
     * agreement box.
     */
    private void showPrivacyPolicyDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_policy, null);
        Button btnClose = view.findViewById(R.id.btn_close);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void initView() {
        accountInput = findViewById(R.id.et_account);
        passwordInput = findViewById(R.id.et_passWord);
        cb_agree_protocol = findViewById(R.id.cb_agree_protocol);
        ll_permission_explain = findViewById(R.id.ll_permission_explain);
        ll_permission_explain.setVisibility(View.GONE);
        // Saves every change under "isAgree" in the "user" preferences; only checking runs
        // baseApp.baseInit and getPermission, and it does so on every check, while unchecking only
        // saves false.
        cb_agree_protocol.setOnCheckedChangeListener((compoundButton, b) -> {
            SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isAgree", b);
            editor.apply();

            if (b) {
                baseApp.baseInit();
                getPermission();
            }
        });
        TextView tv_protocol = findViewById(R.id.tv_protocol);
        tv_protocol.setClickable(true);
        tv_protocol.setOnClickListener(view -> showPrivacyPolicyDialog());
        TextView tv_appVersion = findViewById(R.id.tv_app_version);
        // The raw version string is what login sends; the _nssl suffix added when Constant.USE_SSL
        // is false changes only the displayed text.
        appVersion = getResources().getString(R.string.version);
        StringBuilder newAppVersion = new StringBuilder(appVersion);
        if (!Constant.USE_SSL) {
            newAppVersion.append("_nssl");
        }

        tv_appVersion.setText(newAppVersion.toString());
        Button loginButton = findViewById(R.id.bt_login);
        loginButton.setOnClickListener(this);
        // Prefills the account that directLogin saved after the last successful login; it is empty
        // on first run.
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        String account = preferences.getString("account", "");
        accountInput.setText(account);
        ToggleButton togBtn = findViewById(R.id.togglePwd);
        Drawable browseIcon = getResources().getDrawable(R.drawable.browse);
        Drawable hideIcon = getResources().getDrawable(R.drawable.hide);
        togBtn.setOnCheckedChangeListener((compoundButton, b) -> {
            //设置密码框可见
            if (b) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
                compoundButton.setBackground(browseIcon);
            }
            //设置密码框不可见
            else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod
                        .getInstance());
                compoundButton.setBackground(hideIcon);
            }
        });

        boolean isAgree = preferences.getBoolean("isAgree", false);
        // 已同意时，勾选触发的监听即会申请权限
        cb_agree_protocol.setChecked(isAgree);
        if (!isAgree) {
            showPrivacyPolicyDialog();
        }
    }

    @Override
    public void onClick(View view) {
        // Agreement is checked before the fields, so an unchecked box gets the agreement warning
        // even with empty fields; only the raw version and the last location are passed to the
        // presenter here.
        if (view.getId() == R.id.bt_login) {
            if (!cb_agree_protocol.isChecked()) {
                alertText("警告", "请同意用户协议");
                return;
            }
            if (accountInput.getText().toString().isEmpty() || passwordInput.getText().toString().isEmpty()) {
                alertText("警告", "请输入收费员账号和密码");
            } else {
                presenter.login(appVersion, location);
            }
        }
    }

    /**
     * Returns false for permissions the system does not define, so onRequestPermissionsResult does
     * not count them as denied.
     */
    public boolean checkPermissionExist(String permission) {
        PackageManager pm = getPackageManager();
        boolean ret = false;
        try {
            pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            // 系统中不存在该权限
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts as true, so an empty grantResults array counts as full success and starts
        // location updates. A denied entry is ignored if it is WRITE_SETTINGS that can already
        // write, REQUEST_INSTALL_PACKAGES already allowed, or a permission the device does not
        // define; each remaining one is added through ZHUtil.zhPermission. If only CAMERA is
        // denied, the list holds one entry and the dialog text ends in that list's bracketed
        // toString form.
        boolean isAllGranted = true;
        ArrayList<String> ungrantedList = new ArrayList<>();
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // 判断用户是否同意获取权限
            for (int x = 0; x < grantResults.length; x++) {
                // 如果没有获取权限，那么可以提示用户去设置界面--->应用权限开启权限
                if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                    //能否在获取权限？
                    if ((permissions[x].equals(Manifest.permission.WRITE_SETTINGS)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && Settings.System.canWrite(this))
                            || (permissions[x].equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && getPackageManager().canRequestPackageInstalls())) {
                        continue;
                    }

                    if (checkPermissionExist(permissions[x])) {
                        isAllGranted = false;
                        ungrantedList.add(ZHUtil.zhPermission(permissions[x]));
                    }
                }
            }
            // The explanation panel is hidden whatever the outcome.
            ll_permission_explain.setVisibility(View.GONE);
            if (!isAllGranted) {
                //跳转到应用详情，手动授权
                openAppDetails(ungrantedList.toString());
            } else {
                rawLocationHelper.startLocationUpdates(locationHandler, 30);
            }
        }
    }

    /**
     * Builds on the shared builder and stores the result in alert, so a later alertText call
     * dismisses this dialog first.
     */
    private void openAppDetails(String detailMsg) {
        alertDialog.setMessage("需要开启相关权限，请到「应用信息」 -> 「权限」中授予 " + detailMsg);
        alertDialog.setPositiveButton("去手动授权", (dialogInterface, i) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // Settings opens as a new task and stays out of the history and the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        });
        alertDialog.setNegativeButton("取消", null);
        alert = alertDialog.create();
        alert.show();
    }

    @Override
    public User getUserInfo() {
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        return new User(account, password);
    }

    @Override
    public void onInputValid() {
        alertText("登录失败", "请输入用户名和密码");
    }

    @Override
    public void tokenExpired() {

    }

    @Override
    public void onFailed(String msg) {
        alertText("登录失败", msg);
    }

    @Override
    public void onSuccess(User userInfo, PkgInfo pkgInfo, Ticket ticket, SpotIcon spotIcon) {
        // Package info is stored only when an update is flagged; LoginModel in this document
        // always passes a non-null Ticket and SpotIcon, so for its results the null checks below
        // never skip them.
        if (pkgInfo.getUpdateFlag()) {
            baseApp.setPkgInfo(pkgInfo);
        }
        if (ticket != null) {
            baseApp.setTicket(ticket);
        }
        if (spotIcon != null) {
            baseApp.setSpotIcon(spotIcon);
        }

        directLogin(userInfo);
    }

    /**
     * Writes user fields to the "user" preferences and lot fields to the "lot" preferences, then
     * opens HomeActivity only if the synchronous commit of the user fields succeeds; the lot
     * editor uses apply, whose result is not checked.
     */
    public void directLogin(User userInfo) {
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userName", userInfo.getUserName());
        editor.putString("account", userInfo.getAccount());
        editor.putString("password", userInfo.getPassword());
        editor.putString("id", userInfo.getId());
        editor.putString("ownerId", userInfo.getOwnerId());
        editor.putString("jobNo", userInfo.getJobNo());
        editor.putString("cookie", userInfo.getCookie());
        editor.putString("signStatus", userInfo.getSignStatus());
        editor.putString("location", userInfo.getLocation());

        SharedPreferences lotPreferences = getSharedPreferences("lot", Context.MODE_PRIVATE);
        // Read before the overwrite below so an empty lot id in the reply can fall back to the
        // previous one: with "A1" stored and an empty reply id, the subscription uses "A1" even
        // though "lotId" is now saved empty.
        String lastLot = lotPreferences.getString("lotId", "");
        SharedPreferences.Editor lotEditor = lotPreferences.edit();
        lotEditor.putString("lotId", userInfo.getParkingLotId());
        lotEditor.putString("lotName", userInfo.getParkingLotName());
        lotEditor.apply();

        boolean isSave = editor.commit();

        String lotId = userInfo.getParkingLotId() != null && !userInfo.getParkingLotId().isEmpty() ? userInfo.getParkingLotId() : lastLot;

        Log.e("获取用户的时机", userInfo.getJobNo());
        // The topic prefix uses ownerId and the client ID uses jobNo; if getPreFixTop returns the
        // prefix set here, ownerId "7" and lot "12" give the topic "charge/notify/pos/7/12".
        baseApp.setPreFixTop("charge/notify/pos/" + userInfo.getOwnerId() + "/");
        baseApp.setMqttClientID(userInfo.getJobNo());
        if (isSave) {
            String signStatus = userInfo.getSignStatus();

            // Subscribes only for sign statuses "in", "signIn" or "no_need" with a non-empty lot;
            // any other status still opens HomeActivity without the subscription, and a null
            // message client is skipped.
            if (signStatus != null &&
                    (signStatus.equals("in") || signStatus.equals("signIn") || signStatus.equals("no_need")) &&
                    lotId != null && !lotId.isEmpty()) {
                MessageClient messageClient = baseApp.getMessageClient();
                if (messageClient != null) {
                    messageClient.subscribe(baseApp.getPreFixTop() + lotId, 0, true);
                }
            }

            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            // HomeActivity receives the job number under the "cashier" extra.
            intent.putExtra("cashier", userInfo.getJobNo());
            startActivity(intent);
        } else {
            // A failed commit keeps the user on this screen with an alert.
            alertText("登陆失败", "SP写入cookie失败");
        }
    }

    /**
     * Posts to the UI thread because results can reach this view from LoginModel's background
     * work; it dismisses the previous alert so only one shows, then rebuilds from the shared
     * builder.
     */
    private void alertText(final String title, final String message) {
        runOnUiThread(() -> {
            if (alert != null) {
                alert.dismiss();
            }
            alertDialog.setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", null);
            alert = alertDialog.create();
            alert.show();
        });
    }

    @Override
    public void showLoading() {
        // The showing checks here and in dismissLoading keep repeated calls from showing the
        // dialog twice or dismissing it while hidden.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("登陆中");
            loadingDialog.show();
        }
    }

    @Override
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    //是否已经授权
    private boolean checkPermissionAllGranted(String[] permissions) {
        // An empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // 只要有一个权限没有被授予, 则直接返回 false
                return false;
            }
        }
        return true;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
