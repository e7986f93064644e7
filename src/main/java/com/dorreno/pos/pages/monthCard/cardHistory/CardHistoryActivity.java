/*
 * Screen that shows the user's card purchase history. onCreate wires the toolbar, attaches a
 * CardHistoryPresenter and starts the fetch. The presenter then calls back into the view methods
 * here: loading on and off, a failure dialog, token expiry, or the list itself. The presenter is
 * detached in onDestroy so late network results are dropped.
 */
package com.dorreno.pos.pages.monthCard.cardHistory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.R;
import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import java.util.ArrayList;

/**
 * Acts as the view side of the contract. It only renders what the presenter hands it and never
 * performs network work itself.
 */
public class CardHistoryActivity extends AppCompatActivity implements CardHistoryContract.View {

    private LinearLayout ll_card_history_null;

    CardHistoryPresenter presenter;

    private LoadingDialog loadingDialog;
    /**
     * One builder is reused for every dialog, so each call overwrites the title, message and
     * button set by the previous one.
     */
    private AlertDialog.Builder alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_history);

        Toolbar toolbar = findViewById(R.id.card_history_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        ll_card_history_null = findViewById(R.id.ll_card_history_null);

        presenter = new CardHistoryPresenter();
        // The view must be attached before getCardHistory runs, because the presenter immediately
        // calls getView().showLoading() and getContext().
        presenter.attachView(this);

        loadingDialog = new LoadingDialog(this);
        alertDialog = new AlertDialog.Builder(this);

        presenter.getCardHistory();
    }

    @Override
    public void showLoading() {
        // Wraps the work in runOnUiThread so the view methods can be called from any thread. The
        // isShowing checks make repeated show or dismiss calls no-ops.
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("加载中...");
                loadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
        });
    }

    @Override
    public void tokenExpired() {
        runOnUiThread(() -> {
            alertDialog.setCancelable(false)
                    .setTitle("警告")
                    .setMessage("登录已过期，请重新登录")
                    .setPositiveButton("确定", (dialog, which) -> startActivity(new Intent(getContext(), LoginActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))).show();
        });
    }

    @Override
    public void onFailed(String title, String errMsg) {
        runOnUiThread(() -> {
            alertDialog.setCancelable(false)
                    .setTitle(title)
                    .setMessage(errMsg)
                    .setPositiveButton("确定", null).show();
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showHistoryList(ArrayList<MonthCard> cardList) {
        // An empty list only reveals the placeholder and installs no adapter. A non-empty list
        // hides the placeholder and replaces any earlier adapter with a new one.
        if (cardList.isEmpty()) {
            ll_card_history_null.setVisibility(android.view.View.VISIBLE);
            return;
        }

        ll_card_history_null.setVisibility(android.view.View.GONE);

        CardHistoryRecyclerViewAdapter adapter = new CardHistoryRecyclerViewAdapter(cardList);
        RecyclerView recyclerView = findViewById(R.id.rv_card_history);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After detach, isViewAttached is false, so callbacks that arrive later return without
        // touching this destroyed activity.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Returns true for every item, so selections are consumed here even when they are not the
        // home button.
        return true;
    }
}
