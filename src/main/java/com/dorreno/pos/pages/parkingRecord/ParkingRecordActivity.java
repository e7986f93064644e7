/*
 * Shows the parking records of one spot in a list and acts as the View that the presenter drives.
 * onCreate reads the record id and spot label from the launching Intent, then creates the
 * presenter and the dialogs, and then asks the presenter to load. The presenter later calls back
 * into showLoading, dismissLoading, showRecord, onFailed or tokenExpired on the main thread. The
 * presenter is attached before getRecord and detached in onDestroy, so its isViewAttached checks
 * can stop results that arrive after the page has closed.
 */
package com.dorreno.pos.pages.parkingRecord;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.ParkingRecord;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import java.util.ArrayList;

public class ParkingRecordActivity extends AppCompatActivity implements ParkingRecordContract.View {

    ParkingRecordPresenter presenter;
    private LoadingDialog loadingDialog; //加载弹窗
    /**
     * One Builder is kept and reused, and each show() builds a new dialog from whatever title,
     * message and button were last set, so tokenExpired and onFailed each set all of them again
     * before showing.
     */
    private AlertDialog.Builder alertDialog; //警告弹窗

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_record);

        // 设置Toolbar
        Toolbar toolbar = findViewById(R.id.parking_record_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        //获取上一页面数据
        Intent intent = getIntent();
        // "id" selects the records to load, while "spotId" is only shown in the header, so spotId
        // "A12" gives "停车记录-A12".
        String id = intent.getStringExtra("id");
        String spotId = intent.getStringExtra("spotId");
        TextView label = findViewById(R.id.tv_parking_record_space);
        label.setText(String.format("停车记录-%s",spotId));

        //初始化Presenter
        presenter = new ParkingRecordPresenter();
        // Must come before getRecord below, because the presenter reaches this activity through
        // the attached view as soon as loading starts.
        presenter.attachView(this);

        //实例化加载提示弹窗
        loadingDialog = new LoadingDialog(this);
        //实例化警告提示框
        alertDialog = new AlertDialog.Builder(this);

        // Runs last because getRecord at once calls showLoading, which needs loadingDialog created
        // above; results arrive later through showRecord, onFailed or tokenExpired.
        presenter.getRecord(id); //获取停车记录
    }

    @Override
    protected void onDestroy() { //activity关闭时解绑presenter
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toolbar返回按钮
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no item is passed on to the default menu handling.
        return true;
    }

    @Override
    public void tokenExpired() { //令牌过期 跳转登录页
        alertDialog
                .setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 跳转登录页
                        Intent intent = new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    //presenter调用 显示停车记录
    @Override
    public void showRecord(final ArrayList<ParkingRecord> records) {
        //创建ListViewAdapter
        ParkingRecordListViewAdapter adapter = new ParkingRecordListViewAdapter(this, R.layout.listview_adapte_parking_record, records);
        // A new adapter is set on each call, so a second load replaces the rows rather than
        // appending to them.
        ListView listView = findViewById(R.id.lv_parking_record);
        listView.setAdapter(adapter);

        //item点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the same list that was given to the adapter, so it matches the
                // tapped row; a tap only toasts that record's id.
                ParkingRecord record = records.get(position);
                Toast.makeText(ParkingRecordActivity.this,record.getRecordId(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    //presenter调用 请求失败
    @Override
    public void onFailed(String errTitle, String errMsg) {
        // The button has no listener and only closes the dialog, and because setCancelable(false)
        // is set, that button is the only way to close it.
        alertDialog
                .setCancelable(false)
                .setTitle(errTitle)
                .setMessage(errMsg)
                .setPositiveButton("确定", null)
                .show();
    }

    //presenter调用 显示加载弹窗
    @Override
    public void showLoading() {
        if (loadingDialog != null) {
            // The isShowing check stops a repeated call from showing the dialog a second time.
            if (!loadingDialog.isShowing()) {
                loadingDialog.setTitleText("停车记录加载中");
                loadingDialog.show();
            }
        }
    }

    //presenter调用 关闭加载弹窗
    @Override
    public void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    //用于传递context
    @Override
    public Context getContext() {
        return this;
    }
}
