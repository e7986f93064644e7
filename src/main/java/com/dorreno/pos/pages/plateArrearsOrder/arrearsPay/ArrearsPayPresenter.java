/*
 * Turns three view actions into authenticated model calls: creating a payment from order numbers,
 * amount, plate and scanned auth code; querying a payment by payNo; and recording a finished
 * payment with the stored lot id and name. Each call sends the same JSON headers carrying the
 * session cookie from the "user" preferences. Each model callback is posted to the main looper
 * before it touches the view. A 401 code from any call goes to tokenExpired, and other failures go
 * to the view's onFailed.
 */
package com.dorreno.pos.pages.plateArrearsOrder.arrearsPay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 追缴欠费
 */
public class ArrearsPayPresenter extends BasePresenter<ArrearsPayContract.View, ArrearsPayModel> implements ArrearsPayContract.Presenter {
    /**
     * Model callbacks post through this handler, so every view update runs on the main looper
     * whatever thread the model calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected ArrearsPayModel createModel() {
        return new ArrearsPayModel();
    }


    /**
     * 创建支付信息
     */
    @Override
    public void payArrears(JSONArray orderNos, int amount, String plateNumber, String deviceSn, String authCode, boolean rescan, String codeType) {
        // Either callback below dismisses the dialog shown here.
        getView().showLoading();
        // Falls back to an empty string when no cookie has been saved, so the Cookie header is
        // always set.
        String cookie = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("cookie", "");
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Accept", "application/json");
        header.put("Cookie", cookie);
        try {
            // JSONObject.put can throw JSONException, which lands in the catch below; orderNos is
            // nested as an array, amount as a number and rescan as a boolean.
            JSONObject param = new JSONObject();
            param.put("orderNos", orderNos);
            param.put("amount", amount);
            param.put("plateNumber", plateNumber);
            param.put("deviceSn", deviceSn);
            param.put("authCode", authCode);
            param.put("rescan", rescan);
            param.put("codeType", codeType);

            getModel().payArrears(header, param.toString(), new BaseCallBack<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Drops the response if the view was detached before it arrived.
                    if (!isViewAttached()) return;
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        getView().handlePayResult(response);
                    });
                }

                @Override
                public void onFailed(String failMsg, int code) {
                    mainHandler.post(() -> {
                        // The screen may have closed since the failure was posted.
                        if (!isViewAttached()) return;
                        getView().dismissLoading();
                        // A 401 is reported as an expired login, not as a payment failure.
                        if (code == 401) {
                            getView().tokenExpired();
                        } else {
                            getView().onFailed("获取支付信息失败：", failMsg);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Catches anything thrown while building the body or starting the request, and shows a
            // fixed message instead.
            e.printStackTrace();
            getView().onFailed("追缴欠款失败", "请联系用户前往微信公众号进行缴费");
        }
    }

    /**
     * 查询支付结果
     */
    @Override
    public void queryPayStatus(String payNo, String plateNumber, String codeType) {
        // No loading dialog is opened here, and the parameters go to the model as a string map
        // rather than a JSON body.
        String cookie = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("cookie", "");
        HashMap<String, String> header = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Accept", "application/json");
        header.put("Cookie", cookie);
        params.put("payNo", payNo);
        params.put("plateNumber", plateNumber);
        params.put("codeType", codeType);
        getModel().queryPayStatus(header, params, new BaseCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    // Loading is not dismissed on success; handleQueryResult gets the raw response
                    // and decides what follows.
                    getView().handleQueryResult(response);
                });
            }

            @Override
            public void onFailed(String failMsg, int code) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    // Dismisses whatever loading dialog is still showing, because this method
                    // opens none itself.
                    getView().dismissLoading();
                    if (code == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("错误", failMsg);
                    }
                });
            }
        });
    }

    /**
     * 支付完成回调
     */
    @Override
    public void successRecovery(String payNo, String plateNumber, int plateColor) {
        getView().showLoading();
        String cookie = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("cookie", "");
        // Lot id and name default to empty strings, so the body always carries both keys.
        String lotId = getView().getContext().getSharedPreferences("lot", Context.MODE_PRIVATE).getString("lotId", "");
        String parkingLotName = getView().getContext().getSharedPreferences("lot", Context.MODE_PRIVATE).getString("lotName", "");
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Accept", "application/json");
        header.put("Cookie", cookie);
        try {
            JSONObject param = new JSONObject();
            param.put("payNo", payNo);
            param.put("plateNumber", plateNumber);
            param.put("plateColor", plateColor);
            param.put("parkingLotId", lotId);
            param.put("parkingLotName", parkingLotName);
            getModel().successRecovery(header, param.toString(), new BaseCallBack<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (!isViewAttached()) return;
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        // The response body is not read; reaching onSuccess alone triggers
                        // paidSuccess.
                        getView().paidSuccess();
                    });
                }

                @Override
                public void onFailed(String failMsg, int code) {
                    if (!isViewAttached()) return;
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        if (code == 401) {
                            getView().tokenExpired();
                        } else {
                            getView().onFailed("错误", failMsg);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Reached only when building the body or the model call throws synchronously; request
            // failures arrive through onFailed.
            getView().onFailed("错误", "创建追缴记录失败，请联系管理员进行处理");
        }

    }
}
