/*
 * Ties the user-center model, view and presenter together. The presenter's two no-argument calls
 * match the model's two requests, each taking headers and a callback. The view receives their
 * results as one PerformanceInfo and a list of LotRateInfo.
 */
package com.dorreno.pos.pages.userCenter;

import android.content.Context;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

public interface UserCenterContract {
    interface Model extends BaseModel {
        /**
         * The callback's type fixes what a successful answer delivers: one PerformanceInfo here,
         * and a list for the entry-rate call.
         */
        void getPerformanceInfo(Map<String, String> headers, BaseCallBack<PerformanceInfo> callBack);

        void getLotEntryRateInfo(Map<String, String> headers, BaseCallBack<ArrayList<LotRateInfo>> callBack);
    }

    interface View extends BaseView {
        Context getContext();

        void onFailed(String title, String errMsg);

        void showPerformance(String msg, PerformanceInfo performanceInfo);

        void showLotRate(ArrayList<LotRateInfo> rateInfoList);
    }

    interface Presenter {
        void getPerformanceInfo();

        void getLotEntryRateInfo();
    }
}
