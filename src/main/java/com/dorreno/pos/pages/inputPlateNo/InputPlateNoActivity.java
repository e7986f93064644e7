/*
 * Lets the user enter a vehicle plate for a parking record and send it to a server. The plate
 * comes either from a photo screen, which is opened on start and returns its result through
 * onActivityResult, or from taps on a character list. The plate text (plateNo), its color code
 * (plateColor, 1 to 5, chosen by the color tabs) and its kind (carPlateType) are shared state.
 * showPlateNo and showPlateType keep these three consistent and redraw the plate, and each redraw
 * posts a handler message that rebuilds the character list for the next position. Network calls
 * run on their own threads and report back only through mHandler. mHandler dismisses the loading
 * dialog and then either finishes with a result or shows an alert.
 */
package com.dorreno.pos.pages.inputPlateNo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.R;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.platePhotoTake.PlatePhotoTakeActivity;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The color tabs, the confirm and delete buttons and the photo area all route to onClick through
 * this listener interface.
 */
public class InputPlateNoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag for Logger.e and Log.e calls in this screen.
     */
    private final String TAG = "InputPlateNoActivity";
    /**
     * Only one of these checkboxes stays checked at a time. Checking one sets carPlateType to
     * "coach", "pol" or "spec"; unchecking it resets carPlateType through getRawCarType.
     */
    private CheckBox cb_coach_car, cb_police_car, cb_special_car;
    private LinearLayout ll_plate_number;
    private TextView tv_tab_plate_color_blue, tv_tab_plate_color_green, tv_tab_plate_color_yellow,
            tv_tab_plate_color_white, tv_tab_plate_color_black, tv_plate_number_string;

    /**
     * Built up one tapped key at a time. onClickListView caps it at 10 characters, and showPlateNo
     * trims it further according to plateColor and carPlateType.
     */
    private String plateNo = "";// 车牌号
    /**
     * Starts at 1 to match the blue tab, which initView highlights.
     */
    private int plateColor = 1; // 车牌颜色
    private boolean isManual = true;// 是否手动输入车牌号
    private String imageUrl = "";// 图片URL地址

    /**
     * Holds the tappable character list. changeInputBoard swaps its adapter whenever the plate
     * length or type changes.
     */
    private ListView listView;
    /**
     * spotId and id come from the launching intent and are passed on to the photo screen and back
     * in the success result.
     */
    private String spotId;
    private String id;
    /**
     * Holds the spinner position: 0 for the first entry added in initView and 1 for the second. It
     * is sent to the server as is.
     */
    private int vehicleType = 0;
    /**
     * The photo result can set the spinner selection, so its listener keeps vehicleType and the
     * spinner in step.
     */
    private Spinner sp_car_type;
    private final ArrayList<String> car_type = new ArrayList<>();
    /**
     * Takes one of "ord", "new", "coach", "pol" or "spec". It can also become null when a photo
     * result carries no carPlateType extra; Objects.equals then treats it as a non-"spec" type.
     */
    private String carPlateType = "ord";

    /**
     * Each new dialog dismisses the previous alert before replacing both fields, so at most one of
     * these dialogs is open at a time.
     */
    private AlertDialog.Builder alertDialog;
    private AlertDialog alert;
    /**
     * Shown by showLoading before every network call and closed by the handler when the reply
     * message arrives.
     */
    private LoadingDialog loadingDialog;

    /**
     * Holds the requestCode of the last activity result; within this class it is only written to
     * the log.
     */
    private int REQUEST_CODE = -1;
    /**
     * Appended to the record and patrol-change URLs and passed to the photo screen.
     */
    private String recordId;
    /**
     * Picks changeCar instead of uploadPlateNumber on confirm. It is also required for a
     * "[success]" reply to finish the screen with result 7.
     */
    private boolean isChangeCar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_plate_no);
        Toolbar toolbar = findViewById(R.id.input_plate_no_toolbar);
        setSupportActionBar(toolbar);
        // The home arrow shown here is handled by onOptionsItemSelected, which finishes the
        // screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Any extra that is absent leaves its field null; the null is then forwarded in later
        // intents and string concatenations.
        Intent intent = getIntent();
        if(intent!=null) {
            recordId = intent.getStringExtra("recordId");
            id = intent.getStringExtra("id");
            spotId = intent.getStringExtra("spotId");
            isChangeCar = intent.getBooleanExtra("isChangeCar",false);
        }
        TextView title = findViewById(R.id.tv_input_plate_no_title);
        title.setText("车牌录入");
        // initView must run before the handler message below is processed, because
        // changeInputBoard and showPlateNo use the views it looks up.
        initView();

        // alertDialog and loadingDialog are created before any handler message or network reply
        // can use them.
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        // Posts rather than calls directly, so the first list (the Constant.PROVINCE entries,
        // unless the type is "spec") is built after onCreate returns.
        sendMsg(0, 0);
        // 进入拍照识别车牌
        gotoTakePhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode + "isChangeCar: "+isChangeCar);
        // The value is kept only for the log line in the confirm path.
        REQUEST_CODE = requestCode;
        // With no data, result 5 is set without finishing. The caller receives it only when this
        // screen is later closed.
        if (data == null) {
            setResult(5);
            return;
        }
        // The photo screen can report an error together with a plate result, so the error is shown
        // first and the result is still processed below.
        String errMsg = data.getStringExtra("errMsg");
        if (errMsg != null && !errMsg.equals("")) {
            int code = data.getIntExtra("code", 0);
            // With code 0, only messages containing the quoted word get a blocking dialog; any
            // other message is a short toast. Any nonzero code always gets the dialog.
            if (code == 0) {
                if (errMsg.contains("管理员")) {
                    alertText("警告", errMsg);
                } else {
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                }
            } else {
                alertText("警告", errMsg);
            }
        }
        // Result code 2 carries a recognized plate. From here on isManual is false and imageUrl is
        // taken from the result, even when the plate number is empty.
        if (resultCode == 2) {
            String carNo = data.getStringExtra("number");
            isManual = false;
            imageUrl = data.getStringExtra("imageUrl");
            if (carNo != null && !carNo.isEmpty()) {
                plateNo = carNo;
                // A "color" extra, when present, overrides the "plateColor" extra. For example,
                // plateColor 1 with color 5 ends up as 5.
                plateColor = data.getIntExtra("plateColor", 1);
                carPlateType = data.getStringExtra("carPlateType");
                int color = data.getIntExtra("color", -1);
                if (color != -1) {
                    plateColor = color;
                }
                int upVehicleType = data.getIntExtra("vehicleType", -1);
                if (upVehicleType != -1) {
                    vehicleType = upVehicleType;
                }
                // Setting the selection may fire the spinner listener, which writes the same
                // position back into vehicleType.
                if (sp_car_type != null) {
                    sp_car_type.setSelection(vehicleType);
                }
                // showPlateNo runs first so the trimming and forced colors apply. showPlateType
                // with false then redraws in the final color without letting the plate override it
                // again.
                showPlateNo();
                showPlateType(plateColor, false);
            }
        } else if (resultCode == 5) {
            setResult(5);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for every item, so all menu events are consumed here. Only the home arrow
        // does anything.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    public void tokenExpired() {
        // Called from handler message 1, and wrapped in runOnUiThread so it can also run from a
        // worker thread.
        runOnUiThread(() -> {
            if (alert != null) {
                alert.dismiss();
            }
            alertDialog = new AlertDialog.Builder(InputPlateNoActivity.this);
            alertDialog
                    .setCancelable(false)
                    .setTitle("警告")
                    .setMessage("登录已过期，请重新登录")
                    .setPositiveButton("确定", (dialogInterface, i) -> {
                        // The new-task and clear-task flags replace the whole task with the login
                        // screen, so back navigation cannot return here.
                        startActivity(
                                new Intent(InputPlateNoActivity.this, LoginActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    });
            alert = alertDialog.create();
            alert.show();
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // 0: 切换输入键盘；1: 请求结果；2: 询问合并订单；3: 显示临时车牌
    private final Handler mHandler = new Handler(msg -> {
        // Built by a field initializer during activity construction, so the handler is bound to
        // the main looper. Every branch below therefore runs on the UI thread, even for messages
        // sent from network threads.
        switch (msg.what) {
            case 0:
                // The object is the Integer boxed by sendMsg. For example, togglePlateBoard passes
                // plateNo.length().
                int len = (int) msg.obj;
                changeInputBoard(len);
                break;
            case 1:
                dismissLoading();
                // The order of checks matters. "tokenExpired" comes first, then the exact
                // "success". "[success]" is handled only in change-car mode; otherwise it falls
                // through to the generic error alert. Anything else is a server or exception
                // message.
                String text = msg.obj.toString();
                if ("tokenExpired".equals(text)) {
                    tokenExpired();
                } else {
                    if ("success".equals(text)) {
                        successReturn();
                    } else if (text.startsWith("[success]") && isChangeCar) {
                        changeCarReturn(text.replace("[success]",""));
                    }
                   else if (text.startsWith("当前车牌")) {
                        alertText("车牌重复录入", text);
                    } else {
                        alertText("更新车牌错误", text);
                    }
                }
                break;
            case 2:
                dismissLoading();
                // obj is the JSONObject "info" from uploadPlateNumber's reply.
                askForMerge(msg.obj);
                break;
            case 3:
                dismissLoading();
                showTpPlate(msg.obj.toString());
                break;
            default:
                dismissLoading();
                break;
        }
        // Returning false lets the Handler also call its own handleMessage, which is not
        // overridden here.
        return false;
    });

    /**
     * len is the length before showPlateNo runs. showPlateNo may trim or pad the plate, but the
     * list is still chosen from the earlier length.
     */
    private void changeInputBoard(int len) {
        showPlateNo();
        ArrayList<String> list;
        // 统一检查是否为特殊车辆
        if (Objects.equals(carPlateType, "spec")) {
            PlateNumberListViewAdapter adapter = (PlateNumberListViewAdapter) listView.getAdapter();
            if (adapter != null && adapter.getListLen() == Constant.ALLALPHABET.length) {
                return;
            }
            list = new ArrayList<>(Arrays.asList(Constant.ALLALPHABET));
        } else {
            // 首位：省份简称
                if(len == 0) {
                    list = new ArrayList<>(Arrays.asList(Constant.PROVINCE));
                }
                // 次位：字母
                else if(len == 1) {
                    list = new ArrayList<>(Arrays.asList(Constant.ALPHABET26));
                }
                else if (len == 6) {
                    if ((Objects.equals(carPlateType, "ord") || Objects.equals(carPlateType, "new"))) {
                        list = new ArrayList<>(Arrays.asList(Constant.ALPHABET24END));
                    } else {
                        list = new ArrayList<>(Arrays.asList(Constant.ALPHABETSPECEND));
                    }
                }else {
                        // Used for positions 2 to 5 and for every length of 7 or more, such as the
                        // eighth character of a green plate.
                        list = new ArrayList<>(Arrays.asList(Constant.ALPHABET24PRO));
                    }
        }

        // A fresh adapter is built each time, so the click listener must be attached again to
        // route taps to onClickListView.
        PlateNumberListViewAdapter adapter = new PlateNumberListViewAdapter(
                this, R.layout.listview_adapte_plate_number, list);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(str -> onClickListView(str));
    }

    /**
     * Result 1 returns the stored plate and the ids received at launch. It is reached through
     * "success" messages, including those from sendOkMsg.
     */
    private void successReturn() {
        Intent intent = new Intent();
        intent.putExtra("plateNumber", plateNo);
        intent.putExtra("id", id);
        intent.putExtra("spotId", spotId);
        setResult(1, intent);
        finish();
    }

    /**
     * Result 7 returns the server's data text. replace removes every "[success]" occurrence, not
     * only the prefix.
     */
    private void changeCarReturn(String objStr) {
        Intent intent = new Intent();
        intent.putExtra("objStr",objStr);
        setResult(7, intent);
        finish();
    }

    /**
     * Replaces the whole plate with the server-issued one. For type "new", a plate shorter than 8
     * characters gets "N" appended, so a 7-character plate becomes 8. The list is not rebuilt
     * here.
     */
    void showTpPlate(String tp){
        this.plateNo = tp;
        if (Objects.equals(this.carPlateType, "new") && this.plateNo.length() < 8) {
            plateNo = plateNo + "N";
        }
        showPlateNo();
    }

    public void onClickListView(String str) {
        // This key asks the server for a plate instead of adding a character.
        if (str.equals("临")) {
            genTempPlate();
            return;
        }
        // A tap that would push the plate past 10 characters is ignored. For example, with 9
        // characters a one-character key still fits, but with 10 nothing is added.
        if (plateNo.length() + str.length() > 10)
            return;
        plateNo = plateNo + str;
        togglePlateBoard();
    }

    /**
     * Goes through the handler instead of calling changeInputBoard directly. This matters because
     * showPlateType calls this method while showPlateNo may be mid-update.
     */
    public void togglePlateBoard() {
        sendMsg(0, plateNo.length());
    }


    public void initView() {
        // The insertion order sets the spinner positions used as vehicleType: 0 and 1.
        car_type.add("小型车");
        car_type.add("大型车");
        sp_car_type = findViewById(R.id.sp_car_type);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.sinnper_wrap, car_type);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        sp_car_type.setAdapter(arrayAdapter);
        sp_car_type.setSelection(vehicleType);//默认选中的车辆类型
        sp_car_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the position; the value is read when the plate is submitted or the
                // photo screen is opened.
                vehicleType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listView = findViewById(R.id.lv_plate_number);
        ll_plate_number = findViewById(R.id.ll_plate_number_background);
        tv_tab_plate_color_blue = findViewById(R.id.tv_tab_plate_color_blue);
        tv_tab_plate_color_green = findViewById(R.id.tv_tab_plate_color_green);
        tv_tab_plate_color_yellow = findViewById(R.id.tv_tab_plate_color_yellow);
        tv_tab_plate_color_white = findViewById(R.id.tv_tab_plate_color_white);
        tv_tab_plate_color_black = findViewById(R.id.tv_tab_plate_color_black);
        Button bt_confirm = findViewById(R.id.bt_confirm_InputPlateNo);
        cb_coach_car = findViewById(R.id.cb_coach_car);
        cb_police_car = findViewById(R.id.cb_police_car);
        cb_special_car = findViewById(R.id.cb_special_car);
        // Checking one box calls setChecked(false) on the others. Each unchecked box runs its own
        // listener right away, resetting carPlateType and stripping its character, before this
        // listener sets its own type.
        cb_coach_car.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (!isChecked) {
                // Unchecking removes every occurrence of the character from plateNo but does not
                // redraw. The display updates on the next showPlateNo call.
                carPlateType = getRawCarType();
                plateNo = plateNo.replace("学", "");
                return;
            }
            cb_police_car.setChecked(false);
            cb_special_car.setChecked(false);
            carPlateType = "coach";
            // showPlateType with false keeps the current color and posts a list rebuild for the
            // new type.
            showPlateType(plateColor, false);
        });
        cb_police_car.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (!isChecked) {
                carPlateType = getRawCarType();
                plateNo = plateNo.replace("警", "");
                return;
            }
            cb_coach_car.setChecked(false);
            cb_special_car.setChecked(false);
            carPlateType = "pol";
            showPlateType(plateColor, false);
        });
        // Unlike the other two boxes, unchecking this one leaves plateNo unchanged.
        cb_special_car.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (!isChecked) {
                carPlateType = getRawCarType();
                return;
            }
            cb_coach_car.setChecked(false);
            cb_police_car.setChecked(false);
            carPlateType = "spec";
            showPlateType(plateColor, false);
        });

        // Matches the initial plateColor of 1 before any showPlateType call.
        ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_blue));
        tv_tab_plate_color_blue.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_left_checked));
        tv_plate_number_string = findViewById(R.id.tv_plate_number_string);
        Button bt_delete = findViewById(R.id.bt_delete_InputPlateNo);
        LinearLayout ll_take_plate_number_photo = findViewById(R.id.ll_take_plate_number_photo);
        tv_tab_plate_color_blue.setOnClickListener(this);
        tv_tab_plate_color_green.setOnClickListener(this);
        tv_tab_plate_color_yellow.setOnClickListener(this);
        tv_tab_plate_color_white.setOnClickListener(this);
        tv_tab_plate_color_black.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
        bt_delete.setOnClickListener(this);
        ll_take_plate_number_photo.setClickable(true);
        ll_take_plate_number_photo.setOnClickListener(this);
    }

    /**
     * Each setChecked(false) that changes a box fires its listener. That strips its character and
     * resets carPlateType, and the blue and green tabs then overwrite the type.
     */
    private void clearChecked() {
        cb_coach_car.setChecked(false);
        cb_special_car.setChecked(false);
        cb_police_car.setChecked(false);
    }

    /**
     * Request code 1. The current plate, vehicle type and color go along as extras; carPlateType
     * is sent only from the confirm dialog's variant.
     */
    private void gotoTakePhoto() {
        Intent intent = new Intent(InputPlateNoActivity.this, PlatePhotoTakeActivity.class);
        intent.putExtra("recordId", recordId);
        intent.putExtra("id", id);
        intent.putExtra("spotId", spotId);
        intent.putExtra("pn", plateNo);
        intent.putExtra("vehicleType", vehicleType);
        intent.putExtra("plateColor", plateColor);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View view) {
        // The blue and green tabs also clear the checkboxes and force types "ord" and "new".
        // Yellow, white and black keep the current checkbox type.
        switch (view.getId()) {
            case R.id.tv_tab_plate_color_blue:
                plateColor = 1;
                clearChecked();
                carPlateType = "ord";
                isManual = true;
                // Passing true lets plate content veto the choice. For example, tapping yellow on
                // a plate that contains the police character leads showPlateNo to force color 3
                // and return early, so the white look stays.
                showPlateType(1, true);
                break;
            case R.id.tv_tab_plate_color_green:
                plateColor = 5;
                clearChecked();
                carPlateType = "new";
                isManual = true;
                showPlateType(5, true);
                break;
            case R.id.tv_tab_plate_color_yellow:
                plateColor = 2;
                isManual = true;
                showPlateType(2, true);
                break;
            case R.id.tv_tab_plate_color_white:
                plateColor = 3;
                isManual = true;
                showPlateType(3, true);
                break;
            case R.id.tv_tab_plate_color_black:
                plateColor = 4;
                isManual = true;
                showPlateType(4, true);
                break;
            case R.id.bt_confirm_InputPlateNo:
                // Returns the possibly trimmed plate, or null when it is too short for the current
                // color and type.
                String tmp = isPlateNumberValid();
                Log.e("测试新版车牌录入组件：", "车牌号码：" + tmp + "\t车辆类型：" + carPlateType + "\t车牌颜色：" + plateColor);
                if (tmp == null || "".equals(tmp)) {
                    Toast.makeText(this, "车牌信息无效", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The trimmed form is saved, so a later edit starts from the validated plate.
                plateNo = tmp;
                if (imageUrl == null) {
                    imageUrl = "";
                }
                // A plate cannot be submitted without an image. The dialog opens the photo screen
                // with the same extras plus carPlateType, and cancel leaves the form as is.
                if (imageUrl.isEmpty()) {
                    if (alert != null) {
                        alert.dismiss();
                    }
                    alertDialog = new AlertDialog.Builder(this);
                    alertDialog
                            .setCancelable(false)
                            .setTitle("警告")
                            .setMessage("停车图片未上传！")
                            .setPositiveButton("去拍照", (dialogInterface, i) -> {
                                Intent intent = new Intent(InputPlateNoActivity.this, PlatePhotoTakeActivity.class);
                                intent.putExtra("recordId", recordId);
                                intent.putExtra("id", id);
                                intent.putExtra("spotId", spotId);
                                intent.putExtra("pn", plateNo);
                                intent.putExtra("vehicleType", vehicleType);
                                intent.putExtra("plateColor", plateColor);
                                intent.putExtra("carPlateType", carPlateType);
                                startActivityForResult(intent, 1);
                            }).
                            setNegativeButton("取消", null);
                    alert = alertDialog.create();
                    alert.show();
                    return;
                }
                Log.e("当前REQUSET_CODE","请求码："+ REQUEST_CODE );
                // Both calls receive the validated value and current fields. Their replies return
                // through handler message 1 or 2.
                if (isChangeCar)
                    changeCar(tmp, imageUrl, plateColor, vehicleType, carPlateType);
                else
                    uploadPlateNumber(tmp, imageUrl, plateColor, vehicleType, carPlateType);
                break;
            case R.id.bt_delete_InputPlateNo:
                // Removes one character. A plate of length 0 or 1 becomes empty.
                plateNo = plateNo.length() > 1 ? plateNo.substring(0, plateNo.length() - 1) : "";
                // A plate that still starts with the temporary-plate character is cleared whole,
                // so one delete removes a server-issued plate entirely.
                if (plateNo.startsWith("临")) {
                    plateNo = "";
                }
                // If the remaining text ends with this character, it goes too. A plate ending in
                // the two-character word checked in showPlateNo therefore loses both characters
                // with one press.
                if (plateNo.endsWith("应")) {
                    plateNo = plateNo.substring(0, plateNo.length() - 1);
                }
                showPlateNo();
                sendMsg(0, plateNo.length());
                break;
            case R.id.ll_take_plate_number_photo:
                gotoTakePhoto();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the plate content forced a color or checkbox, which lets showPlateType
     * skip the tab the user tapped.
     */
    private boolean showPlateNo() {
        // len is taken once. All trimming below compares against this original length, even after
        // the temporary-plate branch pads or cuts plateNo.
        int len = plateNo != null ? plateNo.length() : 0;
        boolean ok = false;
        if (len > 2) {
            if (!plateNo.startsWith("临")) {
                // Forced colors call showPlateType only when the color changes, and they assign
                // plateColor first. This keeps the showPlateNo and showPlateType calls from
                // repeating without end.
                if (plateNo.contains("应急")) {
                    if (plateColor != 3) showPlateType(plateColor = 3, false);
                    cb_special_car.setChecked(true);
                    ok = true;
                } else if (plateNo.contains("领") || plateNo.contains("使") || plateNo.contains("军") || plateNo.contains("港") || plateNo.contains("澳")) {
                    if (plateColor != 4) showPlateType(plateColor = 4, false);
                    cb_special_car.setChecked(true);
                    ok = true;
                }
            } else {
                // Plates starting with the temporary-plate character skip the special-character
                // checks. With color 5, a 7-character plate is padded to 8; with any other color
                // it is cut to 7.
                if (plateColor == 5 && len < 8) {//绿牌
                    plateNo = plateNo + "N";
                }
                if (plateColor != 5 && len > 7) {
                    plateNo = plateNo.substring(0, 7);
                }
            }
            // These checks run for temporary plates too. The police character forces color 3 and
            // the police box, and the coach character forces color 2 and the coach box.
            if (plateNo.contains("警")) {
                if (plateColor != 3) showPlateType(plateColor = 3, false);
                cb_police_car.setChecked(true);
                ok = true;
            }
            if (plateNo.contains("学")) {
                if (plateColor != 2) showPlateType(plateColor = 2, false);
                cb_coach_car.setChecked(true);
                ok = true;
            }
            // Length caps: types other than "spec" keep 8 characters for color 5 and 7 otherwise,
            // while "spec" keeps up to 10. For example, a blue plate with len 9 is cut to its
            // first 7 characters.
            if (!Objects.equals(carPlateType, "spec")) {
                if (len >= 8 && plateColor == 5) {
                    this.plateNo = plateNo.substring(0, 8);
                } else if (len > 7) {
                    this.plateNo = plateNo.substring(0, 7);
                }
            } else {
                if (len > 10) {
                    this.plateNo = plateNo.substring(0, 10);
                }
            }
            // A separator dot is shown after the second character. For example, "AB12345" is
            // displayed as "AB·12345".
            String s0 = plateNo.substring(0, 2) + "·";
            String s1 = plateNo.substring(2);
            String show = String.format("%s%s", s0, s1);
            tv_plate_number_string.setText(show);
        } else {
            // Plates of two characters or fewer are shown without the dot.
            tv_plate_number_string.setText(plateNo);
        }
        return ok;
    }

    /**
     * isChecked is true only for user tab taps. Internal calls pass false, so they always redraw
     * in the given color.
     */
    private void showPlateType(int color, boolean isChecked) {
        if(isChecked){
            if(showPlateNo()){
                return;
            }
        }
        // Every tab is reset to its unselected shape before one is highlighted, so only one tab
        // looks selected.
        tv_tab_plate_color_blue.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_left));
        tv_tab_plate_color_green.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center));
        tv_tab_plate_color_yellow.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center));
        tv_tab_plate_color_white.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center));
        tv_tab_plate_color_black.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_right));
        // Colors 1 and 4 keep white text; 2, 3 and 5 switch to black.
        int textColor = Color.parseColor("#FFFFFF");
        switch (color) {
            case 1:
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_blue));
                tv_tab_plate_color_blue.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_left_checked));
                break;
            case 2:
                textColor = Color.parseColor("#000000");
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_yellow));
                tv_tab_plate_color_yellow.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center_checked));
                break;
            case 3:
                textColor = Color.parseColor("#000000");
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_white));
                tv_tab_plate_color_white.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center_checked));
                break;
            case 4:
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_black));
                tv_tab_plate_color_black.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_right_checked));
                break;
            case 5:
                textColor = Color.parseColor("#000000");
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_green));
                tv_tab_plate_color_green.setBackground(getResources().getDrawable(R.drawable.shape_plate_number_type_tab_center_checked));
                break;
            // An unknown color falls back to the blue border, and no tab is highlighted.
            default:
                ll_plate_number.setBackground(getResources().getDrawable(R.drawable.border_plate_number_blue));
                break;
        }
        tv_plate_number_string.setTextColor(textColor);
        // Redrawing the plate type can change which list applies, so a rebuild is posted each
        // time.
        togglePlateBoard();

    }

    // 判断车牌号码是否有效
    private String isPlateNumberValid() {
        // Fewer than 5 characters is invalid whatever the color or type.
        if (plateNo == null || plateNo.length() < 5) {
            return null;
        }
        // Type "spec" accepts 5 to 10 characters and cuts anything longer to 10, whatever the
        // color.
        if (Objects.equals(carPlateType, "spec")) {
            if(plateNo.length() < 10) return plateNo;
            return plateNo.substring(0,10);
        } else if (plateColor == 1 || plateColor == 2) {
            if (plateNo.length() < 7) {
                return null;
            } else {
                return plateNo.substring(0, 7);
            }
        } else if (plateColor == 3) {
            if (plateNo.length() < 6) {
                return null;
            } else if (plateNo.contains("应急")) {
                if (plateNo.length() < 8) {
                    return null;
                } else {
                    return plateNo.substring(0, 8);
                }
            } else {
                return plateNo.substring(0, Math.min(plateNo.length(), 7));
            }
        } else if (plateColor == 4) {
            if (plateNo.length() < 7) {
                return null;
            }
            return plateNo.substring(0, 7);
        } else if (plateColor == 5) {
            if (plateNo.length() < 8) {
                return null;
            }
            return plateNo.substring(0, 8);
        } else {
            return null;
        }
    }

    public void showLoading() {
        // Wrapped in runOnUiThread so callers on any thread can use it. The isShowing check keeps
        // a second call from showing the dialog again.
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("正在上传车牌信息");
                loadingDialog.show();
            }
        });
    }

    public void dismissLoading() {
        // Every handler branch calls this when a reply arrives.
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }


    private void alertText(final String title, final String info) {
        // Can be called from handler code or network threads. Any open alert is replaced, and the
        // OK button only closes the dialog.
        runOnUiThread(() -> {
            if (alert != null) {
                alert.dismiss();
            }
            alertDialog = new AlertDialog.Builder(this);
            alertDialog
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(info)
                    .setPositiveButton("确定", null);
            alert = alertDialog.create();
            alert.show();
        });
    }


    private void askForMerge(Object obj) {
        try {
            // A plain cast: anything other than a JSONObject throws, and the catch below treats
            // that as success.
            JSONObject mergeObj = (JSONObject) obj;
            // If any of the three keys is missing, no dialog appears. The loading dialog has
            // already been closed by the handler, so the screen stays open with no result.
            if (mergeObj.has("id") && mergeObj.has("plateNumber") && mergeObj.has("inTime")) {
                final String id = mergeObj.getString("id");
                String plate_number = mergeObj.getString("plateNumber");
                String last_in_time = mergeObj.getString("inTime");
                String msg = String.format("系统检测到车牌号 %s 上次停车订单与当前订单间隔较短，是否合并？\n" +
                        "合并后，当前订单的驶入时间将变更为 %s", plate_number, last_in_time);
                if (alert != null) {
                    alert.dismiss();
                }
                alertDialog = new AlertDialog.Builder(this);
                alertDialog
                        .setCancelable(false)
                        .setTitle("订单合并提示")
                        .setMessage(msg)
                        .setNegativeButton("忽略", (dialog, which) -> {
                            dialog.dismiss();
                            cancelMerge(id);
                        })
                        .setPositiveButton("确认合并", (dialog, which) -> {
                            dialog.dismiss();
                            confirmMerge(id);
                        });
                alert = alertDialog.create();
                alert.show();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            // Any parse failure finishes the screen as a success, without asking about the merge.
            sendOkMsg();
        }
    }

    /**
     * All worker-thread results go through here, so the dialogs and views are only touched on the
     * main thread.
     */
    final void sendMsg(int what, Object object) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = object;
        mHandler.sendMessage(msg);
    }

    final void sendOkMsg() {
        // Handler message 1 with "success" ends in successReturn, which sets result 1 and
        // finishes.
        sendMsg(1, "success");
    }

    private HashMap<String, String> getHeaderMap() {
        // The cookie is read fresh for every request. An empty string is sent if none is stored.
        SharedPreferences preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = preferences.getString("cookie", "");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("cookie", cookie);
        return headers;
    }

    private void changeCar(String plateNumber, String imageUrl, int plateColor, int vehicleType, String carPlateType) {
        showLoading();
        // The request is built and started on a new thread. The reply arrives in the callback, and
        // the result is passed to mHandler.
        Thread thread = new Thread(() -> {
            try {
                // recordId is appended directly to the path. The body carries the current time in
                // milliseconds as "patrolTime".
                String url = "https://pos.example/api/pos-end/v1.0.0/patrol/change/" + recordId;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("platNo", plateNumber);
                jsonObject.put("patrolTime", System.currentTimeMillis());
                jsonObject.put("imageUrl", imageUrl);
                jsonObject.put("platColor", plateColor);
                jsonObject.put("vehicleType", vehicleType);
                jsonObject.put("carPlateType", carPlateType);
                OkHttp.okHttpPutJson(url, jsonObject.toString(),
                        getHeaderMap(), new CallBackUtil.CallBackDefault() {
                            @Override
                            public void onFailure(Call call, Exception e) {
                                Logger.e(TAG, e.getMessage());
                                sendMsg(1, "网络错误");
                            }

                            @Override
                            public void onResponse(Response response) {
                                try {
                                    String rtn = "success";
                                    // A 401 maps to "tokenExpired", and the body is not read.
                                    if (response.code() == 401) {
                                        rtn = "tokenExpired";
                                    } else {
                                        String body = response.body().string();
                                        JSONObject respObj = new JSONObject(body);
                                        // getInt and get throw when "code" or "data" is missing.
                                        // The catch then sends the exception message to be shown
                                        // as an error.
                                        int rt = respObj.getInt("code");
                                        if (rt == 0) {
                                            Object data = respObj.get("data");
                                            // Data that is null, the text "null" or an empty
                                            // object counts as plain success, which gives result
                                            // 1. Any other data is prefixed so the handler returns
                                            // it with result 7.
                                            if (data == null || data.toString().equals("null") ||
                                                    data.toString().equals("{}")) {
                                                rtn = "success";
                                            }else{
                                                rtn =  "[success]" + data;
                                            }
                                        } else {
                                            // A nonzero code passes the server's message through,
                                            // and the handler shows it in an alert.
                                            rtn = respObj.getString("message");
                                        }
                                    }
                                    sendMsg(1, rtn);
                                } catch (Exception e) {
                                    Logger.e(TAG, e.getMessage());
                                    sendMsg(1, e.getMessage());
                                } finally {
                                    // Runs on every path, so the response body is closed after
                                    // each reply.
                                    if (response.body() != null) {
                                        response.body().close();
                                    }
                                }
                            }
                        });
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
                sendMsg(1, e.getMessage());
            }
        });
        thread.start();
    }

    private void uploadPlateNumber(String plateNumber, String imageUrl, int plateColor, int vehicleType, String carPlateType) {
        showLoading();
        Thread thread = new Thread(() -> {
            try {
                // Same request shape as changeCar but to the record path, with "beginTime" instead
                // of "patrolTime".
                String url = "https://pos.example/api/pos-end/v1.0.0/record/" + recordId;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("platNo", plateNumber);
                jsonObject.put("beginTime", System.currentTimeMillis());
                jsonObject.put("imageUrl", imageUrl);
                jsonObject.put("platColor", plateColor);
                jsonObject.put("vehicleType", vehicleType);
                jsonObject.put("carPlateType", carPlateType);
                OkHttp.okHttpPutJson(url, jsonObject.toString(),
                        getHeaderMap(), new CallBackUtil.CallBackDefault() {
                            @Override
                            public void onFailure(Call call, Exception e) {
                                Logger.e(TAG, e.getMessage());
                                sendMsg(1, "网络错误");
                            }
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    Object retObj = "success";
                                    // retCode picks the handler message. It stays 1 unless the
                                    // reply asks for a merge.
                                    int retCode = 1;
                                    if (response.code() == 401) {
                                        retObj = "tokenExpired";
                                    } else {
                                        String body = response.body().string();
                                        JSONObject respObj = new JSONObject(body);
                                        int rt = respObj.getInt("code");
                                        if (rt == 0) {
                                            Object data = respObj.get("data");
                                            if (data == null || data.toString().equals("null") ||
                                                    data.toString().equals("{}")) {
                                                retObj = "success";
                                            } else {
                                                // A merge is offered only when data is an object
                                                // with "merge" set to true and an "info" object. For
                                                // example, {"merge":true,"info":{...}} sends message
                                                // 2 with info; other non-empty data stays "success".
                                                JSONObject dataObj = respObj.optJSONObject("data");
                                                if (dataObj != null && dataObj.has("merge") && dataObj.getBoolean("merge") && dataObj.has("info")) {
                                                    retCode = 2;
                                                    retObj = dataObj.getJSONObject("info");
                                                }
                                            }
                                        } else {
                                            retObj = respObj.getString("message");
                                        }
                                    }
                                    sendMsg(retCode, retObj);
                                } catch (Exception e) {
                                    Logger.e(TAG, e.getMessage());
                                    sendMsg(1, e.getMessage());
                                } finally {
                                    if (response.body() != null) {
                                        response.body().close();
                                    }
                                }
                            }
                        });
            } catch (JSONException e) {
                Logger.e(TAG, e.getMessage());
                sendMsg(1, e.getMessage());
            }
        });
        thread.start();
    }

    /**
     * A DELETE with the record id. Every outcome except a 401 reply finishes with success,
     * including network and parse failures.
     */
    private void cancelMerge(String id) {
        showLoading();
        Thread thread = new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("id", id);
                OkHttp.okHttpDeleteJson("https://pos.example/api/pos-end/v1.0.0/merge",
                        json.toString(), getHeaderMap(), new CallBackUtil.CallBackDefault() {
                            @Override
                            public void onFailure(Call call, Exception e) {
                                e.printStackTrace();
                                sendOkMsg();
                            }

                            @Override
                            public void onResponse(Response response) {
                                try {
                                    if (response.code() == 401) {
                                        sendMsg(1, "tokenExpired");
                                    } else {
                                        sendOkMsg();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sendOkMsg();
                                } finally {
                                    if (response.body() != null) {
                                        response.body().close();
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                sendOkMsg();
            }
        });
        thread.start();
    }

    /**
     * A PUT to the same path as cancelMerge, with the same handling: only a 401 reply differs from
     * success.
     */
    private void confirmMerge(String id) {
        showLoading();
        Thread thread = new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("id", id);
                OkHttp.okHttpPutJson("https://pos.example/api/pos-end/v1.0.0/merge",
                        json.toString(), getHeaderMap(), new CallBackUtil.CallBackDefault() {
                            @Override
                            public void onFailure(Call call, Exception e) {
                                Logger.e(TAG, e.getMessage());
                                sendOkMsg();
                            }

                            @Override
                            public void onResponse(Response response) {
                                try {
                                    if (response.code() == 401) {
                                        sendMsg(1, "tokenExpired");
                                    } else {
                                        sendOkMsg();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sendOkMsg();
                                } finally {
                                    if (response.body() != null) {
                                        response.body().close();
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                sendOkMsg();
            }
        });
        thread.start();
    }

    /**
     * The fallback type when a checkbox is unchecked depends only on color: 5 gives "new", and any
     * other value gives "ord".
     */
    private String getRawCarType() {
        if (plateColor == 5) return "new";
        return "ord";
    }

    /**
     * Fetches a server-issued temporary plate. Reply code 0 sends handler message 3, and the plate
     * replaces plateNo through showTpPlate.
     */
    private void genTempPlate() {
        showLoading();
        Thread thread = new Thread(() -> {
            try {
                OkHttp.okHttpGet("https://pos.example/api/pos-end/v1.0.0/tplate",
                        null, getHeaderMap(),
                        new CallBackUtil.CallBackDefault() {
                            @Override
                            public void onFailure(Call call, Exception e) {
                                Logger.e(TAG,e.getMessage());
                                sendMsg(1, "网络错误");
                            }

                            @Override
                            public void onResponse(Response response) {
                                try {
                                    Object retObj = "success";
                                    int retCode = 1;
                                    // A 401 reply sends "tokenExpired" through message 1, which
                                    // leads to the login prompt.
                                    if (response.code() == 401) {
                                        retObj = "tokenExpired";
                                    } else {
                                        String body = response.body().string();
                                        JSONObject respObj = new JSONObject(body);
                                        Log.e("获取车牌",respObj.toString());
                                        int rt = respObj.getInt("code");
                                        if (rt == 0) {
                                            // The fallback error text is set before the check
                                            // below, so a code-0 reply with an unexpected plate is
                                            // reported as a failure.
                                            retObj = "临时车牌获取失败";
                                            String tplate = respObj.getString("data");
                                            // Only data starting with "临" is shown as a temporary
                                            // plate. Any other code-0 reply is shown as an error
                                            // and the screen stays open.
                                            if(tplate != null && tplate.startsWith("临")){
                                                retCode = 3;
                                                retObj = tplate;
                                            }
                                        } else {
                                            // A nonzero code passes the server message through to
                                            // the error alert.
                                            retObj = respObj.getString("message");
                                        }
                                    }
                                    sendMsg(retCode, retObj);
                                } catch (Exception e) {
                                    Logger.e(TAG, e.getMessage());
                                    sendMsg(1, e.getMessage());
                                } finally {
                                    if (response.body() != null) {
                                        response.body().close();
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }
}
