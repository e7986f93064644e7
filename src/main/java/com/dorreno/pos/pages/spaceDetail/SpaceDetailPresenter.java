/*
 * Drives the spot detail screen. Each request shows the loading indicator, reads the login cookie
 * from the user preferences and the lot id from the lot preferences, builds JSON headers and
 * parameters, and hands them to the model. Every callback first checks that the view is still
 * attached, then posts to the main looper, where loading is dismissed and either the returned spot
 * is shown, a 401 triggers tokenExpired, or the view receives a titled failure message.
 */
package com.dorreno.pos.pages.spaceDetail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SpaceDetailPresenter extends BasePresenter<SpaceDetailContract.View, SpaceDetailModel> implements SpaceDetailContract.Presenter {

    private final String TAG = "SpaceDetailPresenter";

    /**
     * Bound to the main looper so view updates from model callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected SpaceDetailModel createModel() {
        return new SpaceDetailModel();

    }

    /**
     * 请求详情
     * @param id
     * @param spotId
     */
    @Override
    public void getSpotDetail(String id, String spotId) {
        getView().showLoading();
        // Missing preferences fall back to empty strings, so the request still goes out with an
        // empty Cookie header and an empty lotId.
        SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences_lot = getView().getContext().getSharedPreferences("lot", Context.MODE_PRIVATE);
        String cookie = sharedPreferences.getString("cookie","");
        String lotId = sharedPreferences_lot.getString("lotId", "");
        // 构建请求头
        Map<String, String> header = new HashMap<>();
        Map<String, String> paramsMap = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Accept","application/json");
        header.put("Cookie",cookie);
        paramsMap.put("lotId", lotId);
        // id and spotId are both forwarded; the model passes the whole map to the GET helper.
        paramsMap.put("id", id);
        paramsMap.put("spotId", spotId);
        getModel().getSpotDetail(header, paramsMap, new BaseCallBack<ParkingSpot>() {
            @Override
            public void onFailed(String failMsg, int code) {
                // Drops the result when the view detached while the request was in flight.
                if(!isViewAttached()){
                    return;
                }
                Logger.e(TAG, failMsg);
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    // code is the HTTP status passed through from the model; 0 and any other value
                    // show the generic failure with the model's message.
                    if(code == 401){
                        getView().tokenExpired();
                    }else{
                        getView().onFailed("获取车位详情失败：", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(ParkingSpot response) {
                if(!isViewAttached()){
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().setSpotInfo(response);
                    // showView receives the mapped status text, e.g. a server status of 3 arrives
                    // as recorded.
                    getView().showView(response.getStatus());
                });
            }
        });
    }

    /**
     * 车位信息校正
     * @param id
     * @param status
     */
    @Override
    public void correctStatus(String id, int status) {
        // Preference reads and JSON building run inside this try; a failure here never reaches the
        // model and is reported directly on the calling thread.
        try {
            getView().showLoading();
            SharedPreferences sharedPreferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences sharedPreferences_lot = getView().getContext().getSharedPreferences("lot", Context.MODE_PRIVATE);
            String cookie = sharedPreferences.getString("cookie","");
            String lotId = sharedPreferences_lot.getString("lotId", "");

            // 构建请求头
            Map<String, String> header = new HashMap<>();
            Map<String, String> paramsMap = new HashMap<>();
            header.put("Content-Type", "application/json; charset=utf-8");
            header.put("Accept", "application/json");
            header.put("Cookie", cookie);
            paramsMap.put("lotId", lotId);
            // id becomes the last path segment of the correction URL.
            paramsMap.put("id", id);
             // 获取时间戳
            Long timeStamp = new Date().getTime();
            // 构建参数
            JSONObject params = new JSONObject();
            // The PUT body is the requested status plus the current device time in epoch
            // milliseconds as changeTime.
            params.put("status", status);
            params.put("changeTime", timeStamp);
            getModel().cashierCorrectStatus(header, paramsMap, params.toString(), new BaseCallBack<ParkingSpot>() {
                @Override
                public void onFailed(String failMsg, int code) {
                    if (!isViewAttached()) {
                        return;
                    }
                    Logger.e(TAG, failMsg);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getView().dismissLoading();
                            // Same split as the detail request: only an HTTP 401 from the model
                            // triggers tokenExpired.
                            if (code == 401) {
                                getView().tokenExpired();
                            } else {
                                getView().onFailed("上传泊位信息失败：", failMsg);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(ParkingSpot response) {
                    if (!isViewAttached()) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getView().dismissLoading();
                            // The server returns the corrected spot, so the screen updates without
                            // fetching details again.
                            getView().setSpotInfo(response);
                            getView().showView(response.getStatus());
                        }
                    });
                }
            });
        } catch (Exception e){
            Logger.e(TAG, e.getMessage());
            // Reports the exception message under the same title as a failed upload.
            getView().onFailed("上传泊位信息失败：", e.getMessage());
        }
    }


}
