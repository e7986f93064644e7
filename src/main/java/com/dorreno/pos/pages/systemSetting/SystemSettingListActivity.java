/*
 * Settings screen: initView loads each stored value from the "system_setting" preferences into a
 * switch, spinner or text field, then attaches a listener that writes changes back and applies
 * side effects on BaseApp and Constant. Clicks go through onClick. The Bluetooth address is
 * validated and stored locally, while the update check and the activation upload go through the
 * presenter. The presenter answers through the view callbacks: onSuccess, onFailed,
 * checkUpdateInfo, tokenExpired and the loading pair. The presenter is attached in onCreate before
 * initView and detached in onDestroy, and the OCR status line is rebuilt on every resume and after
 * a successful activation.
 */
package com.dorreno.pos.pages.systemSetting;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.UpdateManager;
import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.utils.Constant;

/**
 * The "system_setting" preferences the app reads, the update check and the plate recognition
 * activation. Each setting is stored as soon as it is changed.
 */
public class SystemSettingListActivity extends AppCompatActivity implements SystemSettingContract.View, View.OnClickListener {

    /**
     * Parallel to IMAGE_ROTATE_NAMES: spinner position i shows name i and stores degree i, so both
     * arrays must keep the same length and order.
     */
    private static final int[] IMAGE_ROTATES = {0, 90, 180, 270};
    private static final String[] IMAGE_ROTATE_NAMES = {"0°", "90°", "180°", "270°"};
    /**
     * Index 0 is pageMode false (page buttons), index 1 is pageMode true (scroll loading).
     */
    private static final String[] PAGE_MODE_NAMES = {"按钮翻页", "滑动加载"};

    SystemSettingPresenter presenter;

    private LoadingDialog loadingDialog;
    /**
     * One builder is reused for every dialog. Each use sets cancelable, title, message and
     * positive button again, so values from an earlier dialog are overwritten rather than carried
     * over.
     */
    private AlertDialog.Builder alertDialog;
    private UpdateManager updateManager;
    private BaseApp baseApp;
    private SharedPreferences setting;

    private SwitchCompat sw_setting_push, sw_setting_tts;
    private Spinner sp_setting_image_rotate, sp_setting_province, sp_setting_page_mode;
    private EditText edt_setting_bluetooth, edt_setting_active_code;
    private TextView tv_setting_version, tv_setting_ocr_status;

    /**
     * The province keys as they stood when the screen opened; later reorderings by
     * Constant.updateFirst do not move the spinner's items.
     */
    private String[] provinces;
    /**
     * The activation code sent last, kept for the IXTATOR licence once the server accepts it.
     */
    private String activeCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting_list);

        Toolbar toolbar = findViewById(R.id.system_setting_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The cast assumes the application class is BaseApp; any other class would throw
        // ClassCastException here.
        baseApp = (BaseApp) getApplication();
        setting = getSharedPreferences("system_setting", Context.MODE_PRIVATE);
        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);
        updateManager = new UpdateManager(this);

        // Attaching before initView means the view is ready before any click can reach the
        // presenter.
        presenter = new SystemSettingPresenter();
        presenter.attachView(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, so the line shows BaseApp's current activation state whenever
        // the screen returns to the front.
        showOcrStatus();
    }

    @Override
    public void initView() {
        sw_setting_push = findViewById(R.id.sw_setting_push);
        sw_setting_tts = findViewById(R.id.sw_setting_tts);
        sp_setting_image_rotate = findViewById(R.id.sp_setting_image_rotate);
        sp_setting_province = findViewById(R.id.sp_setting_province);
        sp_setting_page_mode = findViewById(R.id.sp_setting_page_mode);
        edt_setting_bluetooth = findViewById(R.id.edt_setting_bluetooth);
        edt_setting_active_code = findViewById(R.id.edt_setting_active_code);
        tv_setting_version = findViewById(R.id.tv_setting_version);
        tv_setting_ocr_status = findViewById(R.id.tv_setting_ocr_status);
        Button bt_setting_bluetooth_save = findViewById(R.id.bt_setting_bluetooth_save);
        Button bt_setting_activate = findViewById(R.id.bt_setting_activate);
        LinearLayout ll_setting_check_update = findViewById(R.id.ll_setting_check_update);

        // The defaults are those of the readers (BaseApp, HomeActivity, the spot lists).
        sw_setting_push.setChecked(setting.getBoolean("ifPush", true));
        // The listener is set after setChecked, so loading the stored state neither writes it back
        // nor releases the message client.
        sw_setting_push.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setting.edit().putBoolean("ifPush", isChecked).apply();
            // Switching on needs nothing here: Home connects on its next resume.
            if (!isChecked) {
                baseApp.releaseMessageClient();
            }
        });

        sw_setting_tts.setChecked(setting.getBoolean("ifTTS", false));
        sw_setting_tts.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setting.edit().putBoolean("ifTTS", isChecked).apply();
            if (isChecked) {
                baseApp.initSystemTTS();
                // The engine binds asynchronously and reports its own failures; right after init
                // this check may still be false, so it is only logged.
                Log.e("SystemSetting", "TTS可用：" + baseApp.checkSystemTTSValid());
            } else {
                baseApp.releaseSystemTTS();
            }
        });

        // The default 90 must match the fallback in the listener below. A stored value not in
        // IMAGE_ROTATES, say 45, matches no position, so the spinner stays at 0; its first
        // callback then stores 0 and calls setImageRotate(0).
        int imageRotate = setting.getInt("imageRotate", 90);
        sp_setting_image_rotate.setAdapter(spinnerAdapter(IMAGE_ROTATE_NAMES));
        // Degrees are distinct, so at most one position matches and no break is needed.
        for (int i = 0; i < IMAGE_ROTATES.length; i++) {
            if (IMAGE_ROTATES[i] == imageRotate) {
                sp_setting_image_rotate.setSelection(i);
            }
        }
        sp_setting_image_rotate.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int rotate = IMAGE_ROTATES[position];
                // The spinner reports its first selection too; only a change is stored.
                if (rotate != setting.getInt("imageRotate", 90)) {
                    setting.edit().putInt("imageRotate", rotate).apply();
                    baseApp.setImageRotate(rotate);
                }
            }
        });

        // Stored as the abbreviation; the default "浙江" is the province name, which
        // Constant.updateFirst also takes.
        String province = setting.getString("province", "浙江");
        provinces = Constant.EX_PROVINCE.clone();
        sp_setting_province.setAdapter(spinnerAdapter(provinces));
        // A stored value matches a key when it is equal to it or starts with it, and break keeps
        // the earliest such key. If nothing matches, position 0 stays selected, and the first
        // callback writes provinces[0] and calls Constant.updateFirst.
        for (int i = 0; i < provinces.length; i++) {
            if (province.equals(provinces[i]) || province.startsWith(provinces[i])) {
                sp_setting_province.setSelection(i);
                break;
            }
        }
        sp_setting_province.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = provinces[position];
                String current = setting.getString("province", "浙江");
                // Same equal-or-prefix test as the initial selection, so the callback fired right
                // after opening finds a match and does not rewrite the stored name.
                if (!current.equals(selected) && !current.startsWith(selected)) {
                    setting.edit().putString("province", selected).apply();
                    Constant.updateFirst(selected);
                }
            }
        });

        sp_setting_page_mode.setAdapter(spinnerAdapter(PAGE_MODE_NAMES));
        // Position 1 is the scroll loading entry, so a missing key (false) selects the page button
        // entry.
        sp_setting_page_mode.setSelection(setting.getBoolean("pageMode", false) ? 1 : 0);
        sp_setting_page_mode.setOnItemSelectedListener(new SpinnerListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean pageMode = position == 1;
                if (pageMode != setting.getBoolean("pageMode", false)) {
                    setting.edit().putBoolean("pageMode", pageMode).apply();
                }
            }
        });

        // "OFF" means no Bluetooth printer: the built-in printer is used.
        String address = setting.getString("blueToothAddress", "OFF");
        // "OFF" is shown as an empty field, and saving an empty field writes "OFF" back, so the
        // value round-trips unchanged.
        edt_setting_bluetooth.setText("OFF".equals(address) ? "" : address);
        bt_setting_bluetooth_save.setOnClickListener(this);

        tv_setting_version.setText("v" + getString(R.string.version));
        ll_setting_check_update.setOnClickListener(this);

        bt_setting_activate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_setting_bluetooth_save) {
            saveBluetoothAddress();
        } else if (id == R.id.ll_setting_check_update) {
            presenter.getUpdateInfo(getString(R.string.version));
        } else if (id == R.id.bt_setting_activate) {
            // Surrounding whitespace is dropped, so an input of only spaces counts as empty and
            // sends nothing.
            String code = edt_setting_active_code.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(this, "请输入激活码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Kept before the request so onSuccess stores the code that was actually sent. A
            // second tap before the reply replaces it with the newer code.
            activeCode = code;
            // The device IMEI and SN and the current OCR engine name go with the code, so the
            // server can tie the activation to this device and engine.
            presenter.uploadOcrInfo(baseApp.getIMEI(this), baseApp.getSN(), code, Constant.PLATE_OCR_MODE.name());
        }
    }

    private void saveBluetoothAddress() {
        // Uppercasing lets a typed "off" switch printing off, and lets "00:11:22:aa:bb:cc" pass
        // checkBluetoothAddress, which accepts only uppercase hex letters.
        String address = edt_setting_bluetooth.getText().toString().trim().toUpperCase();
        if (address.isEmpty() || address.equals("OFF")) {
            setting.edit().putString("blueToothAddress", "OFF").apply();
            Toast.makeText(this, "已关闭蓝牙打印", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Toast.makeText(this, "蓝牙地址格式不正确，例如 00:11:22:AA:BB:CC", Toast.LENGTH_SHORT).show();
            return;
        }
        // The field is refreshed with the normalised text, so it shows exactly what was stored.
        edt_setting_bluetooth.setText(address);
        setting.edit().putString("blueToothAddress", address).apply();
        Toast.makeText(this, "蓝牙打印机已保存", Toast.LENGTH_SHORT).show();
    }

    private void showOcrStatus() {
        String status;
        // For IXTATOR an init result of 0 counts as activated. EPARK asks BaseApp for its auth
        // check. Any other engine needs no activation.
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.IXTATOR) {
            status = baseApp.getIxtatorInitRes() == 0 ? "已激活" : "未激活";
        } else if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.EPARK) {
            status = baseApp.checkEparkingAuth() ? "已激活" : "未激活";
        } else {
            status = "无需激活";
        }
        // The engine name comes first with the state in full-width brackets, for example
        // "IXTATOR（已激活）".
        tv_setting_ocr_status.setText(String.format("%s（%s）", Constant.PLATE_OCR_MODE.name(), status));
    }

    private ArrayAdapter<String> spinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Provides an empty onNothingSelected, so each spinner listener above overrides only
     * onItemSelected.
     */
    private abstract static class SpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void onSuccess() {
        // The server has taken the activation code. The IXTATOR licence is then checked on the
        // device with it, and kept for the next start (BaseApp.baseInit reads "xhlicenseKey").
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.IXTATOR && activeCode != null) {
            setting.edit().putString("xhlicenseKey", activeCode).apply();
            baseApp.setXhlicenseKey(activeCode);
        }
        // Confirming re-runs showOcrStatus, so the status line picks up the licence set just
        // above.
        alertDialog
                .setCancelable(false)
                .setTitle("提示")
                .setMessage("激活信息上传成功")
                .setPositiveButton("确定", (dialog, which) -> showOcrStatus())
                .show();
    }

    @Override
    public void onFailed(String errorMsg, String failMsg) {
        alertDialog
                .setCancelable(false)
                .setTitle(errorMsg)
                .setMessage(failMsg)
                .setPositiveButton("确定", null)
                .show();
    }

    @Override
    public void checkUpdateInfo(PkgInfo pkgInfo) {
        // A null result is treated the same as "no update" and shows the up-to-date dialog.
        if (pkgInfo != null && pkgInfo.getUpdateFlag()) {
            // The completion callback is empty, so nothing on this screen changes after
            // UpdateManager finishes.
            updateManager.updatePkg(pkgInfo, () -> {
            });
        } else {
            alertDialog
                    .setCancelable(false)
                    .setTitle("提示")
                    .setMessage("已是最新版本")
                    .setPositiveButton("确定", null)
                    .show();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoading() {
        // The isShowing check keeps overlapping requests from opening the dialog twice.
        // dismissLoading uses the matching check.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("请求中，请稍后");
            loadingDialog.show();
        }
    }

    @Override
    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void tokenExpired() {
        alertDialog
                .setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> {
                    // NEW_TASK with CLEAR_TASK removes this screen and the rest of the task, so
                    // Back cannot return to pages that need the expired login.
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow just finishes this screen. The method returns true for every item,
        // so none is passed on to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching drops the presenter's reference to this view once the screen is destroyed.
        presenter.detachView();
    }
}
