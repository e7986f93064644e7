/*
 * Shows one parking spot's detail and the actions an attendant can take on it. onCreate reads the
 * id and spotId extras and has SpaceDetailPresenter fetch the spot. setSpotInfo stores the result
 * in parkingSpot, which showView, the click handlers and onActivityResult all read, so it must be
 * set before any of them runs. showView switches among three status panels and, for occupied
 * states, starts a background thread that refreshes the elapsed parking time every second while
 * the shared timerRun flag stays true. Child screens return through onActivityResult, which
 * branches on the result code and usually re-requests the spot detail afterwards.
 */
package com.dorreno.pos.pages.spaceDetail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.common.net.NoSSL;
import com.dorreno.pos.common.net.OkHttpUrlLoader;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.AutoWrapLineLayout;
import com.dorreno.pos.pages.commonPhotoTake.CommonPhotoTakeActivity;
import com.dorreno.pos.pages.failureReport.FailureReportActivity;
import com.dorreno.pos.pages.inputPlateNo.InputPlateNoActivity;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.parkingOrder.ParkingOrderActivity;
import com.dorreno.pos.pages.parkingPay.ParkingPayActivity;
import com.dorreno.pos.pages.parkingRecord.ParkingRecordActivity;
import com.dorreno.pos.pages.pictureView.PictureViewActivity;
import com.dorreno.pos.pages.plateArrearsOrder.PlateArrearsOrderActivity;
import com.dorreno.pos.pages.platePhotoTake.PlatePhotoTakeActivity;
import com.dorreno.pos.pages.printTicket.PrintTicketActivity;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.Logger;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One click listener serves every button, both plate rows and nothing else registered in initView,
 * so onClick dispatches on the clicked view's id.
 */
public class SpaceDetailActivity extends AppCompatActivity implements SpaceDetailContract.View, View.OnClickListener {
    private LoadingDialog loadingDialog;
    /**
     * Attached in onCreate before the first request and detached in onDestroy.
     */
    SpaceDetailPresenter presenter;
    private TextView tv_parkingSpaceName, tv_plateNumber_unrecorded;
    private TextView tv_start_time_recorded, tv_during_recorded,tv_plateNumber_recorded;
    private TextView tv_during_unrecorded,tv_start_time_unrecorded;
    private LinearLayout ll_status_recorded,ll_status_unrecorded,ll_status_free;
    private LinearLayout ll_plateNumber_unrecorded;
    private TextView tv_inType_recorded,tv_car_type_recorded,tv_entryTime_recorded,tv_entryType_recorded,tv_ticketPrintTime_recorded;
    private AutoWrapLineLayout awll_space_detail_plates;
    private LinearLayout ll_plate_arrears;
    private TextView tv_plate_arrears_recorded;
    LinearLayout ll_plateNumber;
    /**
     * Internal spot identifier, first taken from the intent and then replaced in setSpotInfo by
     * the loaded spot's id. Presenter calls and most child screens receive it together with
     * spotId.
     */
    private String id;
    /**
     * Spot code shown in the title bar and forwarded to child screens. It is never reassigned
     * after onCreate.
     */
    private String spotId;
    /**
     * Written on the timer thread and read on the UI thread inside showDuringTime's posted
     * runnable.
     */
    private String duringTime;
    /**
     * Loop condition for every timer thread. showView sets it true for occupied states and false
     * for free ones, and pause, stop and destroy clear it, so a running loop exits after its
     * current one-second sleep.
     */
    private boolean timerRun = false;
    private ParkingSpot parkingSpot;
    /**
     * Set only when the user confirms the spot is occupied. The next unrecorded or wait showView
     * consumes it by opening plate entry once, and a payment result also clears it.
     */
    private boolean isManual = false;
    /**
     * Side length in pixels of each thumbnail and of the add-photo button. It starts as a raw 106,
     * and initView replaces it with 106 dp converted for the screen.
     */
    private int IMAGE_SIZE = 106;
    /**
     * A single builder is reused for every dialog, so each show() uses whatever title, message and
     * buttons were set on it just before.
     */
    private AlertDialog.Builder alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space_detail);
        Toolbar toolbar = findViewById(R.id.space_detail_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The presenter must be attached before getSpotDetail at the end of onCreate issues the
        // first request.
        presenter = new SpaceDetailPresenter();
        presenter.attachView(this);
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        Intent intent = getIntent();
        spotId = intent.getStringExtra("spotId");
        id = intent.getStringExtra("id");
        // With SSL turned off, Glide's GlideUrl-to-stream loader is replaced by an OkHttp-based
        // loader built on NoSSL's client. The thumbnail loads in addImageView then go through that
        // client.
        if(!Constant.USE_SSL){
            Glide.get(this)
                    .getRegistry()
                    .replace(
                            GlideUrl.class,
                            InputStream.class,
                            new OkHttpUrlLoader.Factory(NoSSL.getNoSSLClient()));
        }
        // initView has to run first because it is what assigns tv_parkingSpaceName.
        initView();
        tv_parkingSpaceName.setText(spotId);
        // The spot code is shown at once while the full detail is requested with both identifiers.
        presenter.getSpotDetail(id,spotId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets any running timer loop finish after its next sleep.
        timerRun = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        timerRun = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        timerRun = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.space_detail_toolbar, menu);
        return true;
    }

    @Override
    public void tokenExpired() {
        // The dialog cannot be cancelled. Its only button starts LoginActivity with CLEAR_TASK and
        // NEW_TASK, which replaces the whole task stack, this screen included.
        alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent=new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void setSpotInfo(ParkingSpot spot) {
        parkingSpot=spot;
        id = spot.getId();
    }

    @Override
    public ParkingSpot getSpotInfo() {
        return parkingSpot;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item reports itself handled. The orders and records screens get both identifiers,
        // while the failure report gets only spotId.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }else if(item.getItemId()==R.id.menu_item_parking_orders){
            Intent intent = new Intent(this,ParkingOrderActivity.class);
            intent.putExtra("spotId",spotId);
            intent.putExtra("id",id);
            startActivity(intent);
            return true;
        }else if(item.getItemId()==R.id.menu_item_parking_records){
            Intent intent = new Intent(this, ParkingRecordActivity.class);
            intent.putExtra("spotId",spotId);
            intent.putExtra("id",id);
            startActivity(intent);
            return true;
        }else if(item.getItemId()==R.id.menu_item_failure_report){
            Intent intent =new Intent(this,FailureReportActivity.class);
            intent.putExtra("spotId",spotId);
            startActivity(intent);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code the child set, not on the request code. A non-empty plate
        // that differs from the current one is stored and a ticket printed; either way the
        // recorded panel is shown and the detail is refetched at the end.
        if (resultCode == 1) {//记录车牌
            String plateNumber = data.getStringExtra("plateNumber");
            if(plateNumber!=null&&!plateNumber.equals("")&&!plateNumber.equals(parkingSpot.getPlateNo())){
                parkingSpot.setPlateNo(plateNumber);
                printTicket();
            }
            showView("recorded");
        } else  if (resultCode == 2) {//结算
            isManual=false;
            if("cash".equals(data.getStringExtra("payment"))){//即时现金支付，发送车位状态校准
                presenter.correctStatus(id,0);
            }
        } else  if (resultCode == 3) {
        } else if (resultCode == 7) {//更换车辆

            // Car-change result. The returned JSON string is parsed into a new spot that is
            // stored, shown and printed. The early return skips the refetch, and a parse failure
            // is only printed.
            String objStr=data.getStringExtra("objStr");
            try {
                JSONObject jsonObject=new JSONObject(objStr);
                ParkingSpot parkingSpot=Utility.getInstance().parseSpotInfo(jsonObject);
                setSpotInfo(parkingSpot);
                showView(parkingSpot.getStatus());
                printTicket();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // Results 1, 2, 3 and every other code, including 0 from a cancelled child, end here and
        // reload the spot.
        presenter.getSpotDetail(id,spotId);
    }

    @Override
    public void initView() {
        // Both plate rows, recorded and unrecorded, lead to the same plate-change flow as the
        // record-plate button.
        ll_plateNumber = findViewById(R.id.ll_plateNumber);
        ll_plateNumber.setClickable(true);
        ll_plateNumber.setOnClickListener(this);
        ll_plateNumber_unrecorded= findViewById(R.id.ll_plateNumber_unrecorded);
        ll_plateNumber_unrecorded.setClickable(true);
        ll_plateNumber_unrecorded.setOnClickListener(this);

        tv_during_recorded = findViewById(R.id.tv_space_detail_during);
        tv_during_unrecorded= findViewById(R.id.tv_space_detail_during_unrecorded);
        tv_parkingSpaceName = findViewById(R.id.tv_parking_spaceName);
        tv_plateNumber_recorded =  findViewById(R.id.tv_plateNumber);
        tv_plateNumber_unrecorded =  findViewById(R.id.tv_plateNumber_unrecorded);

        tv_start_time_recorded = findViewById(R.id.tv_start_time_recorded);
        tv_start_time_unrecorded = findViewById(R.id.tv_start_time_unrecorded);

        ll_status_recorded = findViewById(R.id.ll_status_recorded);
        ll_status_unrecorded= findViewById(R.id.ll_status_unrecorded);
        ll_status_free= findViewById(R.id.ll_status_free);
        tv_inType_recorded = findViewById(R.id.tv_inType_recorded);
        tv_car_type_recorded = findViewById(R.id.tv_car_type_recorded);
        tv_entryTime_recorded = findViewById(R.id.tv_entryTime_recorded);
        tv_entryType_recorded = findViewById(R.id.tv_entryType_recorded);
        tv_ticketPrintTime_recorded = findViewById(R.id.tv_ticketPrintTime_recorded);
        awll_space_detail_plates = findViewById(R.id.awll_space_detail_plates);
        ll_plate_arrears=findViewById(R.id.ll_plate_arrears);
        tv_plate_arrears_recorded=findViewById(R.id.tv_plate_arrears_recorded);

        Button bt_end_parking = findViewById(R.id.bt_end_parking);
        Button bt_record_plateNo = findViewById(R.id.bt_record_plateNo);
        Button bt_print_bill = findViewById(R.id.bt_print_bill);
        Button bt_settle_account = findViewById(R.id.bt_settle_account);
        Button bt_start_parking = findViewById(R.id.bt_start_parking);
        Button bt_car_out = findViewById(R.id.bt_car_out);
        Button bt_recover= findViewById(R.id.bt_recover);
        Button bt_car_change= findViewById(R.id.bt_car_change);
        bt_end_parking.setOnClickListener(this);
        bt_record_plateNo.setOnClickListener(this);
        bt_print_bill.setOnClickListener(this);
        bt_settle_account.setOnClickListener(this);
        bt_start_parking.setOnClickListener(this);
        bt_car_out.setOnClickListener(this);
        bt_recover.setOnClickListener(this);
        bt_car_change.setOnClickListener(this);

        // Needs the activity's display metrics. At density 2.0 this gives 106 × 2 + 0.5 = 212.5,
        // truncated to 212 pixels.
        IMAGE_SIZE = dp2px(this,106);
    }

    @Override
    public void showView(String spotStatus) {
        // Dereferences parkingSpot, so setSpotInfo must have run before any call to showView.
        Log.e("showView ========-> ",parkingSpot.getTicketPrintTime());

        // A status string matching no case leaves the panels and the timer exactly as they were.
        switch (spotStatus) {
            case "recorded":
                ll_status_recorded.setVisibility(View.VISIBLE);
                ll_status_unrecorded.setVisibility(View.GONE);
                ll_status_free.setVisibility(View.GONE);
                
                tv_car_type_recorded.setText(parkingSpot.getCarType());
                tv_start_time_recorded.setText(parkingSpot.getInTime());

                tv_inType_recorded.setText(parkingSpot.getInType());
                tv_entryTime_recorded.setText(parkingSpot.getEntryTime());
                tv_entryType_recorded.setText(parkingSpot.getEntryType());
                tv_ticketPrintTime_recorded.setText(parkingSpot.getTicketPrintTime());

                // The value is stored in hundredths and shown with two decimals, so 1250 becomes
                // 12.50 behind the currency sign. Zero or less hides the arrears row.
                Integer plate_arrears=parkingSpot.getPlateArrears();
                if(plate_arrears>0){
                    DecimalFormat df = new DecimalFormat("0.00");
                    tv_plate_arrears_recorded.setText(String.format("￥%s", df.format((double) plate_arrears / 100)));
                    ll_plate_arrears.setVisibility(View.VISIBLE);
                }else{
                    ll_plate_arrears.setVisibility(View.GONE);
                }

                // Inserts a middle dot after the first two characters, so "AB12345" is shown as
                // "AB·12345". This requires a plate of at least two characters.
                String plateNo=parkingSpot.getPlateNo();
                String plateHead=plateNo.substring(0,2)+"·";
                String plateTail=plateNo.substring(2);

                int plateColor=parkingSpot.getPlateColor();
                Log.e("plateColor  ===>",plateColor+"");

                // The background is picked by plate color code. Codes 2, 3 and 5 also set the
                // plate text to black.
                ll_plateNumber.setBackground(getPlateNumberBackground(plateColor));
                if(plateColor==2||plateColor==3||plateColor==5){
                    tv_plateNumber_recorded.setTextColor(Color.parseColor("#000000"));
                }
                tv_plateNumber_recorded.setText(String.format("%s%s", plateHead,plateTail));
                // Rebuilds the thumbnail strip from the patrol image URLs on each recorded
                // refresh.
                addImageView(parkingSpot.getPatrolImages());

                // The flag must be true before timer() starts, or the new thread's loop exits
                // immediately.
                timerRun = true;
                timer();
                break;
            // Both statuses share the unrecorded panel and its elapsed-time counter.
            case "unrecord":
            case "wait":
                ll_status_recorded.setVisibility(View.GONE);
                ll_status_unrecorded.setVisibility(View.VISIBLE);
                ll_status_free.setVisibility(View.GONE);

                tv_start_time_unrecorded.setText(String.format("驶入时间：%s", parkingSpot.getInTime()));
                tv_plateNumber_unrecorded.setText("车牌未录入");
                timerRun = true;
                timer();

                // After a confirmed manual occupancy, opens plate entry once with request code 1
                // and clears the flag, so later refreshes do not reopen it.
                if(isManual){
                    Intent intent = new Intent(this,InputPlateNoActivity.class);
                    intent.putExtra("recordId",parkingSpot.getRecordId());
                    intent.putExtra("id",id);
                    intent.putExtra("spotId",spotId);
                    isManual=false;
                    startActivityForResult(intent,1);
                }
                break;
            case "free":
            case "unknown":
                ll_status_recorded.setVisibility(View.GONE);
                ll_status_unrecorded.setVisibility(View.GONE);
                ll_status_free.setVisibility(View.VISIBLE);
                // Free and unknown spots stop the counter; the free panel shows no elapsed time.
                timerRun = false;
                break;
        }
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread so the loading calls work from any thread. The isShowing checks
        // keep repeated calls from showing or dismissing twice.
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("请求中，请稍后");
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
    public void onFailed(String title,String errMsg) {
        alertText(title, errMsg);
    }

    /**
     * Informational alert with a single button that just closes it.
     */
    private void alertText(final String title, final String message){
        alertDialog.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Plate correction uses request code 1 and no car-change extra. gotoChangeCar below differs
     * only by setting isChangeCar and using request code 7.
     */
    private void gotoChangePlate() {
        Intent intent = new Intent(this, InputPlateNoActivity.class);
        intent.putExtra("recordId", parkingSpot.getRecordId());
        intent.putExtra("id", id);
        intent.putExtra("spotId", spotId);
        startActivityForResult(intent, 1);
    }

    private void gotoChangeCar() {
        Intent intent = new Intent(this, InputPlateNoActivity.class);
        intent.putExtra("recordId", parkingSpot.getRecordId());
        intent.putExtra("id", id);
        intent.putExtra("spotId", spotId);
        intent.putExtra("isChangeCar", true);
        startActivityForResult(intent, 7);
    }

    @Override
    public void onClick(View v) {
        // This local id shadows the spot-id field, so the lambdas below reach the field through
        // this.id.
        int id = v.getId();
        if (id == R.id.bt_print_bill) {
            printTicket();
        } else if (id == R.id.bt_settle_account) {
            Intent intent = new Intent(this, ParkingPayActivity.class);
            intent.putExtra("recordId", parkingSpot.getRecordId());
            startActivityForResult(intent, 2);
        } else if (id == R.id.bt_record_plateNo||id==R.id.ll_plateNumber||id==R.id.ll_plateNumber_unrecorded) {
            // When a plate already exists, the user first confirms that only the current order's
            // plate is changed. An empty plate goes straight to entry.
            if (parkingSpot.getPlateNo() != null && !parkingSpot.getPlateNo().isEmpty()) {
                alertDialog.setCancelable(false)
                        .setTitle("更改订单车牌号码")
                        .setMessage("本操作将修改当前订单的车牌号码，适用于车辆未更换，车牌号码录入错误的场景；\n如车辆实际发生更换，请驶出当前订单后重新录入。")
                        .setPositiveButton("确定", (dialog, which) -> {
                            gotoChangePlate();
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                gotoChangePlate();
            }
        } else if (id == R.id.bt_start_parking) {//车位状态校准
            // Confirming occupancy sets isManual and asks the presenter to correct the status with
            // 1. The following unrecorded or wait showView then opens plate entry.
            alertDialog.setCancelable(false)
                    .setTitle("确认")
                    .setMessage("是否确定当前泊位有车停放")
                    .setPositiveButton("确定", (dialog, which) -> {
                        isManual=true;
                        presenter.correctStatus(this.id,1);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else if (id == R.id.bt_end_parking||id==R.id.bt_car_out) {
            // End-parking and car-out share one confirmation. Confirming opens the plate photo
            // screen with isEnd set and request code 1.
            alertDialog.setCancelable(false)
                    .setTitle("确认")
                    .setMessage("是否确定当前泊位为空闲状态")
                    .setPositiveButton("确定", (dialog, which) -> {
                        Intent intent = new Intent(this, PlatePhotoTakeActivity.class);
                        intent.putExtra("recordId", parkingSpot.getRecordId());
                        intent.putExtra("id", this.id);
                        intent.putExtra("spotId", spotId);
                        intent.putExtra("isEnd", true);
                        startActivityForResult(intent, 1);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }else if (id == R.id.bt_recover) {
            // The arrears screen receives the current plate and its color code.
            Intent intent = new Intent(this, PlateArrearsOrderActivity.class);
            intent.putExtra("plateNumber", parkingSpot.getPlateNo());
            intent.putExtra("plateColor", parkingSpot.getPlateColor());
            startActivityForResult(intent, 3);
        } else if (id == R.id.bt_car_change) {//车位更换车辆
            // Confirming a car change starts plate entry in car-change mode.
            alertDialog.setCancelable(false)
                    .setTitle("确认")
                    .setMessage("是否确定当前泊位已更换车辆")
                    .setPositiveButton("确定", (dialog, which) -> {
                        gotoChangeCar();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Started without a result, so printing never triggers a refresh. The ticket is identified
     * only by the spot's order number.
     */
    private void printTicket() {
        Intent intent = new Intent(this, PrintTicketActivity.class);
        intent.putExtra("orderNo", parkingSpot.getOrderNo());
        startActivity(intent);
    }

    @Override
    public void timer() {
        // Each call starts a new thread that loops while timerRun is true. It sleeps one second
        // first, then parses the in-time with SDF_SHORT and posts the elapsed text. Parse failures
        // or a missing spot are logged and the loop continues.
        Thread timerThread = new Thread() {
            @Override
            public void run() {
                while (timerRun) {
                    try {
                        Thread.sleep(1000);
                        long startMillis = Constant.SDF_SHORT.parse(parkingSpot.getInTime()).getTime();
                        long currentMillis = System.currentTimeMillis(); //获取当前时间
                        duringTime = formatLongToTimeStr(currentMillis - startMillis);
                        showDuringTime();
                    } catch (Exception e) {
                        Logger.e("SpaceDetailActivity-timer", "catch error:" + e.getMessage());
                    }
                }
            }
        };
        timerThread.start();
    }

    /**
     * Both duration labels are updated whichever panel is visible, so switching panels shows no
     * stale value.
     */
    private void showDuringTime() {
        runOnUiThread(() ->{
            tv_during_recorded.setText(duringTime);
            tv_during_unrecorded.setText(duringTime);
        });
    }

    /**
     * Splits elapsed milliseconds into days, hours, minutes and seconds by subtracting the larger
     * units. For example, 90061000 ms is 90061 s, giving 1 day, 25 − 24 = 1 hour, 1501 − 1440 − 60
     * = 1 minute and 1 second, printed with two-digit hours, minutes and seconds.
     */
    private String formatLongToTimeStr(Long ms) {
        long second = ms / 1000;
        long days = second / 86400;
        long hour = second / 3600 - days*24 ;
        long minute = second / 60 - days*24*60 - hour*60;
        long secondOutput = second - days*24*60*60 -hour*60*60- minute * 60;
        StringBuilder sb = new StringBuilder();
        sb.append(days).append("天").append(String.format(Locale.CHINA,"%02d", (int) hour)).append("时").append(String.format(Locale.CHINA,"%02d", (int) minute)).append("分").append(String.format(Locale.CHINA,"%02d", (int) secondOutput)).append("秒");
        return sb.toString();
    }

    //根据车牌类型选择背景
    private Drawable getPlateNumberBackground(int color) {
        // Codes 5 and 6 share the green border, while 0, 1 and any unlisted code fall through to
        // blue.
        switch (color) {
            case 2:
                return getResources().getDrawable(R.drawable.border_plate_number_yellow);
            case 3:
                return getResources().getDrawable(R.drawable.border_plate_number_white);
            case 4:
                return getResources().getDrawable(R.drawable.border_plate_number_black);
            case 5:
            case 6:
                return getResources().getDrawable(R.drawable.border_plate_number_green);
            case 1:
            case 0:
            default:
                return getResources().getDrawable(R.drawable.border_plate_number_blue);
        }
    }

    /**
     * Rounds half up by adding 0.5 before truncation; at density 1.5, 106 dp gives 159.5 and so
     * 159 pixels.
     */
    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Clears and refills the strip. Null or empty URLs are skipped, each thumbnail opens a full
     * view of its own URL, and the add-photo button is always appended last.
     */
    private void addImageView(ArrayList<String> urlList) {
        if(awll_space_detail_plates==null){
            return;
        }
        awll_space_detail_plates.removeAllViews();
        for (String url : urlList) {
            if (url == null || url.equals("")) continue;
            ImageView imgView =new ImageView(this);
                imgView.setLayoutParams(new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                Log.e("url =====>",url);
                Glide.with(this)
                        .load(url)
                        .placeholder(R.drawable.load2)
                        .error(R.drawable.parking)
                        .into(imgView);
                imgView.setClickable(true);
                imgView.setOnClickListener(v->{
                    Intent intent = new Intent(this,PictureViewActivity.class);
                    intent.putExtra("imageUrl",url);
                    startActivity(intent);
                });

            awll_space_detail_plates.addView(imgView);
        }
        Button btn = new Button(this);
        btn.setLayoutParams(new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
        btn.setBackground(getResources().getDrawable(R.drawable.add_pic));
        btn.setClickable(true);
        btn.setOnClickListener(v->{
            // The watermark combines the lot name saved under "lot" (empty if absent) with the
            // spot code. The photo screen's result returns through onActivityResult's result-code
            // branches.
            SharedPreferences lotInfo = getSharedPreferences("lot", MODE_PRIVATE);
            String lotName = lotInfo.getString("lotName", "");
            ArrayList<String>waterMarks=new ArrayList<>();
            waterMarks.add("拍摄地点："+lotName+"-"+parkingSpot.getSpotId());

            Intent intent = new Intent(this,CommonPhotoTakeActivity.class);
            intent.putExtra("waterMarks",waterMarks);
            intent.putExtra("recordId",parkingSpot.getRecordId());
            intent.putExtra("uploadFlag","spaceDetail");
            startActivityForResult(intent,6);
        });
        awll_space_detail_plates.addView(btn);
    }

}
