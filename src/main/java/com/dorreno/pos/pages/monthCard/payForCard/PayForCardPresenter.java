/*
 * Builds the pay and query requests from the stored login cookie and the screen's inputs, hands
 * them to PayForCardModel, and relays each result to the view on the main thread. payCard shows
 * the loading dialog, and both of its outcomes dismiss it. queryPayStatus does not show the
 * dialog, and only its failure path dismisses it. A 401 from the model becomes tokenExpired, and
 * any other failure becomes an onFailed dialog.
 */
package com.dorreno.pos.pages.monthCard.payForCard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayForCardPresenter extends BasePresenter<PayForCardContract.View, PayForCardModel>
        implements PayForCardContract.Presenter {

    @Override
    protected PayForCardModel createModel() {
        return new PayForCardModel();
    }

    /**
     * Main-looper handler. Model callbacks come from worker threads, so every view update is
     * posted here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void payCard(String cardNo, String cardType, String plateNo, String deviceSn, String authCode, String codeType, boolean rescan) {
        getView().showLoading();
        // The value saved under key cookie in the user preferences file is sent as the Cookie
        // header; if none is saved, the header is an empty string.
        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("cookie", "");
        Map<String, String> requestHeaderMap = new HashMap<>();
        JSONObject params = new JSONObject();
        requestHeaderMap.put("Content-Type", "application/json; charset=utf-8");
        requestHeaderMap.put("Accept", "application/json");
        requestHeaderMap.put("Cookie", token);
        // Each value goes in as a string except rescan, which stays a JSON boolean. A
        // JSONException here is only printed, and the request still goes out with whatever was
        // added.
        try {
            params.put("cardNo", cardNo);
            params.put("plateNumber",plateNo);
            params.put("deviceSn",deviceSn);
            params.put("authCode",authCode);
            params.put("cardType", cardType);
            params.put("rescan", rescan);
            params.put("codeType",codeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getModel().payCard(requestHeaderMap, params.toString(), new BaseCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // Results that arrive after the view is detached are dropped before posting.
                if(!isViewAttached())return;
                mHandler.post(() -> {
                    getView().dismissLoading();
                    getView().handlePayResult(data);
                });
            }

            @Override
            public void onFailed(String msg, int code) {
                if(!isViewAttached())return;
                mHandler.post(() -> {
                    getView().dismissLoading();
                    // Only the model's HTTP 401 path gives code 401. Server-side errors carry the
                    // HTTP status, and network or parse errors carry 0.
                    if(code == 401){
                        getView().tokenExpired();
                    }else {
                        getView().onFailed("获取当前订单信息失败", msg);
                    }
                });
            }
        });
    }

    @Override
    public void queryPayStatus(String payNo, String plateNumber, String codeType) {
        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("cookie", "");
        Map<String, String> requestHeaderMap = new HashMap<>();
        Map<String, String> mParamsMap = new HashMap<>();
        requestHeaderMap.put("Content-Type", "application/json; charset=utf-8");
        requestHeaderMap.put("Accept", "application/json");
        requestHeaderMap.put("Cookie", token);
        // These three keys are handed to the model's GET request to identify the payment to check.
        mParamsMap.put("payNo", payNo);
        mParamsMap.put("plateNumber", plateNumber);
        mParamsMap.put("codeType",codeType);

        getModel().queryPayStatus(requestHeaderMap, mParamsMap, new BaseCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if(!isViewAttached())return;
                mHandler.post(() -> {
                    // A successful query does not touch the loading dialog.
                    getView().handleQueryResult(data);
                });
            }

            @Override
            public void onFailed(String msg, int code) {
                if(!isViewAttached())return;
                mHandler.post(() -> {
                    getView().dismissLoading();
                    if(code == 401){
                        getView().tokenExpired();
                    }else {
                        getView().onFailed("错误", msg);
                    }
                });
            }
        });
    }
}
