/*
 * Drives the card history fetch between the activity and CardHistoryModel. It shows loading and
 * builds request headers from the cookie saved in the "user" preferences. Model callbacks are
 * moved onto the main looper, where loading is dismissed and the list, an expiry prompt or a
 * generic error is shown. Results arriving after the view detaches are discarded.
 */
package com.dorreno.pos.pages.monthCard.cardHistory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class CardHistoryPresenter extends BasePresenter<CardHistoryContract.View, CardHistoryModel> implements CardHistoryContract.Presenter {

    /**
     * Bound to the main looper so view updates run on the UI thread no matter which thread the
     * model callback arrives on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected CardHistoryModel createModel() {
        return new CardHistoryModel();
    }

    @Override
    public void getCardHistory() {
        getView().showLoading();

        Context context = getView().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing cookie becomes an empty Cookie header, and the server will then typically
        // answer 401.
        String cookie = sharedPreferences.getString("cookie", "");

        HashMap<String, String> headerMap = new HashMap<>();
        HashMap<String, String> paramsMap = new HashMap<>();

        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);

        // Always requests page "0". No other page is ever asked for.
        paramsMap.put("current", "0");

        getModel().getCardHistory(headerMap, paramsMap, new BaseCallBack<ArrayList<MonthCard>>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {

                // Stops here when the activity has already been destroyed and detached.
                if (!isViewAttached()) {
                    return;
                }

                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Only status 401 leads to the re-login prompt. All other failures show the
                    // fixed network-error text, and failMsg is ignored.
                    if (statusCode == 401)
                        getView().tokenExpired();
                    else
                        getView().onFailed("网络错误", "网络状态不佳，请稍后重试！");
                });
            }

            @Override
            public void onSuccess(ArrayList<MonthCard> response) {
                if (!isViewAttached()) {
                    return;
                }

                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().showHistoryList(response);
                });
            }
        });
    }
}
