/*
 * Lets the user pick a parking lot and view its spots in four tab fragments. onResume reads the
 * saved lot from the "lot" preferences; if none is saved, it asks the presenter for a page of
 * lots, and the presenter answers through showLotList, which opens a paged popup list. Picking a
 * lot saves its id and name, subscribes the message client to the lot's topic and shows the
 * all-status tab. A location handler keeps the location string current between onStart and onStop,
 * and the message client's notify callback shows or hides the notify banner.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.MessageClient;
import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.patrolPrint.PatrolPrintActivity;
import com.dorreno.pos.utils.LocationHandler;
import com.dorreno.pos.utils.RawLocationHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Serves as the presenter's ActivityView (lot popup, loading dialog, failure alerts) and as the
 * one click listener for all its views, which onClick tells apart by view id.
 */
public class ParkingLotsActivity extends AppCompatActivity implements ParkingLotsContract.ActivityView, View.OnClickListener {

    /**
     * The alert currently shown, kept so that alertText and dismissAlert can close it.
     */
    private AlertDialog alert;
    /**
     * One builder reused by every alertText call, so a setting from one alert stays on the builder
     * unless the next call overwrites it.
     */
    private AlertDialog.Builder alertDialog;
    private LoadingDialog loadingDialog;
    private ListView lv_lots;
    private Button bt_next_page, bt_prev_page;
    private TextView tv_lotName, tv_mqtt_notify;
    private TextView tv_tabBar_allStatus, tv_tabBar_unrecorded, tv_tabBar_recorded, tv_tabBar_search;
    private TextView tv_curr_page;
    private BaseApp baseApp;
    private Fragment fragmentAllStatus, fragmentUnrecorded, fragmentRecorded, fragmentSearch;

    private ParkingLotsPresenter presenter;
    /**
     * A new popup is built on each showLotPopWindow call made while none is showing; its list and
     * paging views are then stored in the fields above.
     */
    private PopupWindow lotListPopWindow;
    /**
     * The last lot picked in the popup; onResume reads the saved copy in the "lot" preferences,
     * not these fields.
     */
    private String lotName, lotId;
    private RawLocationHelper rawLocationHelper;

    // tabs index
    protected final int tabIndex_allStatus = 1;
    /**
     * These final fields have constant initializers, so they are constant expressions and
     * onClickTab can use them as switch case labels.
     */
    protected final int tabIndex_unrecorded =2;
    protected final int tabIndex_recorded = 4;
    protected final int tabIndex_search = 5;

    /**
     * Holds "longitude,latitude" as set by locationHandler; until the first fix arrives, getLots
     * is called with the empty string.
     */
    private String location = "";
    /**
     * The tab that onResume shows again; onClickTab sets it, and so does a push intent.
     */
    private int currentTabIndex = tabIndex_allStatus;
    /**
     * A 1-based page of the lot list; turnPage keeps it within 1..maxPage.
     */
    private int currentPage = 1;
    /**
     * Recomputed by showLotList from the total at 10 lots per page.
     */
    private int maxPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lots);
        // 初始化 presenter
        presenter = new ParkingLotsPresenter();
        presenter.attachView(this);
        loadingDialog = new LoadingDialog(this);

        //dialog
        alertDialog = new AlertDialog.Builder(this);

        baseApp = (BaseApp) getApplication();
        // Must exist before initView, which starts location updates through it.
        rawLocationHelper = new RawLocationHelper(this);

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopLocationUpdates in onStop, so no fixes are taken while the activity is
        // hidden.
        rawLocationHelper.startLocationUpdates(locationHandler);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart starts the updates again.
        rawLocationHelper.stopLocationUpdates();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() in onResume still returns the old intent, so the push
        // flag sets the tab here directly; onResume runs next and shows that tab if a lot is
        // saved.
        Boolean ifNotifyPush=intent.getBooleanExtra("ifNotifyPush",false);
        if (ifNotifyPush){
            currentTabIndex = tabIndex_unrecorded;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences lotPrefs = getSharedPreferences("lot", MODE_PRIVATE);
        Boolean ifNotifyPush=getIntent().getBooleanExtra("ifNotifyPush",false);
        Log.e("路段界面 onResume",""+ifNotifyPush);
        if (ifNotifyPush){
            currentTabIndex = tabIndex_unrecorded;
            // Taken once, so a later resume keeps the tab the user picked.
            getIntent().removeExtra("ifNotifyPush");
        }

        // With no lot saved, fetching lots leads to showLotList and the picker popup; otherwise
        // the saved lot's name and the current tab are shown.
        if (!lotPrefs.contains("lotId") || Objects.equals(lotPrefs.getString("lotId", ""), "")) {
            presenter.getLots(location, currentPage);
        } else {
            // 如果为空代表还没选中路段，不为空代表已选择路段，直接加载已选路段
            if (lotPrefs.getString("lotId", "") != null && !lotPrefs.getString("lotId", "").equals("")) {

                tv_lotName.setText(lotPrefs.getString("lotName", ""));
                // Fragments that already exist are shown again, not recreated, so reselecting
                // keeps their state.
                onClickTab(currentTabIndex);
            }
        }

        SharedPreferences preferences = getSharedPreferences("system_setting", MODE_PRIVATE);
        // Push is treated as on when the setting has never been stored.
        boolean ifPush=preferences.getBoolean("ifPush",true);
        if (ifPush) {
            // The message client is fetched off the UI thread. alertText and dismissAlert post to
            // the UI thread, and posts run in order, so the wait alert is shown before it is
            // dismissed.
            new Thread(() -> {
                alertText("提示", "正在连接消息服务器，请稍后...", false);
                MessageClient msgClient = baseApp.getMessageClient();
                dismissAlert();

                if (msgClient != null) {
                    // 根据 mqtt 连接状态显示/隐藏 TextView mqttNotify
                    boolean mqttActive = msgClient.isMqttActive();
                    runOnUiThread(() -> {
                        if (mqttActive) {
                            tv_mqtt_notify.setVisibility(View.GONE);
                        } else {
                            tv_mqtt_notify.setVisibility(View.VISIBLE);
                        }
                    });
                    // 设置 消息提醒回调
                    msgClient.setNotifyCallback(showNotify -> runOnUiThread(() -> {
                        try {
                            mqttNotify(showNotify);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }));
                }
            }).start();
        }else {
            tv_mqtt_notify.setVisibility(View.GONE);
        }

    }
    // TextView mqttNotify 提醒
    public void mqttNotify(boolean showNotify) {
        if (showNotify) {
            // Looks the banner up by id; this is the same view held in tv_mqtt_notify.
            findViewById(R.id.tv_mqtt_notify).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_mqtt_notify).setVisibility(View.GONE);
        }
    }

    @Override
    public void initView() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The lot name can take the screen width minus 120dp; for example, 720px at density 2
        // gives 720 - 240 = 480px.
        int mScreenWidth = dm.widthPixels;
        //拿到手机屏幕的特征值：dpi
        float dpi = getResources().getDisplayMetrics().density;

        tv_lotName = findViewById(R.id.tv_lotName);

        ImageButton ibt_select_lot = findViewById(R.id.ibt_select_lot);
        LinearLayout ll_menu_bt = findViewById(R.id.ll_menu_bt);

        // 设置 路段 名称栏宽度限制
        tv_lotName.setMaxWidth(mScreenWidth - (int) (dpi * 120));

        tv_tabBar_allStatus = findViewById(R.id.tv_tab_status_all);
        tv_tabBar_unrecorded = findViewById(R.id.tv_tab_status_unrecorded);
        tv_tabBar_recorded = findViewById(R.id.tv_tab_status_recorded);
        tv_tabBar_search = findViewById(R.id.tv_tab_status_search);

        tv_lotName.setClickable(true);
        tv_lotName.setOnClickListener(this);
        ibt_select_lot.setOnClickListener(this);
        ll_menu_bt.setClickable(true);
        ll_menu_bt.setOnClickListener(this);

        tv_tabBar_allStatus.setOnClickListener(this);
        tv_tabBar_unrecorded.setOnClickListener(this);
        tv_tabBar_recorded.setOnClickListener(this);
        tv_tabBar_search.setOnClickListener(this);

        tv_mqtt_notify = findViewById(R.id.tv_mqtt_notify);
        tv_mqtt_notify.setClickable(true);
        tv_mqtt_notify.setOnClickListener(this);

        //巡查打印按钮
        findViewById(R.id.ibt_go_to_patrol).setOnClickListener(this);

        // Runs from onCreate, so updates are started before onStart first calls
        // startLocationUpdates.
        rawLocationHelper.startLocationUpdates(locationHandler);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            // Back and home both open HomeActivity and consume the key, so back does not finish
            // this activity.
            case KeyEvent.KEYCODE_BACK:
                startActivity(new Intent(ParkingLotsActivity.this, HomeActivity.class));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.tv_lotName || id == R.id.ibt_select_lot) {
            // Fetches the current page, not page 1, so reopening the picker keeps the page it was
            // on.
            presenter.getLots(location, currentPage);
            return;
        }

        if (id == R.id.ll_menu_bt) {
            startActivity(new Intent(ParkingLotsActivity.this, HomeActivity.class));
            return;
        }

        if (id == R.id.tv_tab_status_all) {
            onClickTab(tabIndex_allStatus);
            return;
        }

        if (id == R.id.tv_tab_status_unrecorded) {
            onClickTab(tabIndex_unrecorded);
            return;
        }

        if (id == R.id.tv_tab_status_recorded) {
            onClickTab(tabIndex_recorded);
            return;
        }

        if (id == R.id.tv_tab_status_search) {
            onClickTab(tabIndex_search);
            return;
        }
        if (id == R.id.tv_mqtt_notify){
            // 获得路段主题
            SharedPreferences lotPreference = getSharedPreferences("lot", MODE_PRIVATE);
            String lotId = lotPreference.getString("lotId", "");
            // Re-subscribes to the saved lot's topic; with no lot saved, lotId is "" and the topic
            // is just the prefix.
            String topic = baseApp.getPreFixTop() + lotId;

            // Same pattern as onResume: the wait alert is shown, the client is fetched and
            // subscribed off the UI thread, then the alert is dismissed.
            new Thread(() -> {
                alertText("提示", "正在连接消息服务器，请稍后...", false);
                MessageClient msgClient = baseApp.getMessageClient();
                if (msgClient != null) {
                    msgClient.subscribe(topic, 0, true);
                }
                dismissAlert();
            }).start();
            return;
        }
        if (id==R.id.ibt_go_to_patrol){
            Log.e("测试按钮","点击了ibt_go_to_patrol");
            startActivity(new Intent(ParkingLotsActivity.this, PatrolPrintActivity.class));
            return;
        }
    }

    @Override
    public void tokenExpired() {
        // The alert cannot be cancelled. Its button starts LoginActivity in a cleared new task, so
        // back cannot return here.
        alertText("警告", "登录已过期，请重新登录", false,"确定",(dialogInterface, i) -> {
            startActivity(new Intent(ParkingLotsActivity.this, LoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        });
    }

    @Override
    public void onClickTab(int tabIndex) {
        // 记录当前标签
        currentTabIndex = tabIndex;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Resets every tab's background and queues hide for every created fragment in the same
        // transaction, so only the chosen tab ends up visible and highlighted.
        hideFragments(fragmentTransaction);
        switch (tabIndex) {
            case tabIndex_allStatus:
                tv_tabBar_allStatus.setBackground(getResources().getDrawable(R.drawable.shape_parking_space_tab_left_checked));
                // Each fragment is created and added on first use only, then just shown on later
                // visits.
                if (fragmentAllStatus == null) {
                    fragmentAllStatus = new ParkingSpotFragmentAllStatus();
                    fragmentTransaction.add(R.id.tab_content_parking_lot, fragmentAllStatus);
                } else {
                    fragmentTransaction.show(fragmentAllStatus);
                }
                break;
            case tabIndex_unrecorded:
                tv_tabBar_unrecorded.setBackgroundColor(Color.parseColor("#d9d9d9"));
                if (fragmentUnrecorded == null) {
                    fragmentUnrecorded = new ParkingSpotFragmentUnrecord();
                    fragmentTransaction.add(R.id.tab_content_parking_lot, fragmentUnrecorded);
                } else {
                    fragmentTransaction.show(fragmentUnrecorded);
                }
                break;
            case tabIndex_recorded:
                tv_tabBar_recorded.setBackgroundColor(Color.parseColor("#d9d9d9"));
                if (fragmentRecorded == null) {
                    fragmentRecorded = new ParkingSpotFragmentRecorded();
                    fragmentTransaction.add(R.id.tab_content_parking_lot, fragmentRecorded);
                } else {
                    fragmentTransaction.show(fragmentRecorded);
                }
                break;
            case tabIndex_search:
                tv_tabBar_search.setBackground(getResources().getDrawable(R.drawable.shape_parking_space_tab_right_checked));
                if (fragmentSearch == null) {
                    fragmentSearch = new ParkingSpotFragmentSearch();
                    fragmentTransaction.add(R.id.tab_content_parking_lot, fragmentSearch);
                } else {
                    fragmentTransaction.show(fragmentSearch);
                }
                break;
        }
        // commit schedules the transaction; it is not applied at once.
        fragmentTransaction.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replaces the notify callback set in onResume, so later notifications no longer reach
        // this destroyed activity's views.
        if (baseApp.getMessageClient() != null) {
            baseApp.getMessageClient().setNotifyCallback(null);
        }
        if (rawLocationHelper != null) {
            rawLocationHelper.stopLocationUpdates();
        }
        presenter.detachView();
        dismissAlert();
    }

    @Override
    public void hideFragments(FragmentTransaction fragmentTransaction) {
        // The outer tabs use left and right shape drawables and the middle ones a plain colour;
        // onClickTab then highlights the chosen one.
        tv_tabBar_allStatus.setBackground(getResources().getDrawable(R.drawable.shape_parking_space_tab_left));
        tv_tabBar_unrecorded.setBackgroundColor(Color.parseColor("#f0f0f0"));
        tv_tabBar_recorded.setBackgroundColor(Color.parseColor("#f0f0f0"));
        tv_tabBar_search.setBackground(getResources().getDrawable(R.drawable.shape_parking_space_tab_right));
        if (fragmentAllStatus != null) {
            fragmentTransaction.hide(fragmentAllStatus);
        }
        if (fragmentUnrecorded != null) {
            fragmentTransaction.hide(fragmentUnrecorded);
        }
        if (fragmentRecorded != null) {
            fragmentTransaction.hide(fragmentRecorded);
        }
        if (fragmentSearch != null) {
            fragmentTransaction.hide(fragmentSearch);
        }
    }

    @Override
    public void showLotPopWindow() {
        // If the popup is already open, nothing is rebuilt, and showLotList fills the list views
        // created when it opened.
        if (lotListPopWindow != null && lotListPopWindow.isShowing()) {
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        View layout = LayoutInflater.from(this).inflate(R.layout.popup_window_lot_list, null, false);
        View parent = LayoutInflater.from(this).inflate(R.layout.activity_parking_lots, null, false);

        // Covers the whole screen and takes focus; the transparent background and alpha 0.3 dim
        // the activity behind it until dismissal restores alpha 1.
        lotListPopWindow = new PopupWindow(layout, width, height, true);
        // 设置背景
        lotListPopWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        lotListPopWindow.setOutsideTouchable(false);

        lotListPopWindow.setTouchable(true);
        bgAlpha(0.3f);

        lotListPopWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

        lotListPopWindow.setOnDismissListener(() -> {
            bgAlpha(1f);
        });

        lv_lots = layout.findViewById(R.id.lv_lots);
        bt_prev_page = layout.findViewById(R.id.bt_prev_page);
        tv_curr_page = layout.findViewById(R.id.tv_curr_page);
        tv_curr_page.setTextColor(Color.WHITE);
        bt_next_page = layout.findViewById(R.id.bt_next_page);

        // A step of 0 only sets the button states and page label without fetching; maxPage here is
        // still the previous value, and showLotList updates it afterwards.
        turnPage(0);
        bt_next_page.setOnClickListener((v) -> {
            turnPage(1);
        });

        bt_prev_page.setOnClickListener((v) -> {
            turnPage(-1);
        });

    }

    /**
     * Moves the page by i and fetches it. Example: with maxPage 3, page 3 and i = 1, it returns
     * early with no fetch. With page 2 and i = -1, the page becomes 1, prev is disabled, next is
     * enabled and page 1 is fetched.
     */
    private void turnPage(int i) {
        if (currentPage == maxPage && i == 1) {
            return;
        }
        currentPage += i;
        if (currentPage <= 1) {
            currentPage = 1;
            bt_prev_page.setEnabled(false);
        } else {
            bt_prev_page.setEnabled(true);
        }

        if (currentPage >= maxPage) {
            currentPage = maxPage;
            bt_next_page.setEnabled(false);
        } else {
            bt_next_page.setEnabled(true);
        }

        // The fetch uses the page after clamping; the label is updated now, before the results
        // arrive.
        if (i != 0) {
            presenter.getLots(location, currentPage);
        }
        tv_curr_page.setText(String.valueOf(currentPage));
    }

    @Override
    public void showLotList(LotList lotList) {
        ArrayList<String> parkingLotNameList = lotList.getParkingLotNameList();
        ArrayList<String> parkingLotIdList = lotList.getParkingLotIdList();

        // With no lots at all, the alert's only button finishes this activity.
        if (parkingLotNameList.isEmpty() && parkingLotIdList.isEmpty()) {
            alertText("警告", "您当前没有可执勤的路段，请联系管理员进行添加",false,"返回首页",(dialogInterface, i) -> {
                finish();
            });
            return;
        }

        this.showLotPopWindow();

        int total = lotList.getTotal();
        // Example: a total of 25 gives ceil(2.5) = 3 pages, and a total of 10 gives 1.
        maxPage = (int)Math.ceil(total * 1.0 / 10);

        // Only enables next; turnPage disables it at the last page.
        if (maxPage > 1 && currentPage < maxPage) {
            bt_next_page.setEnabled(true);
        }

        // The adapter gets only the names; a clicked position indexes the id list, so both lists
        // must line up by position.
        LotListViewAdapter lotListViewAdapter = new LotListViewAdapter(this, R.layout.listview_adapter_zone, parkingLotNameList);
        lv_lots.setAdapter(lotListViewAdapter);

        lv_lots.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) -> {
            lotName = (String) lv_lots.getItemAtPosition(position);
            lotId = parkingLotIdList.get(position);
            if (lotListPopWindow != null) {
                lotListPopWindow.dismiss();
            }

            tv_lotName.setText(lotName);

            // 将当前选中路段保存入 SharedPreference
            SharedPreferences lotPrefs = getSharedPreferences("lot", MODE_PRIVATE);
            SharedPreferences.Editor editor = lotPrefs.edit();
            editor.putString("lotId", lotId);
            editor.putString("lotName", lotName);
            // commit writes synchronously. The subscription and tab switch happen only if it
            // succeeds; by then the popup is closed and the name text already changed.
            if (editor.commit()) {
                String topic = baseApp.getPreFixTop() + lotId;
                MessageClient msgClient = baseApp.getMessageClient();
                if (msgClient != null) {
                    msgClient.subscribe(topic, 0, true);
                }
                // A shown all tab would only be shown again and keep the old lot's spots, so it
                // is dropped and created anew for the new lot.
                if (fragmentAllStatus != null) {
                    // The other tabs keep their existing fragments; only the all-status one is
                    // rebuilt by the following onClickTab.
                    getSupportFragmentManager().beginTransaction().remove(fragmentAllStatus).commit();
                    fragmentAllStatus = null;
                }
                onClickTab(tabIndex_allStatus);
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    private void bgAlpha(float bgAlpha) {
        // Changing the window's alpha fades the whole activity, which the lot popup uses to dim
        // what is behind it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread so the presenter can call it from any thread; an already visible
        // dialog is left as it is.
        runOnUiThread(() -> {
            if (loadingDialog != null) {
                if (!loadingDialog.isShowing()) {
                    loadingDialog.setTitleText("加载中");
                    loadingDialog.show();
                }
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onFailed(String title, String msg) {
        // Shows a cancellable alert whose button only closes it.
        alertText(title, msg);
    }

    @Override
    public Context getContext() {
        // The activity itself serves as the presenter's context.
        return this;
    }

    private void dismissAlert() {
        runOnUiThread(() -> {
                    if (alert != null) {
                        alert.dismiss();
                    }
                }
        );
    }

    private void alertText(final String t, final String msg) {
        // Cancellable, with a "确定" button that only closes the alert.
        alertText(t, msg, true, "确定", null);
    }

    private void alertText(final String t, final String msg, boolean ifCancel) {
        // Used for wait messages; with no button, the alert is closed by dismissAlert or by the
        // next alertText.
        alertText(t, msg, ifCancel, null, null);
    }

    /**
     * Only one alert is shown at a time: any previous one is dismissed before the shared builder
     * creates the next. A positive button is added only when a non-empty label is given; else an
     * earlier alert's button is cleared from the builder.
     */
    private void alertText(final String t, final String msg, boolean ifCancel, String positiveBtStr, DialogInterface.OnClickListener positiveBtCB) {
        // Posting to the UI thread lets worker threads call this, as onResume and onClick do.
        runOnUiThread(() -> {
            if (alert != null) {
                alert.dismiss();
            }
            alertDialog.setCancelable(ifCancel)
                    .setTitle(t)
                    .setMessage(msg);
            if (positiveBtStr != null && !positiveBtStr.equals("")) {
                alertDialog.setPositiveButton(positiveBtStr, positiveBtCB);
            } else {
                alertDialog.setPositiveButton(null, null);
            }
            alert = alertDialog.create();
            alert.show();

        });
    }

    /**
     * Initialized when the activity is constructed, before onCreate runs, so it is ready when
     * initView passes it to the helper.
     */
    private final LocationHandler locationHandler = new LocationHandler(){
        @Override
        public void onSuccess(Location location) {
            // Locale.CHINESE keeps '.' as the decimal separator, so the comma only separates the
            // values; for example, "116.397128,39.916527" with longitude first.
            ParkingLotsActivity.this.location = String.format(Locale.CHINESE, "%.6f,%.6f",
                    location.getLongitude(), location.getLatitude());
        }

        @Override
        public void onTimeout() {
            // On timeout, location keeps its last value, or "" if no fix has arrived.
            Toast.makeText(ParkingLotsActivity.this, "获取位置超时", Toast.LENGTH_SHORT).show();
        }
    };

}
