/*
 * Lists recorded parking spots page by page, using prev/next buttons, or, when the "pageMode"
 * setting is true, by appending the next page as the user scrolls. turnPage moves and clamps
 * currPage and requests that page from the presenter. showParkingSpotList stores the rows,
 * recomputes maxPage from the recorded counter and rebuilds the adapter. onCreateAnimation starts
 * the first load when the fragment enters and detaches the presenter when it leaves. The presenter
 * calls back into this fragment through the FragmentView methods.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import java.util.ArrayList;

public class ParkingSpotFragmentRecorded extends Fragment implements ParkingLotsContract.FragmentView {

    private RecyclerView rv_parking_spot;
    private LinearLayout ll_spot_recorded_null;
    private ParkingSpotFragmentPresenter presenter;
    private LinearLayoutManager mLinearLayoutManager;

    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertDialog;
    private LinearLayout ll_parking_spot_recorded_list;

    /**
     * This flag is set on entry, so the load runs once per entry. It is cleared on exit and in
     * onPause, so the next entry loads again.
     */
    private boolean isGetData = false;

    /**
     * currPage counts from 1 and turnPage keeps it within [1, maxPage]. maxPage stays 1 until the
     * first reply arrives.
     */
    private int currPage = 1;
    private int maxPage = 1;
    private final int pageSize = 20;
    private boolean pageMode;
    private int  currFirstP;  // 滑动模式下第一个可见的位置
    private LinearLayout ll_pagination_bar;

    private Button bt_prev_page;
    private TextView tv_curr_page;
    private Button bt_next_page;

    /**
     * In scroll mode this collects every page loaded so far; in button mode each reply replaces it
     * with the current page.
     */
    private ArrayList<ParkingSpot> spotList = new ArrayList<>(); // 滑动模式下，所有的数据列表

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        presenter = new ParkingSpotFragmentPresenter();
        loadingDialog = new LoadingDialog(getActivity());
        alertDialog = new AlertDialog.Builder(getFragmentActivity());
        // The presenter is also attached in onCreateAnimation on each entry and detached on exit.
        presenter.attachView(this);

        View v = inflater.inflate(R.layout.fragment_parking_spot_recorded, container, false);
        rv_parking_spot = v.findViewById(R.id.rv_parking_spot_recorded);
        ll_spot_recorded_null = v.findViewById(R.id.ll_parking_spot_recorded_null);
        ll_parking_spot_recorded_list = v.findViewById(R.id.ll_parking_spot_recorded_list);

        SharedPreferences setting = getActivity().getSharedPreferences("system_setting", Context.MODE_PRIVATE);
        pageMode = setting.getBoolean("pageMode", false);

        ll_pagination_bar = v.findViewById(R.id.ll_pagination_bar);

        // A true pageMode means scroll mode: the pagination bar is hidden and paging is driven by
        // the scroll listener.
        if(pageMode){
            ll_pagination_bar.setVisibility(View.GONE);

            rv_parking_spot.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // mLinearLayoutManager is only assigned in showParkingSpotList once a
                    // non-empty page has been shown, and this listener reads it on every state
                    // change.
                    super.onScrollStateChanged(recyclerView, newState);

                    // 获取到上次滑动前的第一个位置
                    currFirstP = mLinearLayoutManager.findFirstVisibleItemPosition();

                    // 停止滑动且已滑过已加载数据的一半时加载下一页
                    if (pageMode && newState == RecyclerView.SCROLL_STATE_IDLE && (mLinearLayoutManager.findLastVisibleItemPosition() + 1) * 2 >= currPage * pageSize) {
                        // Example: on page 1 with pageSize 20, stopping with last visible index 9
                        // gives (9+1)*2 = 20 >= 20, so page 2 is requested; on the last page
                        // turnPage returns without a request.
                        turnPage(1);
                    }
                }
            });
        }else{
            ll_pagination_bar.setVisibility(View.VISIBLE);
            bt_prev_page = v.findViewById(R.id.bt_prev_page);
            tv_curr_page = v.findViewById(R.id.tv_curr_page);
            bt_next_page = v.findViewById(R.id.bt_next_page);

            // The buttons step by -1 and +1; turnPage clamps the result and enables or disables
            // both buttons.
            bt_prev_page.setOnClickListener((view)->turnPage(-1));
            bt_next_page.setOnClickListener((view)->turnPage(1));
        }


        return v;
    }

    @Override
    public Context getFragmentActivity(){
        return getActivity();
    }

    /**
     * Example: with maxPage 3, v = -1 on page 1 gives 0, which is clamped back to 1 and disables
     * prev. v = 1 on page 3 returns early, and no request is sent.
     */
    private void turnPage(int v){
        // 如果已经是尾页，向下翻页则不执行
        if( currPage == maxPage && v ==1 ) return;

        currPage = currPage + v;
        if(currPage <= 1) {
            currPage = 1;
            if(!pageMode) bt_prev_page.setEnabled(false);
        }else{
            if(!pageMode) bt_prev_page.setEnabled(true);
        }

        if(currPage >= maxPage){
            currPage = maxPage;
            if(!pageMode) bt_next_page.setEnabled(false);
        }else{
            if(!pageMode) bt_next_page.setEnabled(true);
        }

        // The request is still sent when clamping leaves currPage unchanged, which reloads the
        // same page.
        presenter.getParkingSpots("recorded", "", currPage, pageSize);
        if(!pageMode) tv_curr_page.setText(String.valueOf(currPage));
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // In scroll mode, entering clears the collected list, the saved scroll position and the
        // page, so the list is rebuilt from page 1. Button mode keeps its current page.
        if (enter && !isGetData) {
            //在这里写相关的请求数据操作
            isGetData = true;

            presenter.attachView(this);
            if(pageMode) {
                spotList = new ArrayList<>();
                currFirstP = 0;
                currPage = 1;
            }
            presenter.getParkingSpots("recorded", "", currPage, pageSize);

        } else {
            isGetData = false;

            // After detaching, late presenter callbacks are dropped by their isViewAttached
            // checks.
            presenter.detachView();
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void tokenExpired() {
        // The dialog cannot be cancelled. Confirming starts LoginActivity with NEW_TASK and
        // CLEAR_TASK, which clears the current task.
        alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialogInterface, i) -> {
                    startActivity(new Intent(getFragmentActivity(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                })
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        isGetData = false;
    }

    @Override
    public void showParkingSpotList(ArrayList<ParkingSpot> list, int total, int occupy, int recorded, int unrecord) {

        // In button mode the page replaces the list; in scroll mode it is appended, so pages must
        // arrive in order.
        if(!pageMode){
            spotList = list;
        }else{
            spotList.addAll(list);
        }

        // The page count comes from the recorded counter. Example: 45 recorded with pageSize 20
        // gives ceil(2.25) = 3, and 0 recorded still gives 1.
        maxPage = Math.max(1, (int)Math.ceil(recorded * 1.0/pageSize));
        // This only enables next; disabling it at the last page happens in turnPage.
        if(!pageMode && maxPage > 1 && currPage < maxPage) bt_next_page.setEnabled(true);

        // Emptiness is judged on the page just received, not on spotList.
        if (list.isEmpty()) {
            ll_spot_recorded_null.setVisibility(View.VISIBLE);
            ll_parking_spot_recorded_list.setVisibility(View.GONE);
        } else {
            ll_spot_recorded_null.setVisibility(View.GONE);
            ll_parking_spot_recorded_list.setVisibility(View.VISIBLE);

            BaseApp app = (BaseApp) getActivity().getApplication();

            // A new adapter and layout manager are created on every reply. The scroll position is
            // then put back from currFirstP, shifted by -80 pixels.
            ParkingSpotRecyclerViewAdapter adapter = new ParkingSpotRecyclerViewAdapter(getActivity(), spotList, app.getSpotIcon());
            mLinearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            rv_parking_spot.setLayoutManager(mLinearLayoutManager);
            rv_parking_spot.setAdapter(adapter);

            // A currFirstP of 0 means no earlier position was saved, so the list stays at the top.
            if(currFirstP != 0) mLinearLayoutManager.scrollToPositionWithOffset(currFirstP, -80);

            mLinearLayoutManager.setStackFromEnd(false);
        }
    }

    @Override
    public void onFailed(String title, String message) {
        alertDialog.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    @Override
    public void showLoading() {
        // The isShowing guard keeps back-to-back requests from showing the dialog twice.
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
}
