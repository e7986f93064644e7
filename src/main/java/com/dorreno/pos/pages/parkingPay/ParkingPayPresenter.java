/*
 * Drives the parking-payment screen. Each public method reads the saved session cookie from the
 * "user" shared preferences, builds JSON and Cookie headers, and calls the matching
 * ParkingPayModel method. Model callbacks arrive off the main thread, so each callback first
 * checks that the view is still attached, then posts its view updates through a main-looper
 * Handler. A status of 401 from the model goes to the view's tokenExpired, and any other failure
 * goes to onFailed with a title and the message. queryPayStatus is the one method that shows no
 * loading indicator before its request.
 */
package com.dorreno.pos.pages.parkingPay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Constant;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingPayPresenter extends BasePresenter<ParkingPayContract.View, ParkingPayModel> implements ParkingPayContract.Presenter {
    /**
     * Bound to the main looper, so posted lambdas run on the UI thread whatever thread the model
     * callback used; every view call made from a callback goes through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected ParkingPayModel createModel() {
        return new ParkingPayModel();
    }

    /**
     * getView() is used directly before the request is sent, so a view must be attached when this
     * is called.
     */
    @Override
    public void getCurrentRecord(String id) {
        getView().showLoading();
        Context context = getView().getContext();
        SharedPreferences spf = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // When no cookie was saved, an empty string is used and the request is still sent.
        String cookie = spf.getString("cookie", "");
        Map<String, String> headerMap = new HashMap<>();
        Map<String, String> paramsMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);
        paramsMap.put("id", id);

        getModel().getRecordInfo(headerMap, paramsMap, new BaseCallBack<Order>() {
            @Override
            public void onSuccess(Order order) {
                // The attached check runs on the callback thread before posting, so results
                // arriving after the view has detached are dropped without touching it.
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().showCurrentRecord(order);
                });
            }

            @Override
            public void onFailed(String message, int status) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Only the model's HTTP 401 branch produces 401. Business errors carry their
                    // HTTP status and local errors carry 0, so both take the onFailed branch.
                    if (status == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取当前订单信息失败：", message);
                    }
                });
            }
        });
    }

    /**
     * Builds the pay request body. When isArrears is true, the single orderNo is sent as a
     * one-element "orderNos" array: e.g. "A1" becomes {"orderNos":["A1"]} instead of
     * {"orderNo":"A1"}. A null isArrears throws on unboxing inside the try, leaving the body
     * empty.
     */
    @Override
    public void payOrder(String orderNo, int amount, String deviceSn, String authCode, Boolean rescan, String plateNumber, String codeType, Boolean isArrears) {
        getView().showLoading();
        Context context = getView().getContext();
        SharedPreferences spf = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = spf.getString("cookie", "");
        Map<String, String> headerMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);
        try {
            if (isArrears) {
                JSONArray orderNos = new JSONArray();
                orderNos.put(orderNo);
                jsonObject.put("orderNos", orderNos);
            } else {
                jsonObject.put("orderNo", orderNo);
            }
            jsonObject.put("deviceSn", deviceSn);
            jsonObject.put("authCode", authCode);
            // org.json's put removes the key for a null value, so null String or Boolean arguments
            // are left out of the body rather than sent as null.
            jsonObject.put("rescan", rescan);
            jsonObject.put("amount", amount);
            // payTime is the device's current clock formatted with SDF_SHORT; amount above is sent
            // unchanged as the caller's integer.
            jsonObject.put("payTime", Constant.SDF_SHORT.format(new Date()));
            jsonObject.put("codeType", codeType);
            jsonObject.put("plateNumber", plateNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getModel().payOrder(headerMap, jsonObject.toString(), new BaseCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // handlePayResult receives the model's "data" object unchanged.
                    getView().handlePayResult(obj);
                });
            }

            @Override
            public void onFailed(String message, int status) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (status == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取当前订单信息失败", message);
                    }
                });
            }
        });
    }

    /**
     * Unlike the other methods, this one calls no showLoading, and its success path does not
     * dismiss loading or inspect the result; handleQueryResult gets the raw "data". The failure
     * path still dismisses loading and reports as the others do.
     */
    @Override
    public void queryPayStatus(String payNo, String plateNumber, String codeType) {
        Context context = getView().getContext();
        SharedPreferences spf = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = spf.getString("cookie", "");
        Map<String, String> headerMap = new HashMap<>();
        Map<String, String> paramsMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);
        paramsMap.put("payNo", payNo);
        paramsMap.put("plateNumber", plateNumber);
        paramsMap.put("codeType", codeType);

        getModel().queryPayStatus(headerMap, paramsMap, new BaseCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().handleQueryResult(obj);
                });
            }

            @Override
            public void onFailed(String message, int status) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (status == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("错误", message);
                    }
                });
            }
        });
    }

    /**
     * Sends the order number as the only parameter. Success ignores the returned data and just
     * tells the view the order is paid via paidSuccess.
     */
    @Override
    public void payOut(String orderNo) {
        getView().showLoading();
        Context context = getView().getContext();
        SharedPreferences spf = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = spf.getString("cookie", "");
        Map<String, String> headerMap = new HashMap<>();
        Map<String, String> paramsMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);
        paramsMap.put("orderNo", orderNo);

        getModel().payOut(headerMap, paramsMap, new BaseCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().paidSuccess();
                });
            }

            @Override
            public void onFailed(String message, int status) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (status == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("错误", message);
                    }
                });
            }
        });
    }
}
