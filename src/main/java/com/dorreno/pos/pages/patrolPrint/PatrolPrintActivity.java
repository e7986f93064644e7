/*
 * Runs a patrol screen that shows one parking spot at a time and prints a ticket for the vehicle
 * in it. On resume it either asks the presenter for the lot list, shown in a paged popup, or
 * reloads print info for the saved lot. Each PrintInfo the presenter returns is rendered by
 * showPrintInfo, which also decides which buttons can be used. The reprint button prints on a
 * worker thread: over Bluetooth when a printer address is saved, on the built-in printer
 * otherwise. A successful print is reported through uploadPrintInfo; printInfo, ticket, lotId,
 * spotId, isReverse and printing are shared by these paths.
 */
package com.dorreno.pos.pages.patrolPrint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.MessageClient;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.BTPrintType;
import com.dorreno.pos.bean.BluetoothPrintItem;
import com.dorreno.pos.bean.PrintInfo;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.common.net.NoSSL;
import com.dorreno.pos.common.net.OkHttpUrlLoader;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.inputPlateNo.InputPlateNoActivity;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.parkingLots.LotList;
import com.dorreno.pos.pages.parkingLots.LotListViewAdapter;
import com.dorreno.pos.pages.parkingPay.ParkingPayActivity;
import com.dorreno.pos.pages.pictureView.PictureViewActivity;
import com.dorreno.pos.pages.platePhotoTake.PlatePhotoTakeActivity;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.LocationHandler;
import com.dorreno.pos.utils.RawLocationHelper;
import com.dorreno.pos.utils.ZHUtil;
import com.dorreno.pos.utils.sunmiUtils.AidlUtil;
import com.dorreno.pos.utils.sunmiUtils.BitmapUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import zpSDK.zpSDK.zpBluetoothPrinter;

/**
 * 巡检打单
 */
public class PatrolPrintActivity extends AppCompatActivity implements PatrolPrintContract.View, View.OnClickListener {
    /**
     * Current lot and spot. spotId is replaced by every record shown and cleared when a new lot is
     * picked, so the next fetch after a lot change is sent with an empty spot id.
     */
    private String lotId = "", lotName = "", spotId = "";
    /**
     * Longitude,latitude text filled by locationHandler. It stays empty until a fix arrives, and
     * lot requests send whatever it holds at the time.
     */
    private String location = "";
    /**
     * Holds a dp value until initView converts it to pixels once.
     */
    private int IMAGE_SIZE = 106;
    boolean isReverse = false; // 是否反向打单
    /**
     * Built-in printer handle used only by the PrinterManager path of printEachOne and by
     * printAndClear.
     */
    private final PrinterManager printer = new PrinterManager();
    /**
     * Blocks a second print while one runs. onClick sets it, and each print path clears it when it
     * finishes or fails.
     */
    private Boolean printing = false; // 是否正在进行打单操作
    /**
     * Saved Bluetooth printer address. "OFF", empty or null sends the reprint to the built-in
     * printer instead.
     */
    private String currPrinterAddress = "OFF";
    /**
     * Read only in BTPrint. While it stays -1 every QR code is drawn at scale 3; otherwise the
     * scale comes from its ratio to the code text length.
     */
    private int baseLen = -1;
    /**
     * QR offset for Bluetooth items. It is recomputed each time a chargeCode item is built and
     * reused by a later officialCode item.
     */
    private int baseOffset = 320;
    private String cashierId = "";
    /**
     * Paging state for the lot popup, counted from 1. maxPage is recomputed from the lot total in
     * showLotList.
     */
    private int currentPage = 1;// 当前页
    private int maxPage = 1;// 最大页
    /**
     * Status codes returned by PrinterManager.printPage and turned into messages by
     * showErr4uPrinter, where any other value counts as success.
     */
    public static final int
            PRNSTS_OK = 0,
            PRNSTS_OUT_OF_PAPER = -1,
            PRNSTS_OVER_HEAT = -2,
            PRNSTS_UNDER_VOLTAGE = -3,
            PRNSTS_BUSY = -4,
            PRNSTS_ERR = -256,
            PRNSTS_ERR_DRIVER = -257;
    private PatrolPrintPresenter presenter;
    private LoadingDialog loadingDialog;
    private AlertDialog alert;
    private AlertDialog.Builder alertDialog;
    private BaseApp baseApp;
    private PrintInfo printInfo;
    private Ticket ticket;
    private PopupWindow lotListPopWindow;
    private TextView tv_lotName;        // 停车场名称
    private TextView tv_curr_page;      // 当前页码
    private TextView tv_pp_sort;        // 正反序
    private TextView tv_plate_no;       // 车牌号
    private TextView tv_spot_id;
    private TextView tv_car_type;
    private TextView tv_in_time;
    private TextView tv_duration;       // 时长
    private TextView tv_special_flag;   // 停车类型
    private ImageView iv_patrol_img;
    private TextView tv_next_plate_no;
    private TextView tv_next_spot_id;
    private LinearLayout ll_next_spot_wrap;// 下一泊位信息
    private LinearLayout ll_select_wrap;
    private ListView lv_lots;
    private Button bt_prev_page;        // 上一页
    private Button bt_next_page;        // 下一页
    private Button bt_reprint;
    private Button bt_detail;
    private Button bt_no_car;
    private Button bt_next;
    private RawLocationHelper rawLocationHelper;
    /**
     * Parsed entry time of the shown record, read by the timer. Null means no live duration is
     * shown.
     */
    private Date startTime;
    /**
     * Ticks once a second while a record with a parseable entry time is shown. It is replaced on
     * every showPrintInfo and cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_print);
        // The presenter must be attached before initView or onResume can trigger requests that
        // call back into this view.
        presenter = new PatrolPrintPresenter();
        presenter.attachView(this); // 绑定视图层
        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);
        baseApp = (BaseApp) getApplication();
        rawLocationHelper = new RawLocationHelper(this);
        // The printer address and the cashier job number are read only here, so changes to these
        // preferences take effect only when the activity is created again.
        SharedPreferences configSP = getSharedPreferences("system_setting", MODE_PRIVATE);
        currPrinterAddress = configSP.getString("blueToothAddress", "OFF");

        SharedPreferences jobNoSP = getSharedPreferences("user", Context.MODE_PRIVATE);
        cashierId = jobNoSP.getString("jobNo", "");
        // The ticket template from the application object supplies the title, the key order and
        // the fixed texts for every print path.
        ticket = baseApp.getTicket();
        // Registering the loader here, before initView and any image load, makes later GlideUrl
        // loads on this Glide instance use the client returned by NoSSL.
        if (!Constant.USE_SSL) {
            // Glide 使用不验证证书的okhttp客户端
            Glide.get(this)
                    .getRegistry()
                    .replace(
                            GlideUrl.class,
                            InputStream.class,
                            new OkHttpUrlLoader.Factory(NoSSL.getNoSSLClient())
                    );
        }
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Updates start on every start and are stopped only in onDestroy. Each fix overwrites
        // location.
        rawLocationHelper.startLocationUpdates(locationHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops updateDuration from posting text to a destroyed view.
        if (timer != null) {
            timer.cancel();
        }
        if (rawLocationHelper != null) {
            rawLocationHelper.stopLocationUpdates();
        }
    }

    /**
     * Receives fixes from rawLocationHelper. Lot requests read the stored string, so a request
     * sent before the first fix carries an empty location.
     */
    private final LocationHandler locationHandler = new LocationHandler() {
        @Override
        public void onSuccess(Location location) {
            // Longitude comes first, with six decimals each, giving a string such as
            // "12.345678,-1.500000". Locale.CHINESE keeps '.' as the decimal mark.
            PatrolPrintActivity.this.location = (String.format(Locale.CHINESE, "%.6f,%.6f", location.getLongitude(), location.getLatitude()));

        }

        @Override
        public void onTimeout() {
            // On timeout only a toast is shown; location keeps its last value, or stays empty.
            Toast.makeText(PatrolPrintActivity.this, "获取位置超时", Toast.LENGTH_SHORT).show();
        }
    };

    private void updateDuration() {
        // Runs on the Timer thread, so startTime is copied once. showPrintInfo may null the field
        // between ticks, and the copy keeps this tick consistent.
        Date startTime = this.startTime; // 新的打印信息会清空开始时间
        if (startTime == null) return;
        long now = System.currentTimeMillis();
        long diff = now - startTime.getTime();
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        // Example: 90 061 000 ms elapsed is 90 061 s, 1501 min, 25 h and 1 day, which gives
        // 1天01小时01分钟01秒. Under one day the day part is dropped, and hours % 24 equals hours.
        String durationStr = days > 0 ? String.format(Locale.CHINESE, "%d天%02d小时%02d分钟%02d秒", days, hours % 24, minutes % 60, seconds % 60) :
                String.format(Locale.CHINESE, "%02d小时%02d分钟%02d秒", hours % 24, minutes % 60, seconds % 60);
        // The computed text is posted because views may only change on the UI thread.
        runOnUiThread(() -> {
            tv_duration.setText(durationStr);
        });
    }

    /**
     * 页面渲染
     */
    public void initView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // 像素转换成dp
        float scale = getResources().getDisplayMetrics().density;
        // 设置tv_lotName 的最大宽度
        tv_lotName = findViewById(R.id.tv_lotName);
        // Caps the lot name so that 120 dp of the screen width stays free. For example, a 720 px
        // screen at density 2 gives a 480 px limit.
        tv_lotName.setMaxWidth(width - (int) (120 * scale));
        tv_lotName.setClickable(true);
        tv_lotName.setOnClickListener(this);
        View ibt_return = findViewById(R.id.ibt_return);
        ibt_return.setOnClickListener(this);
        tv_pp_sort = findViewById(R.id.tv_pp_sort);
        tv_pp_sort.setClickable(true);
        tv_pp_sort.setOnClickListener(this);
        tv_plate_no = findViewById(R.id.tv_plate_no);
        tv_plate_no.setOnClickListener(this);
        tv_spot_id = findViewById(R.id.tv_spot_id);
        tv_car_type = findViewById(R.id.tv_car_type);
        tv_in_time = findViewById(R.id.tv_in_time);
        tv_duration = findViewById(R.id.tv_duration);
        tv_special_flag = findViewById(R.id.tv_special_flag);
        iv_patrol_img = findViewById(R.id.iv_patrol_img);
        tv_next_plate_no = findViewById(R.id.tv_next_plate_no);
        tv_next_spot_id = findViewById(R.id.tv_next_spot_id);
        ll_next_spot_wrap = findViewById(R.id.ll_next_spot_wrap);
        ll_select_wrap = findViewById(R.id.ll_select_wrap);
        // Both panels start hidden, and showPrintInfo later shows exactly one of them.
        ll_next_spot_wrap.setVisibility(View.GONE);
        ll_select_wrap.setVisibility(View.GONE);
        bt_next = findViewById(R.id.bt_next);
        bt_next.setOnClickListener(this);
        bt_reprint = findViewById(R.id.bt_reprint);
        bt_detail = findViewById(R.id.bt_detail);
        bt_no_car = findViewById(R.id.bt_no_car);
        bt_reprint.setOnClickListener(this);
        bt_detail.setOnClickListener(this);
        bt_no_car.setOnClickListener(this);
        Button bt_select_lot = findViewById(R.id.bt_select_lot);
        bt_select_lot.setOnClickListener(this);
        // All four action buttons stay disabled until showPrintInfo enables the ones a loaded
        // record supports.
        disableBtn(bt_detail);
        disableBtn(bt_reprint);
        disableBtn(bt_next);
        disableBtn(bt_no_car);
        // 转换成px
        IMAGE_SIZE = dp2px(this, IMAGE_SIZE);
        // Starts updates again if no fix has arrived yet; onStart also starts them.
        if (location.isEmpty())
            rawLocationHelper.startLocationUpdates(locationHandler);
    }

    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 106 dp at density 1.5 is 159.0 + 0.5, which
        // the cast cuts down to 159.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread so callers on any thread may use it. A dialog that is already
        // showing keeps its current title.
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("加载中");
                loadingDialog.show();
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
    protected void onResume() {
        super.onResume();
        // 获取本地lotId
        SharedPreferences lotSP = getSharedPreferences("lot", MODE_PRIVATE);
        // A missing or empty saved lotId means no lot has been chosen yet, so the lot list is
        // fetched and showLotList opens the picker.
        if (!lotSP.contains("lotId") || Objects.equals(lotSP.getString("lotId", ""), "")) {
            // 获取所有的lotId
            presenter.getLots(location, currentPage);
        } else if (lotSP.getString("lotId", "") != null && !lotSP.getString("lotId", "").isEmpty()) {
            // With a saved lot, print info is fetched only while spotId is empty. Once a spot is
            // shown, coming back to the screen keeps it, and onActivityResult does any reload.
            lotId = lotSP.getString("lotId", "");
            lotName = lotSP.getString("lotName", "");
            tv_lotName.setText(lotName);
            if (this.spotId == null || this.spotId.isEmpty())
                presenter.getPatrolPrintInfo(lotId, spotId, isReverse);
        }
    }

    @Override
    public void tokenExpired() {
        // The login screen starts as a new task that clears the current one, so back cannot return
        // here.
        alertText("警告", "登录已过期，请重新登录", false, "确定", (dialog, which) -> {
            startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        });
    }

    @Override
    public void onFailed(String title, String msg) {
        // Goes through the two-argument alertText, so the alert can be cancelled and has a 确定
        // button.
        alertText(title, msg);
    }

    /**
     * 打印回调
     */
    @Override
    public void uploadPrintInfoSuccess() {
        // 重置按钮
        dismissLoading();
        // After a record is reported as printed, reprint stays disabled, and next is offered only
        // when the record has a next spot id.
        disableBtn(bt_reprint);
        if (!printInfo.getNextSpotId().isEmpty()) {
            enableBtn(bt_next);
        }
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(PatrolPrintActivity.this, "同步成功", Toast.LENGTH_SHORT);
            // 居中显示
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        });
    }

    public void disableBtn(Button button) {
        button.setClickable(false);
        button.setBackgroundResource(R.drawable.shape_button_disabled);
        button.setTextColor(Color.parseColor("#50FFFFFF"));
    }

    public void enableBtn(Button button) {
        button.setClickable(true);
        button.setBackgroundResource(R.drawable.shape_button);
        button.setTextColor(Color.parseColor("#FFFFFF"));
    }

    // 未打印成功时恢复重打和下一个按钮
    private void enablePrintBtns() {
        runOnUiThread(() -> {
            // Called from the print worker thread after a failure, hence the post to the UI
            // thread. Next comes back only when the record has a next spot.
            enableBtn(bt_reprint);
            if (!printInfo.getNextSpotId().isEmpty()) enableBtn(bt_next);
        });
    }

    /**
     * 获取打印信息
     * 页面渲染
     *
     * @param printInfo 打印信息
     */
    @Override
    public void showPrintInfo(PrintInfo printInfo) {
        // Stops the previous record's timer first, so no tick writes the old duration after the
        // new record appears.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Clearing startTime makes updateDuration's null check ignore any tick that was already
        // queued.
        this.startTime = null;
        this.printInfo = printInfo;
        // spotId follows the shown record, so the next bt_next request is sent with this record's
        // spot id.
        this.spotId = printInfo.getSpotId(); // 更新泊位编号
        // Every button and the plate tap start disabled. The checks below enable only what this
        // record supports: reprint and no-car need a recordId, and detail needs an orderNo.
        disableBtn(bt_next);
        disableBtn(bt_reprint);
        disableBtn(bt_detail);
        disableBtn(bt_no_car);
        tv_plate_no.setClickable(false);
        tv_plate_no.setText("暂无数据");
        tv_spot_id.setText(spotId.isEmpty() ? "暂无数据" : spotId);
        tv_special_flag.setText(ZHUtil.zhSpecialFlag(printInfo.getSpecialFlag()));
        tv_in_time.setText(printInfo.getInTime().isEmpty() ? "暂无数据" : printInfo.getInTime());
        tv_car_type.setText(printInfo.getVehicleType().isEmpty() ? "暂无数据" : printInfo.getVehicleType());
        if (!printInfo.getPlateNumber().isEmpty()) {
            tv_plate_no.setText(printInfo.getPlateNumber());
            // Plates longer than seven characters get the green style with black text; shorter
            // ones get blue with white. For example, an 8-character plate is green.
            boolean isLongPlate = printInfo.getPlateNumber().length() > 7;
            tv_plate_no.setBackgroundResource(isLongPlate ? R.drawable.border_plate_number_green : R.drawable.border_plate_number_blue);
            tv_plate_no.setTextColor(isLongPlate ? Color.BLACK : Color.WHITE);
            tv_plate_no.setClickable(true);
        }
        tv_duration.setText("暂无数据");
        if (!printInfo.getRecordId().isEmpty()) {
            enableBtn(bt_reprint);
            enableBtn(bt_no_car);
        }
        if (!printInfo.getOrderNo().isEmpty()) {
            enableBtn(bt_detail);
        }
        // 时长
        if (!printInfo.getInTime().isEmpty()) {
            // yyyy-MM-dd HH:mm:ss
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            // A failed parse leaves startTime null, so no timer starts and the duration keeps its
            // placeholder.
            try {
                startTime = simpleDateFormat.parse(printInfo.getInTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (startTime != null) {
                timer = new Timer();
                // The first tick runs at once, then one follows every 1000 ms on the Timer's own
                // thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        updateDuration();
                    }
                }, 0, 1000);
            }
        }
        String patrolImg = printInfo.getPatrolImg();
        // The old listener is removed first, so a record without an image cannot open the previous
        // record's picture.
        iv_patrol_img.setOnClickListener(null);
        Log.e("巡检打单界面", "图片地址：" + patrolImg);
        if (patrolImg != null && !patrolImg.isEmpty()) {
            // Glide shows the loading drawable while fetching and load2 on error. load2 is also
            // shown when there is no image address at all.
            Glide.with(getContext()).load(patrolImg).placeholder(R.drawable.loading).error(R.drawable.load2).into(iv_patrol_img);
            iv_patrol_img.setOnClickListener(view -> {
                Intent intent = new Intent(this, PictureViewActivity.class);
                intent.putExtra("imageUrl", patrolImg);
                startActivity(intent);
            });
        } else {
            iv_patrol_img.setImageResource(R.drawable.load2);
        }
        String nextSpotId = printInfo.getNextSpotId();
        String nextPlate = printInfo.getNextPlate();
        // The next-spot panel needs both a next spot id and a next plate. Otherwise the lot-select
        // panel is shown, and bt_next stays disabled here.
        if (nextSpotId != null && !nextSpotId.isEmpty() && nextPlate != null && !nextPlate.isEmpty()) {
            ll_select_wrap.setVisibility(View.GONE);
            ll_next_spot_wrap.setVisibility(View.VISIBLE);
            tv_next_spot_id.setText(nextSpotId);
            tv_next_plate_no.setText(nextPlate);
            boolean isLongPlate = nextPlate.length() > 7;
            tv_next_plate_no.setBackgroundResource(isLongPlate ? R.drawable.border_plate_number_green : R.drawable.border_plate_number_blue);
            tv_next_plate_no.setTextColor(isLongPlate ? Color.BLACK : Color.WHITE);
            this.enableBtn(bt_next);
        } else {
            tv_next_spot_id.setText("");
            tv_next_plate_no.setText("");
            ll_next_spot_wrap.setVisibility(View.GONE);
            ll_select_wrap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("巡检打单界面", "onActivityResult: " + resultCode);
        // Result codes 1, 3 and 5 each reload the current spot through the four-argument presenter
        // call. Any other result, including a cancelled screen, leaves the shown record unchanged,
        // and request codes are not checked.
        if (resultCode == 1) {
            presenter.getPatrolPrintInfo(lotId, spotId, isReverse, true);
        } else if (resultCode == 5) {
            presenter.getPatrolPrintInfo(lotId, spotId, isReverse, true);
        } else if (resultCode == 3) {
            presenter.getPatrolPrintInfo(lotId, spotId, isReverse, true);
        }
    }

    /**
     * 翻页api
     *
     * @param turnStep -1 上一页 0 当前页  1 下一页
     */
    private void turnPage(int turnStep) {
        // 获取对应的页面
        if (this.currentPage == this.maxPage && turnStep == 1) return;
        // Example with maxPage 3: on page 3 a step of 1 returns early. On page 1 a step of -1
        // drops to 0, is clamped back to 1, and page 1 is requested again.
        this.currentPage += turnStep;
        if (this.currentPage <= 1) {
            this.currentPage = 1;
            // 上一页按钮失效
            bt_prev_page.setEnabled(false);
        } else {
            // 上一页按钮生效
            bt_prev_page.setEnabled(true);
        }
        if (this.currentPage >= this.maxPage) {
            this.currentPage = this.maxPage;
            // 下一页按钮失效
            bt_next_page.setEnabled(false);
        } else {
            // 下一页按钮生效
            bt_next_page.setEnabled(true);
        }
        // A step of 0 only refreshes the buttons and the label. showLotPopWindow uses this to set
        // up paging without sending a request.
        if (turnStep != 0)
            presenter.getLots(location, this.currentPage);
        tv_curr_page.setText(String.valueOf(this.currentPage));
    }


    /**
     * 显示车场列表
     *
     * @param lotList 车场列表
     */
    @Override
    public void showLotList(LotList lotList) {
        ArrayList<String> lotNameList = lotList.getParkingLotNameList();
        ArrayList<String> lotIdList = lotList.getParkingLotIdList();
        // The no-lot alert appears only when both lists are empty. Pressing 返回首页 finishes the
        // activity.
        if (lotNameList.isEmpty() && lotIdList.isEmpty()) {
            alertText("警告", "您当前没有可执勤的路段，请联系管理员进行添加", false, "返回首页", (dialog, which) -> {
                finish();
            });
            return;
        }
        // 首先展示弹窗
        showLotPopWindow();
        // 最大页面
        maxPage = (int) Math.ceil(lotList.getTotal() * 1.0 / 10);
        if (maxPage > 1 && currentPage < maxPage) {
            bt_next_page.setEnabled(true);
        }
        // Ids are looked up by list position in lotIdList, so the names must come in the same
        // order as the ids.
        LotListViewAdapter lotListViewAdapter = new LotListViewAdapter(this, R.layout.listview_adapter_zone, lotNameList);
        lv_lots.setAdapter(lotListViewAdapter);
        // 设置点击事件
        lv_lots.setOnItemClickListener((parent, view, position, id) -> {
            lotName = (String) lv_lots.getItemAtPosition(position);
            this.lotId = lotIdList.get(position);
            // Cleared so the request below carries an empty spot id rather than a spot from the
            // previous lot.
            spotId = ""; // 清空泊位号
            if (lotListPopWindow != null)
                lotListPopWindow.dismiss();
            tv_lotName.setText(lotName);
            // 更新lotId
            SharedPreferences.Editor editor = getSharedPreferences("lot", MODE_PRIVATE).edit();
            editor.putString("lotId", this.lotId);
            editor.putString("lotName", lotName);
            // commit writes synchronously and returns whether the values were stored. The new
            // lot's topic, the application prefix followed by the lot id, is subscribed only when
            // it succeeds.
            boolean isSuccess = editor.commit();
            if (isSuccess) {
                // 更新订阅主题
                String topic = baseApp.getPreFixTop() + this.lotId;
                MessageClient messageClient = baseApp.getMessageClient();
                if (messageClient != null) {
                    messageClient.subscribe(topic, 0, true);
                }
            }
            presenter.getPatrolPrintInfo(lotId, spotId, isReverse);
        });
    }

    @Override
    public void showLotPopWindow() {
        // Returns early while a popup is open, so repeated taps do not stack popups. The list and
        // paging views below are rebound only when a new popup is built.
        if (lotListPopWindow != null && lotListPopWindow.isShowing()) return;
        // 获取屏幕的尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // 加载 contentView
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.popup_window_lot_list, null, false);
        View rootView = inflater.inflate(R.layout.activity_patrol_print, null, false);
        // 创建弹窗
        lotListPopWindow = new PopupWindow(popupView, width, height, true);
        lotListPopWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        lotListPopWindow.setOutsideTouchable(false);
        lotListPopWindow.setTouchable(true);
        // The activity window is dimmed to 0.3 alpha while the popup shows, and the dismiss
        // listener restores it to 1.
        bgAlpha(0.3f);
        // 设置弹窗显示的位置
        lotListPopWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        lotListPopWindow.setOnDismissListener(() -> bgAlpha(1f));
        // 绑定 通过布局定义的控件  初始化并绑定事件
        lv_lots = popupView.findViewById(R.id.lv_lots);
        bt_prev_page = popupView.findViewById(R.id.bt_prev_page);// 上一页
        tv_curr_page = popupView.findViewById(R.id.tv_curr_page); // 当前页码
        tv_curr_page.setTextColor(Color.WHITE);
        bt_next_page = popupView.findViewById(R.id.bt_next_page); // 下一页
        // Sets the page buttons and label from the current page before any new total is known.
        turnPage(0); // 初始化分页
        bt_next_page.setOnClickListener(v -> turnPage(1));
        bt_prev_page.setOnClickListener(v -> turnPage(-1));
    }

    // 弹窗设置透明度
    private void bgAlpha(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().setAttributes(lp);
    }

    private void alertText(final String title, final String text) {
        // A cancellable alert whose 确定 button has no listener and only closes the dialog.
        alertText(title, text, true, "确定", null);
    }

    private void alertText(final String title, final String text, boolean return_b) {
        // Variant with no positive button; return_b alone decides whether a 取消 button appears.
        alertText(title, text, return_b, null, null);
    }

    private void alertText(final String title, final String text, boolean return_b, String positiveText, DialogInterface.OnClickListener cb_positive) {
        //运行在UI线程里要执行的代码
        runOnUiThread(() -> {
            // Every call closes the previous alert and builds a fresh builder, so only one alert
            // is shown at a time. The final setCancelable(return_b) decides whether the alert can
            // be cancelled, and the positive button is added only for a non-empty label.
            if (alert != null) alert.dismiss();
            alertDialog = new AlertDialog.Builder(this); // 不沿用上一个弹窗的按钮
            alertDialog.setCancelable(false)
                    .setTitle(title)
                    .setMessage(text)
                    .setCancelable(return_b);
            if (return_b)
                alertDialog.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            if (positiveText != null && !positiveText.isEmpty()) {
                alertDialog.setPositiveButton(positiveText, cb_positive);
            }
            alert = alertDialog.create();
            alert.show();
        });
    }

    private void dismissAlert() {
        runOnUiThread(() -> {
            if (alert != null)
                alert.dismiss();
        });
    }

    /***
     * 点击事件
     *
     * @param v 点击的视图
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // 修改停车场
        if (id == R.id.tv_lotName || id == R.id.bt_select_lot) {
            Log.e("巡检打单界面", "点击了tv_lotName");
            // Requests the page held in currentPage, so the popup reopens on the last page viewed.
            presenter.getLots(location, currentPage);
        } else if (id == R.id.ibt_return) {
            Log.e("巡检打单界面", "点击了ibt_return");
            finish();
        } else if (id == R.id.bt_next) {
            Log.e("巡检打单界面", "点击了bt_next");
            // Requests the next record using the shown spot id and the current order flag.
            presenter.getPatrolPrintInfo(lotId, spotId, isReverse);
        } else if (id == R.id.bt_reprint) {// 重打按钮
            Log.e("巡检打单界面", "点击了bt_reprint");
            // printing is checked and set here on the UI thread but cleared on the worker thread
            // by each print path. A tap during a print therefore only shows a toast.
            if (printing) {
                Toast.makeText(this, "打印中，请稍后再试", Toast.LENGTH_SHORT).show();
                return;
            }
            printing = true;
            showAnyLoading("正在打印...");
            disableBtn(bt_next);
            disableBtn(bt_reprint);
            new Thread(() -> {
                // BTPrint handles its own toasts, clears printing, and either uploads or
                // re-enables the buttons. Only the loading dialog is closed here.
                if (currPrinterAddress != null && !currPrinterAddress.isEmpty() && !currPrinterAddress.equals("OFF")) { // 蓝牙打印
                    BTPrint(currPrinterAddress);
                    dismissLoading();
                } else { // 机器打印
                    // A false result means either that no print service is connected or that a
                    // PrinterManager page failed. In both cases the buttons are re-enabled so the
                    // user can try again.
                    Boolean isOk = printEachOne();
                    Log.e("点击打印小票", "完成打印");
                    if (isOk) {
                        presenter.uploadPrintInfo(this.printInfo.getRecordId());
                    } else {
                        // 关掉提示（打印机报错时已提示原因）
                        if (!baseApp.isAidl()) alertText("警告", "当前未检测到打印设备！");
                        dismissLoading();
                        enablePrintBtns();
                    }
                }
            }).start();
        } else if (id == R.id.bt_detail) { // 查看详情
            Log.e("巡检打单界面", "点击了bt_detail");
            Intent intent = new Intent(this, ParkingPayActivity.class);
            intent.putExtra("recordId", printInfo.getRecordId());
            // Request code 2. onActivityResult ignores request codes and reacts only to result
            // codes.
            startActivityForResult(intent, 2);
        } else if (id == R.id.bt_no_car) { // 传递无车信号
            Log.e("巡检打单界面", "点击了bt_no_car");
            // After confirmation the photo screen opens with isEnd set. Its result code decides in
            // onActivityResult whether the spot is reloaded.
            alertText("确认", "是否确认当前泊位为空闲状态", true, "确认", (dialog, which) -> {
                        // 跳转到拍照界面
                        Intent intent = new Intent(this, PlatePhotoTakeActivity.class);
                        intent.putExtra("recordId", printInfo.getRecordId());
                        intent.putExtra("spotId", spotId);
                        intent.putExtra("isEnd", true);
                        startActivityForResult(intent, 1);
                    }
            );
        } else if (id == R.id.tv_pp_sort) {// 更换顺序
            Log.e("巡检打单界面", "点击了tv_pp_sort");
            // Flips isReverse and its label in one expression, then requests with an empty spot id
            // in the new order.
            tv_pp_sort.setText((isReverse = !isReverse) ? "倒序" : "正序");
            presenter.getPatrolPrintInfo(lotId, "", isReverse);
        } else if (id == R.id.tv_plate_no) { // 修车牌
            Log.e("巡检打单界面", "点击了tv_plate_no");
            // Editing needs a recognised plate; showPrintInfo also makes the plate untappable when
            // it is empty.
            if (printInfo.getPlateNumber().isEmpty()) return;
            // 跳转到修车牌界面
            Intent intent = new Intent(this, InputPlateNoActivity.class);
            intent.putExtra("recordId", printInfo.getRecordId());
            intent.putExtra("spotId", spotId);
            startActivityForResult(intent, 1);
        }
    }


    private String getValueForKey(String key) {
        // Maps a template key to the text printed for it. Values come from printInfo, the ticket
        // template or the cashier job number; printTime is the current time, and any unknown key
        // gives an empty string. ticketTitle falls back to the ticket_title string resource when
        // the template header is null or empty.
        switch (key) {
            case "parkingLotName":
                return printInfo.getParkingLotName();
            case "spotId":
                return printInfo.getSpotId();
            case "plateNumber":
                return printInfo.getPlateNumber();
            case "inTime":
                return printInfo.getInTime();
            case "vehicleType":
                return printInfo.getVehicleType();
            case "printTime":
                return Constant.SDF_SHORT.format(new Date());
            case "ticketTitle":
                return ticket.getHeaderTitle() != null && !ticket.getHeaderTitle().isEmpty() ? ticket.getHeaderTitle() : getResources().getString(R.string.ticket_title);
            case "plateArrear":
                return printInfo.getPlateArrear();
            case "chargeCodeTitle":
                return ticket.getChargeCodeTitle();
            case "parkType":
                return ZHUtil.zhSpecialFlag(printInfo.getSpecialFlag());
            case "chargeParty":
                return ticket.getChargeParty();
            case "serviceTel":
                return ticket.getServiceTel();
            case "officialText":
                return ticket.getOfficialText();
            case "disclaimer":
                return ticket.getDisclaimer();
            case "cashier":
                return cashierId;
            default:
                return "";
        }
    }

    /**
     * Gives the characters per Bluetooth line for each text type, fewer for larger types.
     * getStringArr doubles this into a width budget in which wide characters count twice.
     */
    private int getLineWordCountByFontSize(BTPrintType btPrintType) {
        switch (btPrintType) {
            case EXTRA:
                return 24;
            case TEXT:
                return 16;
            case TITLE:
                return 12;
            default:
                return 8;
        }
    }

    /**
     * Wraps text into print lines. Characters above 255 count 2 units and others 1, against a
     * budget of twice the per-line count; a wide character that would take only the last free unit
     * moves to the next line. With TEXT (16, budget 32), 40 ASCII characters give a 32-character
     * line and an 8-character line, and 20 wide characters give 16 and 4.
     */
    public ArrayList<BluetoothPrintItem> getStringArr(String str, BTPrintType fontSize) {
        int wordCountPerLine = getLineWordCountByFontSize(fontSize);
        int wordCountPerLine2px = wordCountPerLine * 2;
        ArrayList<BluetoothPrintItem> strArr = new ArrayList<>();
        int i = 0;
        int len = str.length();
        // The loop compares remaining characters, not units. A tail of at most wordCountPerLine
        // characters becomes one line without measuring, and it always fits, since even all-wide
        // it stays within the budget.
        while (len - i > wordCountPerLine) {
            // 通过for循环查找
            StringBuilder sb = new StringBuilder();
            int j;
            for (j = 0; j < wordCountPerLine2px && i < len; i++) {
                char c = str.charAt(i);
                if (c > 255) {
                    if (j == wordCountPerLine2px - 1)
                        break;
                    j += 2;
                } else
                    j++;
                sb.append(c);
            }
            strArr.add(new BluetoothPrintItem(sb.toString(), fontSize));
        }
        if (i < len) {
            // A tail that is only a single full stop is dropped, so it never prints alone on its
            // own line.
            String lastStr = str.substring(i, len);
            // 末尾只剩单独的 "。" 或 "." 时不再单独成行
            if (!lastStr.equals("。") && !lastStr.equals(".")) {
                strArr.add(new BluetoothPrintItem(str.substring(i, len), fontSize));
            }
        }
        return strArr;
    }

    public ArrayList<BluetoothPrintItem> getBluetoothPrintList() {
        // Builds the Bluetooth ticket as items in the template's key order, skipping disabled
        // keys. The title starts at 192 minus 16 per character, so an 8-character title starts at
        // 64.
        ArrayList<BluetoothPrintItem> list = new ArrayList<>();
        // Title
        list.add(new BluetoothPrintItem(getValueForKey("ticketTitle"), BTPrintType.TITLE, 192 - getValueForKey("ticketTitle").length() * 16));

        // Content
        for (Ticket.PrintKeyItem item : ticket.getPrintKeyOrder()) {
            if (!item.isEnable()) continue;
            String key = item.getKey();
            if (key.equals("parkType")) {
                list.add(new BluetoothPrintItem(getValueForKey(key), BTPrintType.TITLE));
            } else if (key.equals("chargeCodeTitle")) {
                list.add(new BluetoothPrintItem(getValueForKey(key), BTPrintType.TITLE));
            } else if (key.equals("chargeCode")) {
                // The charge QR offset grows with code length, 320 per 100 characters, so a
                // 50-character code gives 160. A later officialCode item reuses this value, or 320
                // if no chargeCode came before it.
                baseOffset = Math.round(printInfo.getWechatCode().length() * 320 / 100.0f);
                list.add(new BluetoothPrintItem(printInfo.getWechatCode(), BTPrintType.QRCODE, 0, baseOffset));
            } else if (key.equals("officialText")) {
                list.addAll(getStringArr(getValueForKey(key), BTPrintType.TITLE));
            } else if (key.equals("officialCode")) {
                String code = ticket.getOfficialCode();
                if (code != null && !code.equals("")) {
                    list.add(new BluetoothPrintItem(code, BTPrintType.QRCODE, 0, baseOffset));
                }
            } else {
                // For a disclaimer, spaces are removed and each newline-separated part is wrapped
                // at TEXT width between two rule items. Every other key prints as title：value,
                // wrapped at TEXT width.
                String title = item.getTitle();
                if (key.equals("disclaimer")) {
                    if (getValueForKey(key) != null && !getValueForKey(key).equals("")) {
                        String stringValue = getValueForKey(key).replace(" ", "");
                        list.add(new BluetoothPrintItem("", BTPrintType.LINE));
                        list.add(new BluetoothPrintItem(title, BTPrintType.TEXT));
                        String[] disclaimerArr = stringValue.split("\n");
                        for (String _item : disclaimerArr) {
                            if (_item != null && !_item.equals(""))
                                list.addAll(getStringArr(_item, BTPrintType.TEXT));
                        }
                        list.add(new BluetoothPrintItem("", BTPrintType.LINE));
                    }
                } else
                    list.addAll(getStringArr(title + "：" + getValueForKey(key), BTPrintType.TEXT));
            }
        }
        return list;
    }

    /**
     * Runs on the worker thread started in onClick. It connects, lays every item out on one page
     * whose height is the sum of the item y offsets plus 150, prints, reads the status and
     * disconnects. Each outcome clears printing; only status 0 leads to uploadPrintInfo, and every
     * other outcome re-enables the print buttons.
     */
    public void BTPrint(String printerAddress) {
        zpBluetoothPrinter printer = new zpBluetoothPrinter(PatrolPrintActivity.this);
        if (printer.connect(printerAddress)) {
            ArrayList<BluetoothPrintItem> printItemArr = getBluetoothPrintList();
            if (printItemArr != null && printItemArr.size() != 0) {
                int y = 0;
                // 计算目标图片的高度
                int height = 0;
                for (BluetoothPrintItem item : printItemArr) {
                    height += item.getYOffset();
                }
                height += 150;
                // 384 is the page width; rule lines are also drawn out to x 384.
                printer.pageSetup(384, height);
                for (BluetoothPrintItem item : printItemArr) {
                    if (item.isCode()) {
                        int scaleRate = 3;
                        if (baseLen != -1) {
                            // With baseLen set, the scale is the whole-number ratio baseLen / text
                            // length times 3, clamped to 1..6 below. For example, baseLen 100 and
                            // a 40-character code give 2 × 3 = 6.
                            scaleRate = (int) Math.floor(baseLen / (float) item.getText().length()) * 3;
                        }
                        // 确保缩放倍数在1-6之间
                        scaleRate = Math.min(Math.max(1, scaleRate), 6);
                        Log.e("测试===========>", "BTPrint: " + item.getText().length() + "  " + baseLen + "  " + scaleRate);
                        // A code is drawn 10 below the cursor, and the cursor then moves by the
                        // item's y offset plus the same 10.
                        printer.drawQrCode(item.getXOffset(), y + 10, item.getText(), 0, scaleRate, 0);
                        y += (item.getYOffset() + 10);
                    } else {
                        // A font size of -1 marks a rule item rather than text.
                        if (item.getFontSize() == -1) {
                            printer.drawLine(2, item.getXOffset(), y + 5, 384, y, true);
                            y += (item.getYOffset() + 5);
                        } else {
                            int addY = 0;
                            // Sizes 3 and above are drawn 10 lower, and the same 10 is added to
                            // the cursor.
                            if (item.getFontSize() >= 3) {
                                addY = 10;
                            }
                            printer.drawText(item.getXOffset(), y + addY, item.getText(), item.getFontSize(), 0, 0, false, false);
                            y += (item.getYOffset() + addY);
                        }
                    }

                }
                printer.print(0, 0);
                printer.printerStatus();
                // The status is read after printing. -1, 1 and 2 give error toasts and 0 a success
                // toast; any other value shows nothing but still counts as failure below.
                int status = printer.GetStatus();
                runOnUiThread(() -> {
                    if (status == -1)
                        Toast.makeText(PatrolPrintActivity.this, "获取状态异常！", Toast.LENGTH_LONG).show();
                    if (status == 1)
                        Toast.makeText(PatrolPrintActivity.this, "缺纸！", Toast.LENGTH_LONG).show();
                    if (status == 2)
                        Toast.makeText(PatrolPrintActivity.this, "纸盖已打开！", Toast.LENGTH_LONG).show();
                    if (status == 0)
                        Toast.makeText(PatrolPrintActivity.this, "打印成功！", Toast.LENGTH_LONG).show();
                });
                printer.disconnect();
                // printing is cleared before the upload. On success the reprint button stays
                // disabled, because only the failure branches call enablePrintBtns.
                printing = false;
                if (status == 0)
                    presenter.uploadPrintInfo(this.printInfo.getRecordId());
                else
                    enablePrintBtns();
            } else {
                runOnUiThread(() -> {
                    Toast.makeText(PatrolPrintActivity.this, "未获取到有效打印内容", Toast.LENGTH_SHORT).show();
                });
                printing = false;
                enablePrintBtns();
            }
        } else {
            runOnUiThread(() -> {
                Toast.makeText(PatrolPrintActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            });
            printing = false;
            enablePrintBtns();
        }

    }

    /**
     * Prints on the built-in printer and reports whether it succeeded. With no print service
     * connected it clears printing and returns false; otherwise it runs one of two paths chosen by
     * the print type and returns true for any other type. The officialCode bitmap is generated
     * before the connection check.
     */
    public Boolean printEachOne() {
        String code = ticket.getOfficialCode();
        Bitmap bitmap = code != null && !code.equals("") ? BitmapUtil.generateBitmap(ticket.getOfficialCode(), 9, 384, 384) : null;
        if (!baseApp.isAidl()) {
            printing = false;
            // 没有连接设备
            return false;
        }
        if (baseApp.getPrintType().equals("SUNMI")) {
            Log.e("商米", "商米商米");
            AidlUtil printer = AidlUtil.getInstance();
            // This path sends text and QR codes through AidlUtil and has no status to check, so it
            // always reports success.
            printer.printNLine(1);
            // 打印标题
            printer.printText(getValueForKey("ticketTitle") + "\n", 36, true, false, 1);
            printer.printNLine(1);
            for (Ticket.PrintKeyItem item : ticket.getPrintKeyOrder()) {
                if (!item.isEnable()) continue;
                String key = item.getKey();
                String title = item.getTitle();
                if (key.equals("parkType")) {
                    printer.printText(getValueForKey(key) + "\n", 30, true, false);
                } else if (key.equals("chargeCodeTitle")) {
                    printer.printText(getValueForKey(key) + "\n", 36, true, false);
                } else if (key.equals("chargeCode")) {
                    printer.printNLine(1);
                    printer.printQr(printInfo.getWechatCode(), 6, 3);
                    printer.printNLine(1);
                } else if (key.equals("officialCode")) {
                    if (code != null && !code.isEmpty()) {// 订单二维码
                        printer.printNLine(1);
                        printer.printQr(code, 8, 3);
                        printer.printNLine(1);
                    }
                } else if (key.equals("officialText")) {// 正文文字  判断一下如果\n则另起一行打印 商米自动换行
                    printer.printText(getValueForKey(key) + "\n", 30, true, false);
                } else if (key.equals("disclaimer")) { // 免责声明
                    if (getValueForKey(key) != null && !getValueForKey(key).isEmpty()) { // 单独打印免责声明
                        printer.printNLine(1);
                        printer.printText("------------------------------\n", 25, true, false, 1);
                        printer.printText(title + "\n", 20, true, false);
                        printer.printText(getValueForKey(key) + "\n", 20, true, false); //正文字号要更小一点
                        printer.printText("------------------------------\n", 25, true, false, 1);
                        printer.printNLine(1);
                    }
                } else {
                    // 当前种类之外的正常信息打印
                    printer.printText(title + "：" + getValueForKey(key) + "\n", 25, true, false);
                }
            }
            // Three blank lines move the paper past the end of the ticket before printing is
            // cleared.
            printer.printNLine(3);
            printing = false;
        } else if (baseApp.getPrintType().equals("UBX")) {
            Log.e("优博讯的机子", "优博讯的机子");
            boolean printed = true; // 每一页都打印成功
            // This path lays text out on PrinterManager pages. PrintY is the running y position,
            // and each draw call's return value is added to it. Plain lines collect in printSB,
            // and printAndClear flushes them before any item with its own font or layout.
            printer.setGrayLevel(0x2);
            printer.setupPage(384, -1);
            int PrintY = 0;
            // The title starts at 192 minus 17 per character, near the centre of the 384-wide
            // page, so 8 characters start at 56.
            PrintY += printer.drawText(getValueForKey("ticketTitle"), 192 - getValueForKey("ticketTitle").length() * 17, PrintY, "arial", 36, true, false, 0);
            StringBuffer printSB = new StringBuffer();
            // The charge QR bitmap is generated once; if it comes back null, the chargeCode key is
            // skipped.
            Bitmap wechatCode = BitmapUtil.generateBitmap(printInfo.getWechatCode(), 9, 384, 384);
            for (Ticket.PrintKeyItem item : ticket.getPrintKeyOrder()) {
                if (!item.isEnable()) continue;
                String key = item.getKey();
                String title = item.getTitle();
                if (key.equals("parkType")) {
                    if (getValueForKey(key).isEmpty()) continue;
                    PrintY += printAndClear(printSB, printer, PrintY);
                    PrintY += printer.drawText(getValueForKey(key), 0, PrintY, "arial", 32, false, false, 0);
                } else if (key.equals("chargeCodeTitle")) {
                    if (getValueForKey(key).isEmpty()) continue;
                    PrintY += printAndClear(printSB, printer, PrintY);
                    PrintY += printer.drawText(getValueForKey(key), 0, PrintY, "arial", 36, true, false, 0);
                } else if (key.equals("chargeCode")) {
                    if (wechatCode == null) continue;
                    // A QR code gets its own page. Pending text is drawn and that page printed,
                    // the bitmap is printed on a fresh page, and a new page is set up with PrintY
                    // back at 0. Every printPage status is ANDed into printed.
                    printAndClear(printSB, printer, PrintY);
                    PrintY = 0;
                    printed &= showErr4uPrinter(printer.printPage(0));
                    printer.setupPage(384, -1);
                    printer.drawBitmap(wechatCode, 0, 0);
                    printed &= showErr4uPrinter(printer.printPage(0));
                    printer.setupPage(384, -1);
                } else if (key.equals("disclaimer")) { // 免责声明
                    if (getValueForKey(key).isEmpty()) continue;
                    PrintY += printAndClear(printSB, printer, PrintY);
                    // The disclaimer is framed by dashed lines and drawn as one block at size 22.
                    // The buffer is then emptied for later keys.
                    printSB.append("------------------------------------------" + "\n");
                    printSB.append("免责声明：" + "\n");
                    printSB.append(getValueForKey(key)).append("\n\n");
                    printSB.append("------------------------------------------" + "\n");
                    PrintY += printer.drawTextEx(printSB.toString(), 0, PrintY, 384, -1, "arial", 22, 0, 1, 0);
                    printSB.delete(0, printSB.length());
                } else if (key.equals("officialText")) {
                    // 正文文字
                    if (getValueForKey(key).isEmpty()) continue;
                    PrintY += printAndClear(printSB, printer, PrintY);
                    PrintY += printer.drawTextEx(getValueForKey(key), 0, PrintY, 384, -1, "arial", 26, 0, 0, 0);
                } else if (key.equals("officialCode")) {
                    if (bitmap == null) continue;
                    printAndClear(printSB, printer, PrintY);
                    PrintY = 0;
                    printed &= showErr4uPrinter(printer.printPage(0));
                    printer.setupPage(384, -1);
                    printer.drawBitmap(bitmap, 0, 0);
                    printed &= showErr4uPrinter(printer.printPage(0));
                    printer.setupPage(384, -1);
                } else {
                    // 当前种类之外的正常信息打印
                    printSB.append(title).append("：").append(getValueForKey(key)).append("\n");
                }
            }
            // Remaining buffered lines are drawn, four blank lines are added and the last page is
            // printed. Its status joins the others in the result.
            if (!printSB.toString().isEmpty())
                PrintY += printer.drawTextEx(printSB.toString(), 0, PrintY, 384, -1, "arial", 26, 0, 0, 0);
            printer.drawTextEx("\n\n\n\n", 0, PrintY, 384, -1, "arial", 22, 0, 0, 0);
            printed &= showErr4uPrinter(printer.printPage(0));
            return printed;
        }
        return true;
    }

    /**
     * Clears printing and turns a printPage status into an alert. It returns false for the six
     * listed error codes and true for PRNSTS_OK or any unlisted value.
     */
    public boolean showErr4uPrinter(int printSts) {

        printing = false;
        switch (printSts) {
            case PRNSTS_BUSY:
                alertText("打印失败", "The printer is currently busy");
                break;
            case PRNSTS_ERR:
                alertText("打印失败", "The printer unknow error");
                break;
            case PRNSTS_ERR_DRIVER:
                alertText("打印失败", "The printer driver error");
                break;
            case PRNSTS_OUT_OF_PAPER:
                alertText("打印失败", "The printer is out of paper");
                break;
            case PRNSTS_OVER_HEAT:
                alertText("打印失败", "The printer is over heat");
                break;

            case PRNSTS_UNDER_VOLTAGE:
                alertText("打印失败", "The printer is under voltage");
                break;
            case PRNSTS_OK:
            default:
                return true;
        }
        return false;
    }

    /**
     * Works like showLoading with a title chosen by the caller. If a dialog is already showing,
     * nothing changes, including its title.
     */
    private void showAnyLoading(final String title) {
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText(title);
                loadingDialog.show();
            }
        });
    }

    /**
     * 打印并清空字符串缓存
     *
     * @param sb      字符串缓存
     * @param printer 打印机
     * @param PrintY  本次打印的起始y坐标
     * @return 打印完成后的y坐标的偏移量
     */
    private int printAndClear(StringBuffer sb, PrinterManager printer, int PrintY) {
        // 判空
        if (!sb.toString().isEmpty()) {
            // 删除最后一个换行符 以满足后续getY的值准确
            sb.delete(sb.length() - 1, sb.length());
            // Drawn at size 26 across the 384-wide page. Callers add the returned height to
            // PrintY, and an empty buffer returns 0 without drawing.
            int y = printer.drawTextEx(sb.toString(), 0, PrintY, 384, -1, "arial", 26, 0, 0, 0);
            sb.delete(0, sb.length());
            return y;
        }
        return 0;
    }


    @Override
    public Context getContext() {
        // Returns the activity itself; showPrintInfo passes it to Glide as the load context.
        return this;
    }
}
