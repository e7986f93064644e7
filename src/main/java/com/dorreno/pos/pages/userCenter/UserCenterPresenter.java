/*
 * Connects the user-center screen to UserCenterModel: each public method shows a loading state,
 * builds request headers around the session cookie saved in the "user" preferences, and asks the
 * model for data. Because the model answers from a background thread, every result is posted
 * through mainHandler before touching the view, which then dismisses loading and shows the data, a
 * failure message, or the token-expired flow when the status is 401.
 */
package com.dorreno.pos.pages.userCenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserCenterPresenter extends BasePresenter<UserCenterContract.View, UserCenterModel>
        implements UserCenterContract.Presenter {

    private final String TAG = "UserCenterPresenter";
    /**
     * Bound to the main looper so posted view updates run on the UI thread whichever thread the
     * model callback used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected UserCenterModel createModel() {
        return new UserCenterModel();
    }

    @Override
    public void getPerformanceInfo() {
        getView().showLoading();
        // If no cookie was stored the empty default is sent, and the server's 401 then drives the
        // token-expired path.
        String cookie = getView().getContext()
                .getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("cookie", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", cookie);
        getModel().getPerformanceInfo(headers, new BaseCallBack<PerformanceInfo>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                // Checked before posting, on the callback's thread; the view can still detach
                // before the posted task runs, since the task does not check again.
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Only a 401 from the model means the session expired; status 0 and other
                    // statuses show the message from the model instead.
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取失败：", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(PerformanceInfo performanceInfo) {
                mainHandler.post(() -> {
                    // The screen may have closed before the reply came.
                    if (!isViewAttached()) return;
                    getView().dismissLoading();
                    getView().showPerformance("success", performanceInfo);
                });
            }
        });
    }

    @Override
    public void getLotEntryRateInfo() {
        getView().showLoading();
        String cookie = getView().getContext()
                .getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("cookie", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", cookie);
        // Mirrors getPerformanceInfo with the same headers and failure handling, and differs only
        // in passing the parsed list to showLotRate.
        getModel().getLotEntryRateInfo(headers, new BaseCallBack<ArrayList<LotRateInfo>>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取失败：", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(ArrayList<LotRateInfo> rateInfoList) {
                mainHandler.post(() -> {
                    // The screen may have closed before the reply came.
                    if (!isViewAttached()) return;
                    getView().dismissLoading();
                    getView().showLotRate(rateInfoList);
                });
            }
        });
    }
}
