/*
 * Declares the three roles of the parking-record page: the View that the presenter updates, the
 * Presenter entry point that the activity calls with a record id, and the Model that sends the
 * request with header and parameter maps and reports the parsed list back through a BaseCallBack.
 */
package com.dorreno.pos.pages.parkingRecord;

import android.content.Context;

import com.dorreno.pos.bean.ParkingRecord;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

public interface ParkingRecordContract {
    interface View extends BaseView {
        //显示停车记录
        void showRecord(ArrayList<ParkingRecord> records);
        //请求失败
        void onFailed(String errTitle, String errMsg);
        //用于传递context
        Context getContext();
    }

    interface Presenter {
        //获取停车记录
        void getRecord(String id);
    }

    interface Model extends BaseModel {
        //请求停车记录
        void getRecord(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<ArrayList<ParkingRecord>> callBack);
    }
}
