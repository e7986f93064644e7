/*
 * Lists every parking spot of the lot saved in the lot preferences, paging through
 * ParkingSpotFragmentPresenter 40 at a time. Each page that arrives in showParkingSpotList is
 * appended to spotList, which the adapter holds, and maxPage is recomputed from the reported
 * total. The scroll listener compares the last visible row with the size of that list to request
 * the next page. currPage, maxPage and spotList are the state shared between the listener and the
 * view callback. An empty lot id stops the first request before it is sent.
 */
package com.dorreno.pos.pages.ticketReprint;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.parkingLots.ParkingLotsContract;
import com.dorreno.pos.pages.parkingLots.ParkingSpotFragmentPresenter;

import java.util.ArrayList;

/**
 * Ticket reprint, first screen: every spot of the current lot (the "lot" preferences), two per row.
 * Tapping a spot opens its orders. Pages are appended while scrolling.
 */
public class TicketReprintActivity extends AppCompatActivity implements ParkingLotsContract.FragmentView {

    /**
     * The page size sent with each request; it also turns the reported total into a page count.
     */
    private final int pageSize = 40;
    private int currPage = 1;
    /**
     * Starts at 1, so no scroll can request a second page before the first answer sets the real
     * count.
     */
    private int maxPage = 1;
    /**
     * Owned here and passed to the adapter once; adding to it and then notifying the adapter is
     * how new rows appear.
     */
    private final ArrayList<ParkingSpot> spotList = new ArrayList<>();
    private ParkingSpotFragmentPresenter presenter;
    private TicketPrintSpotRecyclerViewAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LinearLayout ll_ticket_reprint_null;
    private RecyclerView rv_ticket_reprint_spot;
    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_reprint);

        Toolbar toolbar = findViewById(R.id.ticket_reprint_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);

        SharedPreferences lotPrefs = getSharedPreferences("lot", MODE_PRIVATE);
        String lotId = lotPrefs.getString("lotId", "");
        TextView tv_ticket_reprint_lotName = findViewById(R.id.tv_ticket_reprint_lotName);
        tv_ticket_reprint_lotName.setText(String.format("当前路段：%s", lotPrefs.getString("lotName", "")));

        ll_ticket_reprint_null = findViewById(R.id.ll_ticket_reprint_null);
        rv_ticket_reprint_spot = findViewById(R.id.rv_ticket_reprint_spot);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv_ticket_reprint_spot.setLayoutManager(layoutManager);
        adapter = new TicketPrintSpotRecyclerViewAdapter(this, spotList);
        rv_ticket_reprint_spot.setAdapter(adapter);
        rv_ticket_reprint_spot.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Rows hold two spots: the next page loads once the last loaded row is visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && currPage < maxPage
                        && (layoutManager.findLastVisibleItemPosition() + 1) * 2 >= spotList.size()) {
                    // With 40 spots loaded (20 rows), the trigger fires when the last visible row
                    // index is 19: (19 + 1) * 2 = 40, which is ≥ 40. currPage is raised before the
                    // call, which repeats the first request's arguments with only the page
                    // changed.
                    currPage++;
                    presenter.getParkingSpots("allStatus", "", currPage, pageSize);
                }
            }
        });

        // Created and attached before the lot check, so onDestroy can detach it even when onCreate
        // returns early.
        presenter = new ParkingSpotFragmentPresenter();
        presenter.attachView(this);

        // With no lot chosen, the placeholder and an explanatory dialog are shown and no spot
        // request is made.
        if (lotId.isEmpty()) {
            ll_ticket_reprint_null.setVisibility(View.VISIBLE);
            rv_ticket_reprint_spot.setVisibility(View.GONE);
            onFailed("提示", "当前未选择执勤路段，请先选择路段");
            return;
        }
        presenter.getParkingSpots("allStatus", "", currPage, pageSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        dismissLoading();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void showParkingSpotList(ArrayList<ParkingSpot> list, int total, int occupy, int recorded, int unrecord) {
        spotList.addAll(list);
        // Page count rounded up: a total of 85 gives ceil(85 / 40) = 3, and a total of 0 gives 0,
        // which keeps currPage < maxPage false.
        maxPage = (int) Math.ceil(total * 1.0 / pageSize);
        // The test is on the accumulated list, so an empty later page still leaves the earlier
        // spots on screen.
        if (spotList.isEmpty()) {
            ll_ticket_reprint_null.setVisibility(View.VISIBLE);
            rv_ticket_reprint_spot.setVisibility(View.GONE);
        } else {
            ll_ticket_reprint_null.setVisibility(View.GONE);
            rv_ticket_reprint_spot.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFailed(String title, String errMsg) {
        alertDialog.setCancelable(false).setTitle(title).setMessage(errMsg).setPositiveButton("确定", null).show();
    }

    @Override
    public Context getFragmentActivity() {
        return this;
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setTitleText("泊位请求中");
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
        // The same re-login dialog as the order screen: its button clears the task and starts
        // LoginActivity.
        alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> startActivity(new Intent(this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                .show();
    }
}
