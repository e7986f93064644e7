/*
 * Loads a parking lot's unpaid orders, optionally narrowed to one plate, and submits the recovery
 * of selected arrears. Both go through the model with a session cookie read from shared
 * preferences. Each call first shows the view's loading state. Every callback returns early if the
 * view has detached; otherwise it posts to the main thread to dismiss loading and report success,
 * an expired session on status 401, or an error. The view must be attached when either method is
 * called, since both read its context before any request starts.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlateArrearsOrderPresenter extends BasePresenter<PlateArrearsOrderContract.ActivityView, PlateArrearsOrderModel> implements PlateArrearsOrderContract.Presenter {
    private final String TAG = "PlateArrearsOrderPresenter";
    /**
     * Callbacks post their view updates through this handler so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected PlateArrearsOrderModel createModel() {
        return new PlateArrearsOrderModel();
    }

    @Override
    public void getArrearsOrders(String plateNumber) {
        getView().showLoading();
        SharedPreferences sp = getView().getContext().getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences spLot = getView().getContext().getSharedPreferences("lot", MODE_PRIVATE);
        // Both values default to an empty string when absent and are sent as they are, so a
        // missing cookie still produces an empty Cookie header.
        String cookie = sp.getString("cookie","");
        String lotId = spLot.getString("lotId","");
        HashMap<String,String> header = new HashMap<>();
        HashMap<String,String> params = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Accept", "application/json");
        header.put("Cookie", cookie);
        params.put("lotId", lotId);
        // plateNumber must not be null; an empty string leaves it out, so the query carries only
        // lotId.
        if(!plateNumber.equals("")) {
            params.put("plateNumber", plateNumber);
        }
        getModel().getOrders(header, params, new BaseCallBack<ArrayList<Order>>(){
            @Override
            public void onFailed(final String failMsg, final int statusCode) {
                // A detached view gets no update at all, including dismissing the loader.
                if (!isViewAttached()) return;
                mainHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        getView().dismissLoading();
                        // 401 goes to the session-expired path instead of the error dialog; any
                        // other status shows the model's failure message.
                        if(statusCode == 401) {
                            getView().tokenExpired();
                        } else {
                            getView().onFailed("网络错误", failMsg);
                        }
                    }
                });
            }
            @Override
            public void onSuccess(final ArrayList<Order> response) {
                if (!isViewAttached()) return;
                mainHandler.post(new Runnable() {
                    public void run() {
                        getView().dismissLoading();
                        getView().showOrders(response);
                    }
                });
            }
        });
    }

    /**
     * Posts the chosen order numbers, the amount, the plate number and the plate color as one JSON
     * body; unlike getArrearsOrders it sends no lotId and no query params.
     */
    @Override
    public void arrearsRecovered(JSONArray orderNos, int intTotalPrice, String plateNo, int plateColor) {
        getView().showLoading();
        SharedPreferences sp = getView().getContext().getSharedPreferences("user", MODE_PRIVATE);
        String cookie = sp.getString("cookie","");
        HashMap<String,String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Accept", "application/json");
        header.put("Cookie", cookie);
        try {
            JSONObject postJsonBody = new JSONObject();
            postJsonBody.put("orderNos", orderNos);
            // amount is the integer passed in, not a formatted price string.
            postJsonBody.put("amount", intTotalPrice);
            postJsonBody.put("plateNumber", plateNo);
            postJsonBody.put("plateColor", plateColor);
            getModel().recoveredArrears(header, postJsonBody.toString(), new BaseCallBack<String>() {
                @Override
                public void onFailed(final String failMsg, final int statusCode) {
                    if (!isViewAttached()) return;
                    mainHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            getView().dismissLoading();
                            if(statusCode == 401) {
                                getView().tokenExpired();
                            } else {
                                // The model's failMsg is not shown here; the user sees a fixed
                                // retry message.
                                getView().onFailed("网络错误", "网络状态不佳，请稍后重试！");
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(String response) {
                    if (!isViewAttached()) return;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            getView().dismissLoading();
                            getView().recoveredSuccess();
                        }
                    });

                }
            });
        } catch (Exception e) {
            // Reached if building the body or handing it to the model throws; the error is logged
            // and reported to the view on the calling thread.
            Logger.e(TAG, e.getMessage());
            getView().onFailed("追缴欠款失败", "请联系管理员处理");
        }
    }
}
