/*
 * Turns a parking id into an authenticated order request and passes the model's result back to the
 * view. The loading dialog is shown before the request and dismissed on either outcome.
 * BasePresenter supplies getView, getModel and isViewAttached, and createModel provides the
 * ParkingOrderModel.
 */
package com.dorreno.pos.pages.parkingOrder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class ParkingOrderPresenter extends BasePresenter<ParkingOrderContract.View, ParkingOrderModel> implements ParkingOrderContract.Presenter {
    /**
     * The model starts its request on a new thread, so view updates are posted to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    protected ParkingOrderModel createModel() {
        return new ParkingOrderModel();
    }

    @Override
    public void getOrders(String parkingId) {
        // getView() is used without a check, so this needs an attached view.
        getView().showLoading();
        // The saved cookie comes from the "user" preferences. With none saved, an empty Cookie
        // header is sent.
        String cookie = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("cookie", "");
        HashMap<String, String> headerMap = new HashMap<>();
        HashMap<String, String> paramsMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);
        paramsMap.put("id", parkingId);

        getModel().getOrder(headerMap, paramsMap, new BaseCallBack<ArrayList<Order>>() {
            @Override
            public void onFailed(final String failMsg, final int statusCode) {
                // Callbacks for a detached view are dropped. The check runs before posting, on the
                // callback's thread.
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Only 401 routes to tokenExpired. Every other failure shows the same generic
                    // alert, and the detailed failMsg is only logged.
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        Log.e("failMsg ====>", failMsg);
                        getView().onFailed("网络错误", "网络状态不佳，请稍后重试！");
                    }
                });
            }

            @Override
            public void onSuccess(final ArrayList<Order> response) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // An empty list is passed on too; showOrders turns it into the placeholder.
                    getView().showOrders(response);
                });
            }
        });
    }
}
