/*
 * Runs the record loading for the activity. It shows the loading dialog, builds headers from the
 * saved cookie, and puts the record id into the query parameters before handing both maps to the
 * model. Each callback result is posted back onto the main thread. There it closes the loading
 * dialog and then shows the list, starts the expired-login flow on 401, or shows a fixed
 * network-error text. The server's own message text is never displayed.
 */
package com.dorreno.pos.pages.parkingRecord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.ParkingRecord;
import com.dorreno.pos.bean.Record;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Constant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingRecordPresenter extends BasePresenter<ParkingRecordContract.View, ParkingRecordModel> implements ParkingRecordContract.Presenter {

    private final String TAG = "ParkingRecordPresenter";
    /**
     * Model callbacks arrive on a background thread, so every view call is posted through this
     * handler on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()); //主线程 handler

    @Override
    protected ParkingRecordModel createModel() {
        return new ParkingRecordModel();
    }

    //获取停车记录
    @Override
    public void getRecord(String id) {
        //显示进度弹窗
        getView().showLoading();

        // Reads the cookie saved under the "user" preferences, and an empty string is sent when
        // none was saved.
        String cookie = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("cookie", "");

        //准备数据 HashMap
        HashMap<String, String> headerMap = new HashMap<String, String>();
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Accept", "application/json");
        headerMap.put("Cookie", cookie);
        paramsMap.put("id", id);

        //model层提交请求
        getModel().getRecord(headerMap, paramsMap, new BaseCallBack<ArrayList<ParkingRecord>>() {
            //请求失败
            @Override
            public void onFailed(final String failMsg, final int statusCode) {
                // Drops the result when the activity has already detached, so nothing is posted to
                // a destroyed page.
                if (!isViewAttached()) return;
                //在主线程显示错误信息
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getView().dismissLoading();
                        // Only 401 leads to re-login; code 0 and all other codes show the same
                        // fixed text, and failMsg is ignored.
                        if (statusCode == 401) { //是否是过期
                            getView().tokenExpired();
                        } else{
                            getView().onFailed("网络错误","网络状态不佳，请稍后重试！");
                        }
                    }
                });
            }

            //请求成功 显示停车记录
            @Override
            public void onSuccess(final ArrayList<ParkingRecord> response) {
                if (!isViewAttached()) return;
                //在主线程显示停车记录
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Closing the dialog first keeps it from staying on top of the freshly
                        // shown list.
                        getView().dismissLoading();
                        getView().showRecord(response);
                    }
                });
            }
        });

    }

    //创建停车记录
    private ArrayList<Record> createRecordList(JSONArray recordArray) {
        ArrayList<Record> records = new ArrayList<Record>();
        for (int i = 0; i < recordArray.length(); ++i) {
            try {
                JSONObject recordObject = recordArray.getJSONObject(i);
                Record record = new Record();

                String tempTime = recordObject.getString("beginTime");
                long time = Constant.SDF_LONG.parse(tempTime).getTime() + 28800000L; //UTC时间转换为北京时间 28800000L
                record.setRecordId(recordObject.getString("_id"));
                record.setStartTime(Constant.SDF_SHORT.format(new Date(time)));
                record.setStatus(chRecordStatus(recordObject.getString("status")));
                record.setCost((float) recordObject.getInt("fee"));

                //当存在车牌信息时，以车牌信息创建record
                if (recordObject.has("vehicle")) {
                    JSONObject vehicle = recordObject.getJSONObject("vehicle");
                    record.setPlateNo(vehicle.getString("platNo"));
                } else {
                    record.setPlateNo("未录入车牌");
                }

                //当订单中包含结束时间时 将次信息加入record
                if (recordObject.has("endTime")) {
                    tempTime = recordObject.getString("endTime");
                    time = Constant.SDF_LONG.parse(tempTime).getTime() + 28800000L;
                    record.setEndTime(Constant.SDF_SHORT.format(new Date(time)));
                }

                records.add(record); //添加停车记录
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    //订单状态中文显示
    private String chRecordStatus(String status) {
        switch (status) {
            case "paid":
                return "已支付";
            case "recorded":
                return "已录入";
            case "invalid":
                return "已驶离";
            case "unpaid":
                return "未支付";
            case "unrecord":
                return "未录入";
            default:
                // 未知状态按未录入显示
                return "未录入";
        }
    }
}
