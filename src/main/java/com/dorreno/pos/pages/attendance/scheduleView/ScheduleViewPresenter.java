/*
 * Drives the schedule screen by showing a loading state, building request headers from the cookie
 * saved in the "user" preferences, and asking the model for the schedule. Each result is posted to
 * the main looper before the view is updated. A 401 status triggers the view's token-expired flow,
 * and any other failure shows a message.
 */
package com.dorreno.pos.pages.attendance.scheduleView;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleViewPresenter extends BasePresenter<ScheduleViewContract.ActivityView, ScheduleViewModel>
        implements ScheduleViewContract.Presenter {

    /**
     * Bound to the main looper, so view updates run on the UI thread even though the model starts
     * its request on its own thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Override
    protected ScheduleViewModel createModel() {
        return new ScheduleViewModel();
    }

    @Override
    public void getCashierSchedule() {
        getView().showLoading();
        SharedPreferences pref = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // If no cookie was saved, an empty string is sent as the Cookie header, and the server's
        // 401 then leads to tokenExpired.
        String cookie = pref.getString("cookie", "");
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type","application/json; charset=utf-8");
        headerMap.put("Accept","application/json");
        headerMap.put("Cookie",cookie);
        getModel().getCashierSchedule(headerMap, new BaseCallBack<ArrayList<ScheduleItem>>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Only the model's 401 path produces this status; network and parse failures
                    // arrive as 0 and fall to the message branch.
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取失败：", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(ArrayList<ScheduleItem> response) {
                mainHandler.post(() -> {
                    // The screen may have closed before the reply came.
                    if (!isViewAttached()) return;
                    getView().dismissLoading();
                    getView().showSchedule(response);
                });
            }
        });
    }
}
