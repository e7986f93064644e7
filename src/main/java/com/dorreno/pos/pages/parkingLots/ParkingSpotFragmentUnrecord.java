/*
 * Lists parking spots in a two-column grid for the status given by status(), requesting pages from
 * a ParkingSpotFragmentPresenter that receives this fragment through attachView and answers
 * through the FragmentView methods below. A "pageMode" preference chooses between two layouts. In
 * one, pages load as the user scrolls and are appended to spotList. In the other, a prev/next bar
 * fetches one page at a time and replaces the list. turnPage and showParkingSpotList share
 * currPage and maxPage: each response sets maxPage, and turnPage keeps currPage within 1..maxPage.
 * The first request is made in onCreateAnimation when the fragment enters, not in onCreateView.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class ParkingSpotFragmentUnrecord extends Fragment implements ParkingLotsContract.FragmentView {

    /**
     * Set once the entering request has been made, so a repeat enter animation does not fetch
     * again until onPause or an exit clears it.
     */
    private boolean isGetData = false;
    private RecyclerView rv_parking_spot_unrecord;
    private LinearLayout ll_spot_unrecord_null;
    private LinearLayout ll_parking_spot_unrecord_list;
    private LinearLayout ll_pagination_bar;
    private Button bt_prev_page, bt_next_page;
    private TextView tv_curr_page;
    private int currPage = 1;
    private int maxPage = 1;
    private final int pageSize = 20;
    private ParkingSpotFragmentPresenter presenter;
    private ArrayList<ParkingSpot> spotList = new ArrayList<>();
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * First visible row remembered by the scroll listener, so the list can be put back in place
     * after showParkingSpotList rebuilds the adapter.
     */
    private int currFirstP;
    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertDialog;
    private boolean pageMode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        presenter = new ParkingSpotFragmentPresenter();
        loadingDialog = new LoadingDialog(getActivity());
        alertDialog = new AlertDialog.Builder(getFragmentActivity());
        presenter.attachView(this);
        View view = inflater.inflate(R.layout.fragment_parking_spot_unrecord, container, false);
        rv_parking_spot_unrecord = view.findViewById(R.id.rv_parking_spot_unrecord);
        ll_spot_unrecord_null = view.findViewById(R.id.ll_parking_spot_unrecord_null);
        ll_parking_spot_unrecord_list = view.findViewById(R.id.ll_parking_spot_unrecord_list);

        // Read once per view creation; a change to the setting takes effect only when the view is
        // recreated.
        pageMode = getActivity().getSharedPreferences("system_setting", Context.MODE_PRIVATE).getBoolean("pageMode", false);

        ll_pagination_bar = view.findViewById(R.id.ll_pagination_bar);
        if (pageMode) {
            ll_pagination_bar.setVisibility(View.GONE);
            // Only page mode registers this listener, so currFirstP changes only in that mode.
            rv_parking_spot_unrecord.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currFirstP = mLinearLayoutManager.findFirstVisibleItemPosition();
                    if (pageMode && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Each row holds two spots, so rows times two gives spots shown: with
                        // pageSize 20 on page 1, reaching row index 9 gives (9+1)*2 = 20 >= 20 and
                        // loads page 2.
                        if ((mLinearLayoutManager.findLastVisibleItemPosition() + 1) * 2 >= currPage * pageSize) {
                            turnPage(1);
                        }
                    }
                }
            });
        } else {
            // The buttons are looked up only in this branch; in page mode they stay null, which is
            // why turnPage guards every button call with !pageMode.
            ll_pagination_bar.setVisibility(View.VISIBLE);
            bt_prev_page = view.findViewById(R.id.bt_prev_page);
            tv_curr_page = view.findViewById(R.id.tv_curr_page);
            bt_next_page = view.findViewById(R.id.bt_next_page);

            bt_prev_page.setOnClickListener(v -> turnPage(-1));
            bt_next_page.setOnClickListener(v -> turnPage(1));
        }
        return view;
    }

    @Override
    public Context getFragmentActivity() {
        return getActivity();
    }

    /**
     * Moves currPage by page (+1 or -1), clamps it to 1..maxPage, updates the buttons and page
     * label, then requests that page. Example: currPage 2, maxPage 3, page +1 gives 3, disables
     * next and enables prev. A forward step on the last page returns before any request.
     */
    private void turnPage(int page) {
        if (currPage == maxPage && page == 1) {
            return;
        }
        currPage += page;
        if (currPage <= 1) {
            currPage = 1;
            if (!pageMode) {
                bt_prev_page.setEnabled(false);
            }
        } else {
            if (!pageMode) {
                bt_prev_page.setEnabled(true);
            }
        }
        if (currPage >= maxPage) {
            currPage = maxPage;
            if (!pageMode) {
                bt_next_page.setEnabled(false);
            }
        } else {
            if (!pageMode) {
                bt_next_page.setEnabled(true);
            }
        }
        // In page mode this result is appended by showParkingSpotList, so requesting the same page
        // twice would duplicate its spots.
        presenter.getParkingSpots(status(), "", currPage, pageSize);
        if (!pageMode) {
            tv_curr_page.setText(String.valueOf(currPage));
        }
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Requests on enter; any other call (an exit animation, or a repeat enter while isGetData
        // is set) clears the flag and detaches the presenter.
        if (enter && !isGetData) {
            isGetData = true;
            presenter.attachView(this);
            if (pageMode) {
                // Page mode starts again from page 1 with an empty list, because results are
                // appended rather than replaced.
                spotList = new ArrayList<>();
                currFirstP = 0;
                currPage = 1;
            }
            presenter.getParkingSpots(status(), "", currPage, pageSize);
        }
        else {
            isGetData = false;
            presenter.detachView();
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag lets the next entering animation fetch fresh data.
        isGetData = false;
    }

    @Override
    public void tokenExpired() {
        // The dialog cannot be dismissed without its button, which opens LoginActivity with
        // NEW_TASK and CLEAR_TASK so the existing back stack is dropped.
        alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialog, which) -> {
                    Intent intent = new Intent(getFragmentActivity(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .show();
    }

    /** The status this tab lists; the all tab lists every status. */
    protected String status() {
        return "unrecord";
    }

    /** The number of spots this tab lists, of the list's figures. */
    protected int listedCount(int total, int unrecord) {
        return unrecord;
    }

    @Override
    public void showParkingSpotList(ArrayList<ParkingSpot> spotList, int total, int occupy, int recorded, int unrecord) {
        // Button mode shows only the page just received; page mode adds it to the spots already
        // loaded.
        if (!pageMode) {
            this.spotList = spotList;
        } else {
            this.spotList.addAll(spotList);
        }
        // Page count of unrecorded spots: 45 gives ceil(2.25) = 3, and 0 still gives 1.
        maxPage = Math.max(1, (int) Math.ceil(listedCount(total, unrecord) * 1.0 / pageSize));
        // Only enables next; turnPage is the one that disables it on the last page.
        if (!pageMode && maxPage > 1 && currPage < maxPage) {
            bt_next_page.setEnabled(true);
        }
        if (this.spotList.isEmpty()) {
            ll_spot_unrecord_null.setVisibility(View.VISIBLE);
            ll_parking_spot_unrecord_list.setVisibility(View.GONE);
        } else {
            ll_spot_unrecord_null.setVisibility(View.GONE);
            ll_parking_spot_unrecord_list.setVisibility(View.VISIBLE);
            // Adapter and layout manager are rebuilt on every response, which resets the scroll
            // position, so it is restored from currFirstP below.
            BaseApp application = (BaseApp)getActivity().getApplication();
            ParkingSpotRecyclerViewAdapter adapter = new ParkingSpotRecyclerViewAdapter(getActivity(), this.spotList, application.getSpotIcon());
            mLinearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rv_parking_spot_unrecord.setLayoutManager(mLinearLayoutManager);
            rv_parking_spot_unrecord.setAdapter(adapter);
            if (currFirstP != 0) {
                // Puts the remembered row back at the top, 80 pixels above its natural offset;
                // skipped when currFirstP is 0, since that is already the top.
                mLinearLayoutManager.scrollToPositionWithOffset(currFirstP, -80);
            }
            mLinearLayoutManager.setStackFromEnd(false);
        }
    }

    @Override
    public void onFailed(String title, String error) {
        alertDialog.setCancelable(false).setTitle(title).setMessage(error).setPositiveButton("确定", null).show();
    }

    @Override
    public void showLoading() {
        // Guarded so overlapping requests show one dialog and a dismiss without a prior show does
        // nothing.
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
