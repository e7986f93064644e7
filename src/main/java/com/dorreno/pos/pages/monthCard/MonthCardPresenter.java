/*
 * Loads the card list for the month-card screen. It reads the saved cookie, builds the request
 * headers and query params, and hands them to MonthCardModel. Results are posted to the main
 * looper, where loading is dismissed. The view then shows the list, the expired-login dialog for
 * status 401, or a generic network error. Callbacks are dropped once the view has detached.
 */
package com.dorreno.pos.pages.monthCard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class MonthCardPresenter extends BasePresenter<MonthCardContract.View, MonthCardModel>
        implements MonthCardContract.Presenter {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected MonthCardModel createModel() {
        return new MonthCardModel();
    }

    @Override
    public void getRawCardList() {
        // Requires an attached view, because getView() is called here without a guard.
        getView().showLoading();
        SharedPreferences sp = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing cookie falls back to "", which is then sent as the Cookie header value.
        String cookie = sp.getString("cookie", "");
        HashMap<String, String> headerMap = new HashMap<>();
        HashMap<String, String> paramsMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);
        // The request always sends current=0.
        paramsMap.put("current", "0");

        getModel().getRawCardList(headerMap, paramsMap, new BaseCallBack<ArrayList<MonthCard>>() {
            @Override
            public void onFailed(final String failMsg, int statusCode) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Only status 401 leads to tokenExpired; the model sends 0 for network and
                    // parsing failures and the HTTP status for server errors.
                    if (statusCode == 401) {
                        getView().tokenExpired();
                        return;
                    }
                    // Every other failure shows this same fixed text, so failMsg, including any
                    // server message, is not shown.
                    getView().onFailed("网络错误", "网络状态不佳，请稍后重试！");
                });

            }

            @Override
            public void onSuccess(final ArrayList<MonthCard> cardList) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().showRawCardList(cardList);
                });
            }
        });
    }
}
