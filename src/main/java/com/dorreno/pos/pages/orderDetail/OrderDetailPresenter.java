/*
 * Fetches one order's detail for the order-detail screen. getCurrentOrder shows a loading
 * indicator, builds JSON headers carrying the saved cookie and an orderNo parameter, and hands
 * them to the model made by createModel. The model answers through a BaseCallBack. Its results are
 * posted to the main looper so the view is updated there, and a 401 status goes to tokenExpired
 * instead of the generic failure message.
 */
package com.dorreno.pos.pages.orderDetail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Logger;

import java.util.HashMap;

public class OrderDetailPresenter extends BasePresenter<OrderDetailContract.View, OrderDetailModel>
        implements OrderDetailContract.Presenter {

    private final String TAG = "OrderDetailPresenter";

    /**
     * Bound to the main looper so the view updates made from the callbacks always run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected OrderDetailModel createModel() {
        return new OrderDetailModel();
    }

    @Override/*
     * 获取当前订单的详情，传入订单号
     * */
    public void getCurrentOrder(String orderNo) {

        getView().showLoading();

        SharedPreferences preferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // Falls back to an empty cookie when none is saved, so the request is still sent, just
        // without a session value.
        String cookie = preferences.getString("cookie", "");

        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", cookie);
        params.put("orderNo", orderNo);

        getModel().getOrderDetail(headers, params, new BaseCallBack<Order>() {
            @Override
            public void onFailed(final String failMsg, final int statusCode) {
                // Returns early without logging if the view was detached while the request was
                // running.
                if (!isViewAttached()) return;
                Logger.e(TAG, failMsg);
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取当前订单详情失败：", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(final Order response) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().showOrderDetail(response);
                });
            }
        });
    }
}
