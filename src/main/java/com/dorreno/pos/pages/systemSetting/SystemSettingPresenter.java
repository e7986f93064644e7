/*
 * Runs the two settings requests for the view. Each method shows loading, builds headers with the
 * stored session cookie plus the request parameters, and passes them to the model. The model's
 * callbacks return through mainHandler, so view updates run on the main thread: the loading state
 * is dismissed first, then the view gets success, the update info, token expiry on status 401, or
 * a failure with the server's message.
 */
package com.dorreno.pos.pages.systemSetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.util.HashMap;
import java.util.Map;

public class SystemSettingPresenter extends BasePresenter<SystemSettingContract.View, SystemSettingModel> implements  SystemSettingContract.Presenter{
    /**
     * Bound to the main looper so results arriving on worker threads can update views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected SystemSettingModel createModel() {
        return new SystemSettingModel();
    }

    @Override
    public void uploadOcrInfo(String imei, String deviceSn, String activeCode, String ocrType) {
        // Calls getView() directly, so the view must be attached when this starts.
        getView().showLoading();
        SharedPreferences spUser = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        // The session cookie saved in the "user" preferences; an empty string is sent when none is
        // stored.
        String token = spUser.getString("cookie", "");

        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", token);

        params.put("imei", imei);
        params.put("deviceSn", deviceSn);
        params.put("activeCode", activeCode);
        params.put("ocrType", ocrType);

        getModel().postOcrInfo(headers, params, new BaseCallBack<Boolean>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                // A view detached before the reply arrives gets no update.
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Only the callbacks' 401 path reports status 401; every other failure shows
                    // the server or exception text under a fixed title.
                    if(statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("上传失败", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(Boolean response) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // The boolean from the server is not inspected; any success reply counts.
                    getView().onSuccess();
                });
            }
        });
    }

    @Override
    public void getUpdateInfo(String version) {
        getView().showLoading();

        SharedPreferences spUser = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String token = spUser.getString("cookie", "");

        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", token);

        // The reply's pkgUpdate flag, not this presenter, says whether an update exists.
        params.put("pkName", "park_pos_apk");
        params.put("version", version);
        getModel().getAppUpdateInfo(headers, params, new BaseCallBack<PkgInfo>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if(statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        getView().onFailed("获取更新失败", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(PkgInfo response) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // Passes PkgInfo through unchanged; the view decides what to do with its
                    // update flag.
                    getView().checkUpdateInfo(response);
                });
            }
        });
    }

}
