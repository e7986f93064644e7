/*
 * Turns view requests into model calls, and model results back into view updates on the main
 * thread. Each public method shows the loading indicator and reads the login cookie from the
 * "user" preferences, using an empty string if none was stored. It then hands the model a
 * callback. That callback returns early once the view has detached. Otherwise it posts to
 * mainHandler to hide the loading indicator and then shows the result, reports an expired login
 * for status 401, or shows a failure.
 */
package com.dorreno.pos.pages.patrolPrint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorreno.pos.bean.PrintInfo;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.pages.parkingLots.LotList;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PatrolPrintPresenter extends BasePresenter<PatrolPrintContract.View, PatrolPrintContract.Model> implements PatrolPrintContract.Presenter{
    /**
     * Bound to the main looper so that model callbacks, which may arrive on a worker thread, can
     * update the view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected PatrolPrintContract.Model createModel() {
        return new PatrolPrintModel();
    }

    /**
     * Requires an attached view, because getView() is called before any check. The upload is
     * stamped with the current time formatted by Constant.SDF_SHORT.
     */
    @Override
    public void uploadPrintInfo(String ticketId) {
        getView().showLoading();
        SharedPreferences sp_user = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = sp_user.getString("cookie", "");

        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();

        headers.put("Content-Type","application/json; charset=utf-8");
        headers.put("Accept","application/json");
        headers.put("Cookie",cookie);

        Long curTime = new Date().getTime();
        params.put("printTime",Constant.SDF_SHORT.format(curTime));

        getModel().uploadPrintInfo(ticketId, headers, params, new BaseCallBack<String>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                if (!isViewAttached()) return;
                mainHandler.post(()->{
                    getView().dismissLoading();
                    if (statusCode==401){
                        getView().tokenExpired();
                    }else {
                        // The model's message is dropped, so every non-401 failure, including a
                        // server business error, shows the same fixed network-error text.
                        getView().onFailed("网络错误","网络状态不佳，请稍后重试！");
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                if (!isViewAttached()) return;
                mainHandler.post(()->{
                    getView().dismissLoading();
                    getView().uploadPrintInfoSuccess();
                });
            }
        });
    }

    /**
     * Keeps existing callers working by sending reget as false.
     */
    @Override
    public void getPatrolPrintInfo(String lotId, String currSpotId, boolean reverse) {
        getPatrolPrintInfo(lotId, currSpotId, reverse,false);
    }

    @Override
    public void getPatrolPrintInfo(String lotId, String currSpotId, boolean reverse, boolean reget) {
        getView().showLoading();
        SharedPreferences sp_user = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = sp_user.getString("cookie", "");

        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();

        headers.put("Content-Type","application/json; charset=utf-8");
        headers.put("Accept","application/json");
        headers.put("Cookie",cookie);
        params.put("lotId",lotId);
        params.put("currSpotId",currSpotId);
        // Both booleans travel as the literal strings "true" and "false".
        params.put("reverse",reverse?"true":"false");
        params.put("reget",reget?"true":"false");

        getModel().getPatrolPrintInfo(headers, params, new BaseCallBack<PrintInfo>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                if (!isViewAttached()) return;
                mainHandler.post(()->{
                    getView().dismissLoading();
                    if (statusCode==401){
                        getView().tokenExpired();
                    }else {
                        // failMsg is logged here because the fixed text shown next replaces it.
                        Log.e("getPrintInfo",failMsg);
                        getView().onFailed("网络错误","网络状态不佳，请稍后重试！");
                    }
                });
            }

            @Override
            public void onSuccess(PrintInfo response) {
                if (!isViewAttached()) return;
                mainHandler.post(()->{
                    getView().dismissLoading();
                    getView().showPrintInfo(response);
                });
            }
        });
    }

    @Override
    public void getLots(String location, int page) {
        getView().showLoading();
        SharedPreferences sp_user = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = sp_user.getString("cookie", "");

        getModel().getLots(cookie, location, page, new BaseCallBack<LotList>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                if (!isViewAttached()) return;
                Logger.e("巡检车打印路段获取",failMsg);
                mainHandler.post(()->{
                    getView().dismissLoading();
                    if (statusCode==401){
                        getView().tokenExpired();
                    }else {
                        // Unlike the other two methods, lot failures pass the model's message to
                        // the view. The user therefore sees the server's message or an exception's
                        // text.
                        getView().onFailed("获取路段失败",failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(LotList response) {
                if (!isViewAttached()) return;
                mainHandler.post(()->{
                    getView().dismissLoading();
                    getView().showLotList(response);
                });
            }
        });
    }
}
