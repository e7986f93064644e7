/*
 * Screen for filing a fault report on a spot. onCreate wires the toolbar, the two fields and the
 * submit button, and fills the spot field from the intent extra when present. On submit, the
 * description is required; the two field values are sent as JSON with the saved cookie on a worker
 * thread, and every outcome returns to the UI thread to close the loading dialog. After that the
 * screen finishes on success, sends the user to login on a 401 response, or shows an alert.
 */
package com.dorreno.pos.pages.failureReport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.R;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reports a fault of a spot. Opened from Home with no extras, or from the spot detail with the
 * extra "spotId", which fills the spot field.
 */
public class FailureReportActivity extends AppCompatActivity implements View.OnClickListener {

    private LoadingDialog loadingDialog;
    /**
     * One builder is reused for every alert, so each call must set the title, message and button
     * again. The alertText and tokenExpired methods both do so.
     */
    private AlertDialog.Builder alertDialog;

    private EditText edt_failure_report_spotId, edt_failure_report_description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failure_report);

        Toolbar toolbar = findViewById(R.id.failure_report_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);

        edt_failure_report_spotId = findViewById(R.id.edt_failure_report_spotId);
        edt_failure_report_description = findViewById(R.id.edt_failure_report_description);
        Button bt_failure_report_submit = findViewById(R.id.bt_failure_report_submit);
        bt_failure_report_submit.setOnClickListener(this);

        // The extra is null when the screen is opened without it; the spot field is then left
        // blank.
        String spotId = getIntent().getStringExtra("spotId");
        if (spotId != null) {
            edt_failure_report_spotId.setText(spotId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_failure_report_submit) {
            String description = edt_failure_report_description.getText().toString().trim();
            // Only the description is required; an empty spot id is still sent.
            if (description.isEmpty()) {
                Toast.makeText(this, "请填写故障描述", Toast.LENGTH_SHORT).show();
                return;
            }
            submit(edt_failure_report_spotId.getText().toString().trim(), description);
        }
    }

    private void submit(String spotId, String description) {
        String json;
        // JSONObject.put declares the checked JSONException, so building the body sits in a try
        // that shows an alert and sends nothing on failure.
        try {
            JSONObject body = new JSONObject();
            body.put("spotId", spotId);
            body.put("description", description);
            json = body.toString();
        } catch (Exception e) {
            alertText("提交失败", e.toString());
            return;
        }

        // When no cookie is saved, the header carries an empty value; it is still sent, because
        // OkHttp.execute skips only null header values.
        String cookie = getSharedPreferences("user", Context.MODE_PRIVATE).getString("cookie", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", cookie);

        // The dialog is shown before the thread starts, and every path below dismisses it on the
        // UI thread.
        showLoading();
        // The request runs on a worker thread; every outcome is posted back to the UI thread.
        new Thread(() -> OkHttp.okHttpPostJson("https://api.parking.example/api/pos-end/v1.0.0/failure-report", json, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                runOnUiThread(() -> {
                    dismissLoading();
                    alertText("提交失败", "网络状态不佳，请稍后重试！");
                });
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The 401 check comes before any body parsing, so an expired session leads to
                    // the re-login prompt whatever the body contains.
                    if (response.code() == 401) {
                        runOnUiThread(() -> {
                            dismissLoading();
                            tokenExpired();
                        });
                        return;
                    }
                    if (response.body() == null) {
                        runOnUiThread(() -> {
                            dismissLoading();
                            alertText("提交失败", "服务器无响应");
                        });
                        return;
                    }
                    // The body must be read here, inside onResponse, because OkHttp.execute closes
                    // the response as soon as this callback returns.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // getInt throws when "code" is missing or not a number; the catch below then
                    // shows the exception text.
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.optString("message", "");
                    runOnUiThread(() -> {
                        dismissLoading();
                        // Only code 0 counts as success. An empty message then falls back to the
                        // default toast text, while on failure the server's message is shown as it
                        // is, even when empty.
                        if (code == 0) {
                            Toast.makeText(FailureReportActivity.this, message.isEmpty() ? "提交成功" : message, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            alertText("提交失败", message);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        dismissLoading();
                        alertText("提交失败", e.toString());
                    });
                }
            }
        })).start();
    }

    /**
     * The isShowing check keeps a second submit from stacking another dialog.
     */
    private void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("提交中，请稍后");
            loadingDialog.show();
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Non-cancelable, so the user has to press the button, which starts a fresh login task.
     */
    private void tokenExpired() {
        alertDialog
                .setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> {
                    Intent intent = new Intent(this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the task, so
                    // Back cannot return to a screen of the expired session.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .show();
    }

    private void alertText(String title, String message) {
        alertDialog
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every menu item, including ones that are not handled.
        return true;
    }
}
