/*
 * Bridges the lot picker to ParkingLotsModel. getLots shows loading, gives the model the saved
 * session cookie, and then asks for one page. It hands back either the LotList or an error title
 * with the model's message.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Logger;

/**
 * Loads one page of duty lots for the lot picker. Model callbacks arrive off the main thread and
 * are posted to it before they touch the view.
 */
public class ParkingLotsPresenter extends BasePresenter<ParkingLotsContract.ActivityView, ParkingLotsModel> implements ParkingLotsContract.Presenter {
    private final String TAG = "ParkingLotsPresenter";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected ParkingLotsModel createModel() {
        return new ParkingLotsModel();
    }

    @Override
    public void getLots(String location, int page) {
        getView().showLoading();
        SharedPreferences sp_user = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // Must run before the request, since the model reads the cookie when getLots is called. An
        // absent cookie is sent as empty.
        getModel().setCookie(sp_user.getString("cookie", ""));

        // The city is passed empty; the model's getLots ignores it.
        getModel().getLots(location, "", page, new BaseCallBack<LotList>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                // A result for a detached view is dropped before it is posted, and the loading
                // dialog is left as it is.
                if (!isViewAttached()) return;
                Logger.e(TAG, failMsg);
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // 401 means the login expired. Any other code, including 0 for network or
                    // parse errors, shows a fixed title with the model's message.
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取路段失败", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(LotList response) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().showLotList(response);
                });
            }
        });
    }
}
