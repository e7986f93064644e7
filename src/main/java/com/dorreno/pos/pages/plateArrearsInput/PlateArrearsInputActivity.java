/*
 * Lets the user enter a vehicle plate number on an on-screen keyboard, pick a plate color from
 * five tabs, or open a photo-capture screen whose result fills both in, then hands the confirmed
 * number and color back to the caller. Each change to plateNo goes through togglePlateBoard, which
 * posts a message to mHandler; the handler redraws the plate text through showPlateNo and rebuilds
 * the keyboard from one of three key sets chosen by the current length. showPlateNo can override
 * the chosen color when certain characters appear in the number, and showPlateType repaints the
 * tabs and then posts another keyboard refresh. On confirm, isPlateNumberValid trims or rejects
 * the text by a per-color length rule before the result is set.
 */
package com.dorreno.pos.pages.plateArrearsInput;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.plateArrearsOrder.PlateArrearsOrderActivity;
import com.dorreno.pos.pages.platePhotoTake.PlatePhotoTakeActivity;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.PlateColorMapUtil;
import com.dorreno.pos.utils.adapter.PlateNumberListViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PlateArrearsInputActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Color codes used throughout: they are written as the "plateColor" result extra, read back
     * from the photo screen's extras, and passed to PlateColorMapUtil.getMaxPNLen to cap typing
     * length.
     */
    private static final int COLOR_BLUE = 1;
    private static final int COLOR_YELLOW = 2;
    private static final int COLOR_WHITE = 3;
    private static final int COLOR_BLACK = 4;
    private static final int COLOR_GREEN = 5;

    private final String TAG = "PlateArrearsInputActivity";

    private ListView listView;
    private LinearLayout ll_plate_number;
    private AlertDialog alert;
    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertDialog;

    private TextView tv_plate_number_string, tv_tab_plate_color_blue, tv_tab_plate_color_green,
            tv_tab_plate_color_yellow, tv_tab_plate_color_white, tv_tab_plate_color_black;

    /**
     * Typed characters accumulate here; it starts empty, so the first keyboard built is the
     * EX_PROVINCE set.
     */
    private String plateNo = "";
    //车牌类别
    private int plateColor = COLOR_BLUE;//蓝牌是1
    /**
     * Set true when a color tab is tapped, and false when the photo screen returns an explicit
     * "color" extra.
     */
    private boolean isManual = true;

    /**
     * Created lazily on the first photo tap and reused afterwards; it only runs the task that
     * clears clicked.
     */
    private Timer mTimer;
    //防止拍照按钮重复点击
    private volatile boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_arrears_input);

        //返回按钮
        Toolbar toolbar = findViewById(R.id.plate_arrears_input_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView title = findViewById(R.id.tv_plate_arrears_input_title);
        title.setText("请输入");

        initView();
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        // Builds the initial keyboard for length 0.
        sendMsg(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending reset task from running after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }


    /*
        跳转到该页面之后拍照或继续输入车牌
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No extras means there is nothing to apply, for example when the returning screen set no
        // intent.
        if (data == null) {
            return;
        }

        String errMsg = data.getStringExtra("errMsg");
        if (errMsg != null && !"".equals(errMsg)) {
            // A code of 0 (or no code) gives a short toast; any other code shows a modal alert the
            // user must dismiss.
            int code = data.getIntExtra("code", 0);
            if (code == 0) {
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
            } else {
                alertText("警告", errMsg);
            }
        }

        String number = data.getStringExtra("number");
        if (number != null && !"".equals(number)) {
            plateNo = number;
            // The "color" extra, when present, wins over "plateColor": with plateColor=2 and
            // color=5 the result is 5.
            plateColor = data.getIntExtra("plateColor", COLOR_BLUE);
            int color = data.getIntExtra("color", -1);
            if (color != -1) {
                plateColor = color;
                isManual = false;
            }
            // showPlateNo runs first so color inference from the text can replace plateColor
            // before the tabs are repainted with showPattern false.
            showPlateNo();
            showPlateType(plateColor ,false);
        }
    }

    public void onClickListView(String str) {
        // Keys that would push the text past the maximum length for the current color are ignored;
        // with a maximum of 7 and seven characters typed, any further key does nothing.
        if (plateNo.length() + str.length() > PlateColorMapUtil.getMaxPNLen(plateColor)) {
            return;
        }
        plateNo = plateNo + str;
        // Redraws the text and picks the next key set for the new length.
        togglePlateBoard();
    }

    public void initView() {
        listView = findViewById(R.id.lv_plate_number);
        ll_plate_number = findViewById(R.id.ll_plate_number_background);
        tv_tab_plate_color_blue = findViewById(R.id.tv_tab_plate_color_blue);
        tv_tab_plate_color_green = findViewById(R.id.tv_tab_plate_color_green);
        tv_tab_plate_color_yellow = findViewById(R.id.tv_tab_plate_color_yellow);
        tv_tab_plate_color_white = findViewById(R.id.tv_tab_plate_color_white);
        tv_tab_plate_color_black = findViewById(R.id.tv_tab_plate_color_black);

        // Starts in the blue style to match the default plateColor.
        ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_blue));
        tv_tab_plate_color_blue.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_left_checked));

        tv_plate_number_string = findViewById(R.id.tv_plate_number_string);
        Button bt_confirm_InputPlateNo = findViewById(R.id.bt_confirm_InputPlateNo);
        Button bt_delete_InputPlateNo = findViewById(R.id.bt_delete_InputPlateNo);
        LinearLayout ll_take_plate_number_photo = findViewById(R.id.ll_take_plate_number_photo);

        tv_tab_plate_color_blue.setOnClickListener(this);
        tv_tab_plate_color_green.setOnClickListener(this);
        tv_tab_plate_color_yellow.setOnClickListener(this);
        tv_tab_plate_color_white.setOnClickListener(this);
        tv_tab_plate_color_black.setOnClickListener(this);
        bt_confirm_InputPlateNo.setOnClickListener(this);
        bt_delete_InputPlateNo.setOnClickListener(this);
        ll_take_plate_number_photo.setClickable(true);
        ll_take_plate_number_photo.setOnClickListener(this);

        // MVB_LPR 模式下隐藏拍照按钮
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.MVB_LPR)
            ll_take_plate_number_photo.setVisibility(View.GONE);
        else
            ll_take_plate_number_photo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_plate_color_blue:  //蓝牌
                // With showPattern true, showPlateType first runs showPlateNo; if the text forces
                // a color, that color replaces the tab the user tapped.
                plateColor = COLOR_BLUE;
                isManual = true;
                showPlateType(plateColor, true);
                break;
            case R.id.tv_tab_plate_color_green:  //绿牌
                plateColor = COLOR_GREEN;
                isManual = true;
                showPlateType(plateColor, true);
                break;
            case R.id.tv_tab_plate_color_yellow:  //黄牌
                plateColor = COLOR_YELLOW;
                isManual = true;
                showPlateType(plateColor, true);
                break;
            case R.id.tv_tab_plate_color_white:  //白牌
                plateColor = COLOR_WHITE;
                isManual = true;
                showPlateType(plateColor, true);
                break;
            case R.id.tv_tab_plate_color_black:  //黑牌
                plateColor = COLOR_BLACK;
                isManual = true;
                showPlateType(plateColor, true);
                break;
            case R.id.ll_take_plate_number_photo:  //拍照
                // Taps within 4000 ms of an accepted tap are ignored; the timer task clears the
                // flag on the Timer's own thread.
                if (!clicked) {
                    clicked = true;
                    if (mTimer == null) {
                        mTimer = new Timer();
                    }
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            clicked = false;
                        }
                    }, 4000);
                    // 跳转到拍照界面
                    Intent intent = new Intent(this, PlatePhotoTakeActivity.class);
                    intent.putExtra("hideUpload", true);
                    // Request code 2; onActivityResult does not check it and reads the returned
                    // extras directly.
                    startActivityForResult(intent, 2);
                } else {
                    Log.e("请不要重复点击", "请不要重复点击");
                }
                break;
            case R.id.bt_confirm_InputPlateNo:  //确定车牌
                // A null result means the text failed the length rule for the current color.
                String confirmNumber = isPlateNumberValid();
                if (confirmNumber == null || "".equals(confirmNumber)) {
                    Toast.makeText(this, "车牌信息无效", Toast.LENGTH_SHORT).show();
                } else {
                    plateNo = confirmNumber;
                    // This intent only carries the result data under result code 2; the activity
                    // named in it is not started here.
                    Intent intent = new Intent(this, PlateArrearsOrderActivity.class);
                    intent.putExtra("plateNumber", confirmNumber);
                    intent.putExtra("plateColor", plateColor);
                    intent.putExtra("returnHome", true);
                    setResult(2, intent);
                    finish();
                }

                break;
            case R.id.bt_delete_InputPlateNo:  //删除车牌
                String tempNo = "";
                // Text of length 0 or 1 becomes empty; longer text loses its last character.
                if (plateNo.length() > 1) {
                    tempNo = plateNo.substring(0, plateNo.length() - 1);
                }
                plateNo = tempNo;
                // Removes the 应 left behind when the trailing 急 of 应急 was deleted, so the pair
                // goes in one tap: "X应急" becomes "X".
                if (plateNo.endsWith("应")) { //应急车
                    plateNo = plateNo.substring(0, plateNo.length() - 1);
                }
                showPlateNo();
                // Refreshes the keyboard for the shorter length; the handler also calls
                // showPlateNo again.
                sendMsg(0, plateNo.length());
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when a character in the text forced a plate color, so callers know the tabs
     * were already repainted.
     */
    private boolean showPlateNo() {
        boolean flag = false;
        int size = plateNo == null ? 0 : plateNo.length();
        // Color inference only starts once more than two characters are typed.
        if (size > 2) {
            if (plateNo.contains("应急")) {
                // Assigning inside the call updates plateColor before repainting; the inequality
                // check stops repeated repaints when later refresh messages run this method again.
                if (plateColor != COLOR_WHITE) showPlateType(plateColor = COLOR_WHITE, false);
                flag = true;
            } else if (plateNo.contains("领") || plateNo.contains("使") || plateNo.contains("军")
                    || plateNo.contains("港") || plateNo.contains("澳")) {    //黑牌
                if (plateColor != COLOR_BLACK) showPlateType(plateColor = COLOR_BLACK, false);
                flag = true;
            } else {
                flag = false;
            }
            // These checks run after the 应急/black check and can override it; text containing both
            // 港 and 学 ends up yellow because the 学 check comes last.
            if (plateNo.contains("警")) { //白牌
                if (plateColor != COLOR_WHITE) showPlateType(plateColor = COLOR_WHITE, false);
                flag = true;
            }
            if (plateNo.contains("学")) {  //黄牌
                if (plateColor != COLOR_YELLOW) showPlateType(plateColor = COLOR_YELLOW, false);
                flag = true;
            }
            // Caps the stored text at 10 characters.
            if (size > 10) {
                plateNo = plateNo.substring(0, 10);
            }
            // A separator is shown after the first two characters: "AB12345" is displayed as
            // "AB·12345".
            String s1 = plateNo.substring(0, 2) + "·";
            String s2 = plateNo.substring(2);
            tv_plate_number_string.setText(String.format("%s%s", s1, s2));
        } else {
            if (size > 10) {
                plateNo = plateNo.substring(0, 10);
            }
            tv_plate_number_string.setText(plateNo);
        }
        return flag;
    }

    /**
     * Repaints the color tabs, the plate border and the text color for type, then refreshes the
     * keyboard.
     */
    private void showPlateType(int type, boolean showPattern) {
        if (showPattern) {
            // When the text forces a color, showPlateNo has already repainted through its own
            // call, so this call stops.
            if (showPlateNo()) {
                return;
            }
        }
        // Every tab is reset to its unchecked shape so that only the selected one is shown as
        // checked.
        tv_tab_plate_color_blue.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_left));
        tv_tab_plate_color_green.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center));
        tv_tab_plate_color_yellow.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center));
        tv_tab_plate_color_white.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center));
        tv_tab_plate_color_black.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_right));
        // Text stays white for blue, black and unknown types; green, yellow and white plates
        // switch it to black.
        int color = Color.parseColor("#FFFFFF");
        switch (type) {
            case COLOR_BLUE: //蓝牌
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_blue));
                tv_tab_plate_color_blue.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_left_checked));
                break;
            case COLOR_GREEN: //绿牌
                color = Color.parseColor("#000000");
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_green));
                tv_tab_plate_color_green.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center_checked));
                break;
            case COLOR_YELLOW: //黄牌
                color = Color.parseColor("#000000");
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_yellow));
                tv_tab_plate_color_yellow.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center_checked));
                break;
            case COLOR_WHITE: //白牌
                color = Color.parseColor("#000000");
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_white));
                tv_tab_plate_color_white.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center_checked));
                break;
            case COLOR_BLACK: //黑牌
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_black));
                tv_tab_plate_color_black.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_right_checked));
                break;
            default:
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_blue));
                break;
        }
        tv_plate_number_string.setTextColor(color);
        togglePlateBoard();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // what 1 carries a status string: "success" closes the screen, and any other string is
            // shown in an error alert.
            if (msg.what == 1) {
                dismissLoading();
                String msgObj = (String) msg.obj;
                if ("success".equals(msgObj)) {
                    finish();
                } else {
                    alertText("错误", msgObj);
                }
            } else {
                // Any other message carries the current plate length; for example, a length of 6
                // or more selects EX_END, a length from 1 to 5 selects ALPHABET24PRO, and 0
                // selects EX_PROVINCE.
                int size = (Integer) msg.obj;
                showPlateNo();
                ArrayList<String> keywords;
                if (size == 0) {
                    keywords = new ArrayList<>(Arrays.asList(Constant.EX_PROVINCE));
                } else if (size >= 6) {
                    keywords = new ArrayList<>(Arrays.asList(Constant.EX_END));
                } else {
                    keywords = new ArrayList<>(Arrays.asList(Constant.ALPHABET24PRO));
                }

                // A new adapter is created for each refresh, and its item clicks go back to
                // onClickListView.
                PlateNumberListViewAdapter adapter = new PlateNumberListViewAdapter(PlateArrearsInputActivity.this, R.layout.listview_adapte_plate_number, keywords);
                listView.setAdapter(adapter);
                adapter.setOnItemClickListener((item -> PlateArrearsInputActivity.this.onClickListView(item)));
            }
            return false;
        }
    });

    /**
     * Queues the message instead of handling it directly, so refreshes run after the current click
     * or handler call returns.
     */
    private void sendMsg(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * 键盘实时刷新
     */
    public void togglePlateBoard() {
        sendMsg(0, plateNo.length());
    }

    //校验车牌号，无效时返回null
    private String isPlateNumberValid() {

        String confirmNumber = null;
        // Overall bounds come before the per-color rules: fewer than 5 or more than 10 characters
        // always fail.
        if (plateNo == null || plateNo.length() < 5 || plateNo.length() > 10) {
            return null;
        }
        switch (plateColor) {
            case COLOR_BLUE:    //蓝牌
            case COLOR_YELLOW:  //黄牌
            case COLOR_BLACK:   //黑牌
                // Blue, yellow and black keep the first seven characters; "AB12345X" returns
                // "AB12345".
                if (plateNo.length() < 7) {
                    return null;
                }
                confirmNumber = plateNo.substring(0, 7);
                break;
            case COLOR_GREEN:  //绿牌
                // Green needs at least eight characters and keeps the first eight.
                if (plateNo.length() < 8) {
                    return null;
                }
                confirmNumber = plateNo.substring(0, 8);
                break;
            case COLOR_WHITE:   //白牌
                if (plateNo.length() < 6) {
                    return null;
                }
                // White plates need six characters; text containing 应急 needs eight and is cut to
                // eight, and other white text is returned whole.
                if (plateNo.contains("应急")) {
                    if (plateNo.length() < 8) {
                        return null;
                    }
                    confirmNumber = plateNo.substring(0, 8);
                } else {
                    confirmNumber = plateNo;
                }
                break;
            default:
                return null;
        }
        return confirmNumber;
    }

    public void showLoading() {
        // Posted to the UI thread so it can be called from any thread; the isShowing check
        // prevents showing the dialog twice.
        this.runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("加载中...");
                loadingDialog.show();
            }
        });

    }

    public void dismissLoading() {
        this.runOnUiThread(() -> {
            // Only dismisses a dialog that is showing, so extra calls are harmless.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });

    }

    private void alertText(final String title, final String message) {
        this.runOnUiThread(() -> {
            // Closes any previous alert first so only one is on screen at a time.
            if (alert != null) {
                alert.dismiss();
            }
            // The shared builder is reused, so each call overwrites the title and message; the
            // alert cannot be cancelled and must be closed with its button.
            alertDialog.setCancelable(false).setTitle(title).setMessage(message).setPositiveButton("确定", null);
            alert = alertDialog.create();
            alert.show();
        });

    }

    /*
        toolbar返回键监听
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow closes this screen; every item is reported as handled.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
