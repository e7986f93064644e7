/*
 * Home screen of the point-of-sale app, holding the function tiles and the sign-in gate in front
 * of them. Each onResume either runs a pending package update or refreshes the sign status and
 * then calls checkSystemInit. That call warns about plate recognition, sets the native plate mode
 * and starts the message client, whose callback subscribes to the lot's topic. onFunctionBtnClick
 * opens screens by tile id, and several of them check isSigned first. Every dialog goes through
 * the alertText overloads, which share the single alert field.
 */
package com.dorreno.pos.pages.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.MessageClient;
import com.dorreno.pos.R;
import com.dorreno.pos.UpdateManager;
import com.dorreno.pos.pages.attendance.StaffAttendanceActivity;
import com.dorreno.pos.pages.failureReport.FailureReportActivity;
import com.dorreno.pos.pages.monthCard.MonthCardActivity;
import com.dorreno.pos.pages.parkingLots.ParkingLotsActivity;
import com.dorreno.pos.pages.plateArrearsOrder.PlateArrearsOrderActivity;
import com.dorreno.pos.pages.systemSetting.SystemSettingListActivity;
import com.dorreno.pos.pages.ticketReprint.TicketReprintActivity;
import com.dorreno.pos.pages.userCenter.UserCenterActivity;
import com.dorreno.pos.utils.Constant;

// 应用程序主页

public class HomeActivity extends AppCompatActivity {

    /**
     * Read from the "user" preferences by updateSignStatus, which runs on both onResume paths, so
     * a sign-in made on another screen shows up on return.
     */
    private boolean isSigned;
    private UpdateManager updateManager;
    private BaseApp baseApp;
    /**
     * Replaced by a fresh builder inside alertText on every dialog.
     */
    private AlertDialog.Builder alertDialog;
    /**
     * The dialog shown now; alertText and dismissAlert dismiss it before a new one is shown or
     * when work ends.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The cast requires the application class to be BaseApp; any other class throws
        // ClassCastException.
        baseApp = ((BaseApp) this.getApplication());
        alertDialog = new AlertDialog.Builder(this);


        updateManager = new UpdateManager(this);
        initView();

    }

    private void updateSignStatus() {
        // A missing key yields "unknown", which matches none of the accepted values and counts as
        // not signed.
        SharedPreferences user = getSharedPreferences("user", MODE_PRIVATE);
        String signStatus = user.getString("signStatus", "unknown");
        // For example, "signIn" and "no_need" both give true, while "out" or "unknown" give false.
        this.isSigned = signStatus.equals("in") || signStatus.equals("signIn") || signStatus.equals("no_need");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When BaseApp holds package info, only the update runs on this resume: the sign status is
        // refreshed inside the updatePkg callback, and checkSystemInit is skipped.
        if (baseApp.getPkgInfo() != null) {
            updateManager.updatePkg(baseApp.getPkgInfo(), ()->{
                updateSignStatus();
                // Clearing the info lets the next onResume take the else branch.
                baseApp.setPkgInfo(null);
                // 进行软件更新则不进行其他逻辑直至更新完成后
            });
        } else {
            updateSignStatus();

            // Must follow updateSignStatus, because the message client callback reads isSigned.
            checkSystemInit();

        }
    }

    /**
     * 初始化需要登录的功能 如订阅模块
     */
    private void checkSystemInit() {
        // E路通需判断授权盘点是否失效
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.EPARK && !baseApp.checkEparkingAuth()) {
            // The dialog cannot be cancelled; the positive button opens system settings, and the
            // negative button has no listener, so it only closes.
            alertText("警告", "车牌识别尚未激活，请前往设置进行激活", false, "立刻前往", (dialogInterface, i) -> {
                startActivity(new Intent(HomeActivity.this, SystemSettingListActivity.class));
            }, "稍后", null);
        }

        // 新幻摄像机必须设置为JNI模式取车牌数据
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.IXTATOR) {
            baseApp.setExportLPRNative();
        }


        // All UI work inside this callback goes through runOnUiThread (alertText, dismissAlert,
        // the Toast), so it works from whichever thread calls it.
        baseApp.startMQTTClientInit(() -> {

            SharedPreferences system_setting = getSharedPreferences("system_setting", Context.MODE_PRIVATE);
            // Push defaults to on; with push off, or with the user not signed, no dialog is shown
            // and nothing is subscribed.
            boolean ifPush = system_setting.getBoolean("ifPush", true);
            if (!ifPush || !this.isSigned) {
                return;
            }
            // A non-cancelable notice with no buttons; each return path below calls dismissAlert
            // so it does not stay open.
            alertText("提示", "正在连接消息服务器，请稍后...", false);

            if (baseApp.getMessageClient() == null) {
                dismissAlert();
                return;
            }

            SharedPreferences lot = getSharedPreferences("lot", MODE_PRIVATE);
            String lotId = lot.getString("lotId", "");
            // The default is "", so a lot id that was never stored ends here with a toast and no
            // subscription.
            if (lotId == null || lotId.equals("")) {
                dismissAlert();
                runOnUiThread(() -> {
                    Toast.makeText(this, "未获取到路段编号", Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // The topic is the BaseApp prefix with the lot id appended.
            String topic = baseApp.getPreFixTop() + lotId;
            MessageClient client = baseApp.getMessageClient();
            if (client != null) {
                client.subscribe(topic, 0, true);
            }
            dismissAlert();

        });

    }


    /**
     * Only marks the tiles clickable; onFunctionBtnClick dispatches by these same ids.
     */
    private void initView() {

        // 以下是路段管理功能按钮
        LinearLayout ll_spot_manage = findViewById(R.id.ll_spot_manage);      // 泊位管理
        LinearLayout ll_arrears_orders = findViewById(R.id.ll_arrears_orders); // 欠费查询
        LinearLayout ll_tickets_reprint = findViewById(R.id.ll_tickets_reprint);  // 补打电子小票
        LinearLayout ll_system_settings = findViewById(R.id.ll_system_settings);  // 系统设置
        LinearLayout ll_user_center = findViewById(R.id.ll_user_center);         // 个人中心
        LinearLayout ll_attendance = findViewById(R.id.ll_attendance);         // 签到

        ll_spot_manage.setClickable(true);
        ll_arrears_orders.setClickable(true);
        ll_tickets_reprint.setClickable(true);
        ll_system_settings.setClickable(true);      // 系统设置
        ll_user_center.setClickable(true);          // 个人中心
        ll_attendance.setClickable(true);       // 签到

        // 月卡功能按钮
        findViewById(R.id.empty).setClickable(true);
    }

    private void gotoSign() {
        startActivity(new Intent(HomeActivity.this, StaffAttendanceActivity.class));
    }

    /**
     * Parking spots, arrears, ticket reprint and the month card tile need isSigned; the other
     * tiles open directly. The short alertText form gives a cancelable dialog whose confirm button
     * opens the attendance screen.
     */
    public void onFunctionBtnClick(View view) {

        int id = view.getId();
        if (id == R.id.ll_spot_manage) {
            Log.i("BTN_CLICK", "点击了泊位管理按钮");

            if (!this.isSigned) {
                alertText("警告", "当前尚未签到，请先签到再进行操作", (dialogInterface, i) -> {
                    gotoSign();
                });
                return;
            }
            startActivity(new Intent(HomeActivity.this, ParkingLotsActivity.class));

        } else if (id == R.id.ll_arrears_orders) {
            Log.i("BTN_CLICK", "点击了欠费查询按钮");

            if (!this.isSigned) {
                alertText("警告", "当前尚未签到，请先签到再进行操作", (dialogInterface, i) -> {
                    gotoSign();
                });
                return;
            }
            Intent intent = new Intent(HomeActivity.this, PlateArrearsOrderActivity.class);
            // Tells the arrears screen to return home when its back button is used.
            intent.putExtra("returnHome", true);  // 传入返回按钮的 返回页面
            startActivity(intent);

        } else if (id == R.id.ll_tickets_reprint) {
            Log.i("BTN_CLICK", "点击了补打小票按钮");
            if (!this.isSigned) {
                alertText("警告", "当前尚未签到，请先签到再进行操作", (dialogInterface, i) -> {
                    gotoSign();
                });
                return;
            }
            startActivity(new Intent(HomeActivity.this, TicketReprintActivity.class));

        } else if (id == R.id.ll_system_settings) {
            startActivity(new Intent(HomeActivity.this, SystemSettingListActivity.class));

        } else if (id == R.id.ll_user_center) {
            startActivity(new Intent(HomeActivity.this, UserCenterActivity.class));

        } else if (id == R.id.ll_attendance) {
            Log.i("BTN_CLICK", "点击了右边的快速访问按钮");
            gotoSign();

        } else if (id == R.id.ll_failure_report) {
            Log.i("BTN_CLICK", "点击了故障上报按钮");
            startActivity(new Intent(HomeActivity.this, FailureReportActivity.class));

        } else if (id == R.id.empty) {
            if (!this.isSigned) {
                alertText("警告", "当前尚未签到，请先签到再进行操作", (dialogInterface, i) -> {
                    gotoSign();
                });
                return;
            }
            startActivity(new Intent(HomeActivity.this, MonthCardActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key only logs and the home screen stays open.
        Log.e("Home", "No Back");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Posted to the UI thread because it is called from the message client callback; it does
     * nothing when no dialog has been shown.
     */
    private void dismissAlert() {
        runOnUiThread(() -> {
            if (this.alert != null) {
                this.alert.dismiss();
            }
        });
    }

    private void alertText(final String title, final String message, DialogInterface.OnClickListener callBack) {
        alertText(title, message, true, "确定", callBack);
    }

    private void alertText(final String title, final String message, boolean cancelable) {
        alertText(title, message, cancelable, null, null);
    }

    private void alertText(final String title, final String message, boolean cancelable, String positiveStr, DialogInterface.OnClickListener positiveCallBack) {
        // A cancelable dialog also gets a cancel button with no listener; a non-cancelable one
        // gets no negative button.
        alertText(title, message, cancelable, positiveStr, positiveCallBack, cancelable ? "取消" : null, null);
    }

    /**
     * Runs on the UI thread and dismisses the previous dialog first, so alert always refers to the
     * only dialog opened here. A button is added only for a non-empty label, so the (title,
     * message, cancelable) form with false shows no buttons at all.
     */
    private void alertText(final String title, final String message, boolean cancelable, String positiveStr, DialogInterface.OnClickListener positiveCallBack, String negativeStr, DialogInterface.OnClickListener negativeCallBack) {
        runOnUiThread(() -> {
            if (this.alert != null) {
                this.alert.dismiss();
            }

            alertDialog = new AlertDialog.Builder(this);
            // The false set here is overridden by setCancelable(cancelable) on the next line.
            AlertDialog.Builder builder = alertDialog.setCancelable(false);
            builder.setTitle(title).setMessage(message).setCancelable(cancelable);
            if (positiveStr != null && !positiveStr.equals("")) {
                builder.setPositiveButton(positiveStr, positiveCallBack);
            }
            if (negativeStr != null && !negativeStr.equals("")) {
                builder.setNegativeButton(negativeStr, negativeCallBack);
            }
            this.alert = builder.create();
            this.alert.show();
        });
    }
}
