/*
 * Shows the order records of one parking spot, with a loading dialog while they are fetched. The
 * "id" extra is sent to the presenter as the parking id, and "spotId" is used only in the header
 * text. The presenter is attached in onCreate and detached in onDestroy. Orders load once at
 * creation and again on every restart. Results come back through the View methods as a list, an
 * empty placeholder, a failure alert, or a prompt that starts LoginActivity on a cleared task.
 */
package com.dorreno.pos.pages.parkingOrder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.Order;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import java.util.ArrayList;

public class ParkingOrderActivity extends AppCompatActivity implements ParkingOrderContract.View {

    /**
     * Parking id from the "id" extra. It is kept as a field so onRestart can request the same
     * orders again.
     */
    private String id;
    /**
     * One builder serves both tokenExpired and onFailed. Each call sets title, message and button
     * again before show(), so the later call's values win.
     */
    private AlertDialog.Builder alertDialog;
    private LoadingDialog loadingDialog;
    private LinearLayout ll_parking_order_null;
    ParkingOrderPresenter presenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_order);

        Toolbar toolbar = findViewById(R.id.parking_order_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();
        // A missing extra gives null, and it is passed unchanged as the request's "id" parameter.
        id = intent.getStringExtra("id");
        String spotId = intent.getStringExtra("spotId");

        TextView tv_parking_order_space = findViewById(R.id.tv_parking_order_space);
         ll_parking_order_null = findViewById(R.id.ll_parking_order_null);
        // String.format writes a missing spotId as the text "null".
        tv_parking_order_space.setText(String.format("订单记录-%s",spotId));

        presenter = new ParkingOrderPresenter();
        // Attach before getOrders, because the presenter calls getView().showLoading() right away.
        presenter.attachView(this);
        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);
        // The loading and alert dialogs are created above this call because the presenter's
        // callbacks use both.
        presenter.getOrders(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After detaching, the presenter's isViewAttached check drops any callback that arrives
        // later.
        presenter.detachView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when the activity comes back into view, for example after the order detail
        // screen, so the list shows current data.
        presenter.getOrders(id);
    }


    @Override
    public void tokenExpired() {
        alertDialog.setCancelable(false).setTitle("警告").setMessage("登录已过期，请重新登录").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // CLEAR_TASK with NEW_TASK empties the existing task, so this screen is removed
                // and Back cannot return to it.
                Intent intent = new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }).show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // This local id shadows the parking-id field. It only compares menu item ids.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so any menu selection counts as handled here.
        return true;
    }

    @Override
    public void onFailed(String title, String errMsg) {
        // A null listener means the button only dismisses the dialog.
        alertDialog.setCancelable(false).setTitle(title).setMessage(errMsg).setPositiveButton("确定", null).show();

    }

    @Override
    public void showOrders(final ArrayList<Order> orders) {
        // An empty result shows the placeholder and drops any adapter the list already had.
        if (orders.isEmpty()) {
            ll_parking_order_null.setVisibility(View.VISIBLE);
            ((RecyclerView) findViewById(R.id.rv_parking_order)).setAdapter(null);
        } else {
            ll_parking_order_null.setVisibility(View.GONE);
            // A new adapter is built for each result, so every reload rebuilds the list from the
            // new orders.
            ParkingOrderRecyclerViewAdapter adapter = new ParkingOrderRecyclerViewAdapter(this, orders);
            RecyclerView rv_parking_order = findViewById(R.id.rv_parking_order);
            rv_parking_order.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            rv_parking_order.setAdapter(adapter);
        }
    }

    @Override
    public void showLoading() {
        // The isShowing guards keep show and dismiss from repeating when a restart reload overlaps
        // one still running.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("订单记录加载中");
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
    public Context getContext() {
        // The presenter reads SharedPreferences through this context.
        return this;
    }


}
