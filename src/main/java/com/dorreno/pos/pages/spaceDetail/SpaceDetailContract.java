/*
 * Defines the view, model and presenter roles for a parking-spot detail screen: the presenter
 * loads a spot or sends a status correction through the model, and the model answers through a
 * BaseCallBack with either a ParkingSpot or a failure message and code.
 */
package com.dorreno.pos.pages.spaceDetail;

import android.content.Context;

import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.Map;

public interface SpaceDetailContract {
    interface View extends BaseView {
        void showView(String status);
        void setSpotInfo(ParkingSpot parkingSpot);
        void onFailed(String tips, String failMsg);
        void onSuccess();
        void timer();
        void initView();
        ParkingSpot getSpotInfo();
        Context getContext();
    }

    interface Model extends BaseModel {
        /**
         * headerMap carries request headers including the login cookie; paramsMap carries lotId,
         * id and spotId as the presenter fills them.
         */
        void getSpotDetail(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<ParkingSpot> baseCallBack);
        void cashierCorrectStatus(Map<String, String> headerMap, Map<String, String> paramsMap, String json, BaseCallBack<ParkingSpot> baseCallBack);
    }

    interface Presenter {
        void getSpotDetail(String id, String spotId);
        void correctStatus(String id, int status);
    }
}
