/*
 * Looks up parking spots by an entered spot id. A search can start from the button or from
 * pull-to-refresh, and each one asks the presenter for page 1 of up to 100 spots of any status.
 * The clear icon is shown only while the input holds text. Each reply replaces the list shown in
 * the RecyclerView. The presenter is attached in onCreateView and re-attached or detached by
 * onCreateAnimation; unlike the recorded list, entering this fragment does not fetch anything.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;

import java.util.ArrayList;

public class ParkingSpotFragmentSearch extends Fragment implements ParkingLotsContract.FragmentView {
    private RecyclerView rv_parking_spot_search;
    private LinearLayout ll_spot_search_null;
    private ParkingSpotFragmentPresenter presenter;

    private LoadingDialog loadingDialog;
    private AlertDialog.Builder alertDialog;
    private EditText spotIdInput;
    private ImageView iv_spotId_clear;
    private SwipeRefreshLayout sl_spot_search;

    private boolean isGetData = false;

    /**
     * spotId holds the last submitted text; the clear icon resets it to "".
     */
    private String spotId = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        presenter = new ParkingSpotFragmentPresenter();
        loadingDialog = new LoadingDialog(getActivity());
        alertDialog = new AlertDialog.Builder(getFragmentActivity());
        presenter.attachView(this);

        View v = inflater.inflate(R.layout.fragment_parking_spot_search, container, false);
        rv_parking_spot_search = v.findViewById(R.id.rv_parking_spot_search);
        ll_spot_search_null = v.findViewById(R.id.ll_parking_spot_search_null);
        Button bt_search_spot = v.findViewById(R.id.bt_search_spot);
        spotIdInput = v.findViewById(R.id.et_spotId);
        sl_spot_search = v.findViewById(R.id.sl_spot_search);

        spotIdInput.addTextChangedListener(textWatcher);
        
        iv_spotId_clear = v.findViewById(R.id.iv_spotId_clear);
        iv_spotId_clear.setClickable(true);
        
        bt_search_spot.setOnClickListener((view)->{
            // Only empty input is rejected. Whitespace alone passes the length check and is sent
            // as the id.
            spotId = spotIdInput.getText().toString();
            if(spotId.length() <= 0){
                alertDialog.setCancelable(false)
                        .setTitle("警告")
                        .setMessage("请输入有效泊位编号")
                        .setPositiveButton("确定", null)
                        .show();
            }else{
                // The page and size are fixed at 1 and 100, and no later page is ever requested.
                presenter.getParkingSpots("allStatus", spotId, 1, 100);
            }
            
        });

        // Setting the text to "" also fires the text watcher, which hides this icon.
        iv_spotId_clear.setOnClickListener((View v1)-> {
                spotId = "";
                spotIdInput.setText("");
            }
        );

        sl_spot_search.setOnRefreshListener(()-> {

                spotId = spotIdInput.getText().toString();
                if(spotId.length() <= 0){
                    alertDialog.setCancelable(false)
                            .setTitle("警告")
                            .setMessage("请输入有效泊位编号")
                            .setPositiveButton("确定", null)
                            .show();
                    // No request is made here, so the spinner is stopped now. After a request,
                    // showParkingSpotList or onFailed stops it.
                    sl_spot_search.setRefreshing(false);
                }else {
                    presenter.getParkingSpots("allStatus", spotId, 1, 100);
                }
                
            }
        );
    
        return v;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // The visibility is recomputed from the full text after every edit, so pasted text and
            // cleared text are both handled.
            if (spotIdInput.getEditableText().length() >= 1) {
                iv_spotId_clear.setVisibility(View.VISIBLE);
            } else {
                iv_spotId_clear.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entering only re-attaches the presenter; results appear only after a search.
        if (enter && !isGetData) {
            isGetData = true;
            presenter.attachView(this);
        } else {
            isGetData = false;
            presenter.detachView();
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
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
    public Context getFragmentActivity() {
        return getActivity();
    }

    @Override
    public void onFailed(String title, String message) {
        // The spinner is stopped here too, so a failed pull-to-refresh does not keep spinning.
        sl_spot_search.setRefreshing(false);
        alertDialog.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    @Override
    public void showParkingSpotList(ArrayList<ParkingSpot> list, int total, int occupy, int recorded, int unrecord) {

        if(list.isEmpty()){
            ll_spot_search_null.setVisibility(View.VISIBLE);
            // A null adapter removes the results of the previous search, leaving only the
            // empty-state layout.
            rv_parking_spot_search.setAdapter(null);
        }else {
            ll_spot_search_null.setVisibility(View.GONE);
            BaseApp app = (BaseApp) getActivity().getApplication();

            ParkingSpotRecyclerViewAdapter adapter = new ParkingSpotRecyclerViewAdapter(getActivity(), list, app.getSpotIcon());
            rv_parking_spot_search.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            rv_parking_spot_search.setAdapter(adapter);
        }
        // Ends the pull-to-refresh spinner for both empty and non-empty results (onFailed ends it
        // for a failed request).
        sl_spot_search.setRefreshing(false);
    }

}
