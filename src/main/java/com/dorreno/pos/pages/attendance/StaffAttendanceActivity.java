/*
 * Drives the staff sign-in and sign-out screen. On create it reads the user name, the stored lot
 * position and the sign status from the "user" preferences, starts location updates and asks the
 * presenter for the current sign info. Location fixes and timeouts both go through renderLocation,
 * which keeps the coordinates and street that later punches send. The button either sends a
 * sign-in or, after confirmation, a sign-out followed by clearing the cookie, disconnecting
 * messaging and opening login. Presenter replies come back through showSignRes, onFailed and
 * tokenExpired.
 */
package com.dorreno.pos.pages.attendance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.MessageClient;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.SignInfo;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.attendance.scheduleView.ScheduleViewActivity;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.utils.LocationHandler;
import com.dorreno.pos.utils.RawLocationHelper;

import java.util.Locale;

/**
 * Screen for signing in and out. The button's action follows signStatus, which is read from the
 * "user" preferences and rewritten after a successful sign-in; a not-signed reply sets it to "out".
 */
public class StaffAttendanceActivity extends AppCompatActivity implements StaffAttendanceContract.View, View.OnClickListener{

    private TextView tv_sign_in;
    private TextView tv_sign_out;
    private TextView tv_attendance_current_lot;
    private TextView tv_attendance_tip;
    private Button bt_logout;
    private TextView tv_attendance_current_location;
    /**
     * Stored lot position as "longitude,latitude" text; renderLocation compares distances only
     * when it splits into exactly two parts.
     */
    private String location;
    /**
     * Street sent with each punch: the placeholder until the first callback, then empty after a
     * fix, or the placeholder again after a timeout.
     */
    private String street ="未获取到有效定位";
    /**
     * Last coordinates handed to renderLocation and sent with each punch; both stay 0.0 until a
     * fix or timeout arrives.
     */
    private double currentLon;
    private double currentLat;
    private LoadingDialog loadingDialog;
    /**
     * One builder is shared by both alertText overloads and tokenExpired; each use sets its own
     * title, message and buttons before showing.
     */
    private AlertDialog.Builder alertDialog;
    private RawLocationHelper rawLocationHelper;

    private String sn;
    private String apkVersion;
    /**
     * Decides the button's action in onClick: "in" or "signIn" means a confirmed sign-out, and any
     * other value, including empty or "out", means a sign-in.
     */
    String signStatus;
    /**
     * Set only when the sign-out dialog is confirmed; onDestroy calls releaseLPRNative only when
     * it is true.
     */
    private boolean isLogOut = false;

    private BaseApp baseApp;

    /**
     * Shared by every startLocationUpdates call. A fix renders with an empty lot name; a timeout
     * toasts and renders 0.0, 0.0 with the placeholder text.
     */
    private final LocationHandler locationHandler = new LocationHandler() {
        @Override
        public void onSuccess(Location location) {
            renderLocation(location.getLongitude(), location.getLatitude(), "");
        }

        @Override
        public void onTimeout() {
            Toast.makeText(getContext(), "定位超时，请检查网络连接", Toast.LENGTH_SHORT).show();
            renderLocation(0.0, 0.0, "未获取到有效定位");
        }
    };


    StaffAttendancePresenter presenter;





    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_staff_attendance);
        Toolbar baseToolbar = findViewById(R.id.staff_attendance_toolbar);
        setSupportActionBar(baseToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView tvTitle = findViewById(R.id.tv_staff_attendance_title);
        tvTitle.setText("员工考勤");

        // 获取baseApp实例
        this.baseApp = (BaseApp)this.getApplication();
        // 获取sn
        sn = baseApp.getSN();
        apkVersion = getString(R.string.version);

        isLogOut = false;
        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        String uName = sharedPreferences.getString("userName", "");
        location = sharedPreferences.getString("location", "");
        // An empty default leaves the layout's own button, because initView restyles only for null
        // or "unknown".
        signStatus = sharedPreferences.getString("signStatus", "");

        presenter = new StaffAttendancePresenter();
        presenter.attachView(this);


        // 警告弹窗
        alertDialog = new AlertDialog.Builder(StaffAttendanceActivity.this);
        // 加载弹窗
        loadingDialog = new LoadingDialog(StaffAttendanceActivity.this);
        // Updates start here and again in onResume, which follows onCreate, so with location
        // enabled they are requested twice on launch.
        rawLocationHelper = new RawLocationHelper(this);
        rawLocationHelper.startLocationUpdates(locationHandler);

        // 初始化各组件
        initView(uName);
        // Called after initView so that the counters and the button already exist when showSignRes
        // writes to them.
        presenter.getSignInfo();
    }
    @Override
    protected void onResume() {

        super.onResume();
        // With neither GPS nor network provider on, this prompts to open location settings and
        // skips restarting updates; otherwise updates restart on every resume.
        if (!isLocationEnabled()){
            alertText("警告","定位功能未开启，请开启定位功能",(dialog, which) -> {
                dismissLoading();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);

            });
            return;
        }

        rawLocationHelper.startLocationUpdates(locationHandler);
    }
    /**
     * Closes the screen on the Up arrow; returns true for every item, so no selection is passed
     * on.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return true;
    }
    /**
     * Each provider check has its own try block, so an exception from one counts only that
     * provider as off.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderEnabled = false;
        try {
            gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean networkProviderEnabled = false;
        try {
            networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gpsProviderEnabled || networkProviderEnabled;
    }

    /**
     * Binds the views and click listeners; the sign-in label and style are applied only for a null
     * or "unknown" status.
     */
    public void initView(String uName) {
        TextView tv_currentUser = findViewById(R.id.tv_staff_attendance_current_user);
        this.tv_sign_in = findViewById(R.id.tv_staff_attendance_sign_in);
        this.tv_sign_out = findViewById(R.id.tv_staff_attendance_sign_out);
        LinearLayout ll_attendance_wrap = findViewById(R.id.ll_attendance_wrap);
        this.tv_attendance_current_lot = findViewById(R.id.tv_attendance_current_lot);
        this.tv_attendance_current_location = findViewById(R.id.tv_attendance_current_location);
        this.tv_attendance_tip = findViewById(R.id.tv_attendance_tip);
        bt_logout = findViewById(R.id.bt_logout);


        tv_currentUser.setText(uName);
        if (signStatus == null || signStatus.equals("unknown")){
            Drawable drawable = getResources().getDrawable(R.drawable.shape_button);
            bt_logout.setText("上班打卡");
            bt_logout.setBackground(drawable);
        }

        bt_logout.setOnClickListener(this);

        ll_attendance_wrap.setClickable(true);
        ll_attendance_wrap.setOnClickListener(this);

        LinearLayout ll_menu_bt = findViewById(R.id.ll_menu_bt);
        ll_menu_bt.setClickable(true);
        ll_menu_bt.setOnClickListener(this);
    }
    /**
     * Keeps the values for the next punch and updates the labels. With location "120.1,30.2" the
     * split gives two parts: a calcDistance result above 5.0 shows the red tip, anything else the
     * green one. An empty location splits into one part and leaves the tip untouched.
     */
    void renderLocation(double longitude, double latitude, String lotName){
        currentLon = longitude;
        currentLat = latitude;
        street = lotName;

        String[] lot = location.split(",");
        if (lot.length == 2){
            double lotLon = Double.parseDouble(lot[0]);
            double lotLat = Double.parseDouble(lot[1]);
            double distance = Utils.getInstance().calcDistance(lotLon, lotLat, longitude, latitude);
            Log.i("calcDistance",String.valueOf(distance));
            if (distance > 5.0){
                tv_attendance_tip.setText("超出签到范围");
                tv_attendance_tip.setTextColor(Color.parseColor("#cf1322"));
            }else {
                tv_attendance_tip.setText("签到范围内");
                tv_attendance_tip.setTextColor(Color.parseColor("#73d13d"));
            }
        }

        tv_attendance_current_lot.setText(lotName);
        // Longitude first, six decimals.
        tv_attendance_current_location.setText(String.format(Locale.CHINESE, "%.6f, %.6f", longitude, latitude));
    }
    @Override
    public void showLoading() {
        // Guarded so that repeated calls never stack a second dialog.
        if (loadingDialog!=null && !loadingDialog.isShowing()){
            loadingDialog.setTitleText("请求中，请稍后");
            loadingDialog.show();
        }
    }

    @Override
    public void dismissLoading() {
        if (loadingDialog!=null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }
    private void alertText(final String title, final String text){
        // Posted with runOnUiThread so that onFailed may be called from a background thread.
        runOnUiThread(()->{
            alertDialog.setCancelable(false).setTitle(title).setMessage(text).setPositiveButton("确定", null).show();
        });
    }
    /**
     * Variant with a button that runs the listener, plus a cancel button that only closes the
     * dialog.
     */
    private void alertText(final String title , final String text, DialogInterface.OnClickListener listener){
        runOnUiThread(()->{
            alertDialog.setCancelable(false).setTitle(title).setMessage(text)
                    .setPositiveButton("前往开启",listener).setNegativeButton("取消",null)
                    .show();
        });
    }

    @Override
    public Context getContext() {
        return StaffAttendanceActivity.this;
    }



    @Override
    public void onFailed(String title, String errMsg) {
        alertText(title, errMsg);
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void showSignRes(String msg, SignInfo data) {

        // A "success" message becomes a sign-in or sign-out toast chosen by signType; any other
        // message is shown as it is.
        String signType = data.getSignType();
        String res;
        if (msg.equals("success")){
            if (signType.equals("in")){
                res = "签到成功！";
            }else {
                res = "签退成功！工作辛苦了！";
            }

        }else {
            res = msg;
        }
        // The counters are refreshed on every reply, whatever the message.
        int inCounts = data.getInCounts();
        int outCounts = data.getOutCounts();
        tv_sign_in.setText(String.format(Locale.CHINESE, "%d次", inCounts));
        tv_sign_out.setText(String.format(Locale.CHINESE, "%d次", outCounts));
        // An empty message shows no toast.
        if (res != null && !res.equals("")){
            Toast.makeText(StaffAttendanceActivity.this, res, Toast.LENGTH_LONG).show();
        }
        // Only an "in" reply records the signed-in status, turns the button into sign-out and
        // handles the nearest lot.
        if (signType.equals("in")){
            // 保存签到状态
            SharedPreferences.Editor editor = getSharedPreferences("user", Context.MODE_PRIVATE).edit();
            editor.putString("signStatus", "signIn");
            editor.apply();
            signStatus = "signIn";

            Drawable drawable = getResources().getDrawable(R.drawable.warning_button);
            bt_logout.setText("终端签退");
            bt_logout.setBackground(drawable);

            // The lot is saved to the "lot" preferences and subscribed to only when the reply
            // carries a lot id; the name is saved only if present too.
            if (data.getNearestParkingLotId() != null){
                SharedPreferences.Editor lotEditor = getSharedPreferences("lot", Context.MODE_PRIVATE).edit();
                lotEditor.putString("lotId",data.getNearestParkingLotId());
                if (data.getNearestParkingLotName() != null){
                    lotEditor.putString("lotName",data.getNearestParkingLotName());
                }
                lotEditor.apply();
                // The topic is the app's prefix followed by the lot id, and it is subscribed to
                // only when a message client exists.
                String topic = baseApp.getPreFixTop() + data.getNearestParkingLotId();
                MessageClient messageClient = baseApp.getMessageClient();
                if (messageClient != null){
                    messageClient.subscribe(topic, 0, true);
                }

            }


        }else {
            // For non-"in" results, the button and its action revert to sign-in only when the
            // data says not signed.
            if (!data.isSigned()){
                // Any value other than "in" or "signIn" makes the next tap send a sign-in.
                signStatus = "out";
                Drawable drawable = getResources().getDrawable(R.drawable.shape_button);
                bt_logout.setText("上班打卡");
                bt_logout.setBackground(drawable);
            }


        }

    }

    @Override
    protected void onDestroy() {

        // Only a confirmed sign-out releases the native resources, not a plain back navigation.
        if (isLogOut){
            baseApp.releaseLPRNative();
        }
        if (rawLocationHelper != null){
            // Stops the updates started in onCreate, onResume and by taps on the location area.
            rawLocationHelper.stopLocationUpdates();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }





    @Override
    public void tokenExpired() {
        // The login intent clears the task, so this screen and everything beneath it are removed
        // once the user confirms.
        alertDialog.setCancelable(false).setTitle("警告").setMessage("登录已过期，请重新登录").setPositiveButton("确定", (dialog, which) ->{
            Intent intent = new Intent(StaffAttendanceActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }).show();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_logout) {
            // Both the stored "in" and the "signIn" written by showSignRes count as signed in.
            if (signStatus != null && (signStatus.equals("in") || signStatus.equals("signIn"))) {
                // 未签退
                AlertDialog.Builder alert = new AlertDialog.Builder(StaffAttendanceActivity.this);
                alert.setCancelable(false).setTitle("请确认");
                alert.setMessage("即将退出登陆");
                alert.setPositiveButton("确定", (dialog, which) -> {
                    // The sign-out request is issued first, and only then are the cookie removed,
                    // messaging disconnected and login opened.
                    presenter.staffSignInOff("out", currentLon, currentLat, street, sn, apkVersion);
                    // 清除缓存
                    SharedPreferences.Editor editor = getSharedPreferences("user", Context.MODE_PRIVATE).edit();
                    editor.remove("cookie");
                    editor.apply();
                    // 登录页面
                    Intent intent = new Intent(StaffAttendanceActivity.this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // 断开消息连接
                    MessageClient messageClient = baseApp.getMessageClient();
                    if (messageClient != null) {
                        messageClient.disConnect();
                    }
                    // Set before startActivity so that the later destruction of this screen
                    // releases the native resources.
                    isLogOut = true;

                    startActivity(intent);
                });
                alert.setNegativeButton("取消", (dialog, which) -> {

                });
                alert.show();
            } else {
                // Sends a sign-in with whatever coordinates and street renderLocation last stored,
                // which may still be 0.0 and the placeholder.
                presenter.staffSignInOff("in", currentLon, currentLat, street, sn, apkVersion);
            }
        } else if (id == R.id.ll_attendance_wrap) {
            // A tap on the location area restarts updates, using the overload that takes 60.
            rawLocationHelper.startLocationUpdates(locationHandler, 60);

        } else if (id == R.id.ll_menu_bt){
            Intent intent = new Intent(this, ScheduleViewActivity.class);
            startActivity(intent);
        }
    }
}
