/*
 * Sends staff clock-in and clock-out requests and fetches the current sign record for the
 * attendance screen, linking the view to StaffAttendanceModel. Both public methods read the saved
 * session cookie from the "user" preferences, build JSON headers, show the loading dialog and pass
 * the request to the model with a callback. Each callback drops its result if the view has been
 * detached. Otherwise it posts to the main thread to dismiss loading and then either shows the
 * SignInfo through showSignRes, sends a 401 to tokenExpired, or reports any other failure through
 * onFailed.
 */
package com.dorreno.pos.pages.attendance;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.SignInfo;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StaffAttendancePresenter extends BasePresenter<StaffAttendanceContract.View, StaffAttendanceModel> implements StaffAttendanceContract.Presenter {

    private final String TAG = "StaffAttendancePresenter";
    /**
     * Bound to the main looper, so view updates posted from the model callbacks run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected StaffAttendanceModel createModel() {
        return new StaffAttendanceModel();
    }

    @Override
    public void staffSignInOff(String flag, double lon, double lat, String lotName, String sn, String apkVersion) {
        getView().showLoading();
        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing cookie gives an empty string, so the Cookie header is never null.
        String cookie = sharedPreferences.getString("cookie", "");
        Map<String, String> headers = new HashMap<>();
        Map<String, String> params = new HashMap<>();

        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", cookie);

        params.put("signType", flag);
        // Coordinates are formatted to six decimals with a fixed locale, so the text does not
        // follow the device locale; e.g. 113.1234567 becomes "113.123457".
        params.put("lon", String.format(Locale.CHINESE, "%.6f", lon));
        params.put("lat", String.format(Locale.CHINESE, "%.6f", lat));
        params.put("lotName", lotName);
        params.put("sn", sn);
        params.put("apkVersion", apkVersion);

        getModel().staffSign(headers, params, new BaseCallBack<SignInfo>() {
            @Override
            public void onFailed(String failMsg, int code) {
                // Without this check, a result arriving after the screen is gone would call into a
                // detached view.
                if (!isViewAttached()) {
                    return;
                }
                Logger.e(TAG, failMsg);
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Code 401 means an expired session and takes the user back to login instead
                    // of showing an error dialog.
                    if (code == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("打卡失败：", failMsg);
                    }
                });

            }

            @Override
            public void onSuccess(SignInfo signInfo) {
                if (!isViewAttached()) {
                    return;
                }

                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // The "success" tag marks this as the result of a sign action; getSignInfo
                    // passes an empty tag for a plain fetch.
                    getView().showSignRes("success", signInfo);
                });
            }
        });
    }

    @Override
    public void getSignInfo() {
        // Uses the same cookie and JSON headers as staffSignInOff, but the model call takes no
        // params.
        getView().showLoading();
        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = sharedPreferences.getString("cookie", "");
        Map<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", cookie);

        getModel().getSignInfo(headers, new BaseCallBack<SignInfo>() {
            @Override
            public void onFailed(String failMsg, int code) {
                if (!isViewAttached()) {
                    return;
                }
                Logger.e(TAG, failMsg);
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (code == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取失败：", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(SignInfo signInfo) {
                if (!isViewAttached()) {
                    return;
                }

                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().showSignRes("", signInfo);
                });
            }
        });
    }
}
