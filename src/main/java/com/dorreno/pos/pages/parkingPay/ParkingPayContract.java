/*
 * Defines the three roles of the parking payment screen: the View shows the record and reacts to
 * pay and poll answers, the Presenter turns screen actions into requests, and the Model sends
 * those requests with header and parameter maps, reporting back through BaseCallBack. Order
 * results feed showCurrentRecord, while pay, status and pay-out calls return raw JSONObject
 * answers.
 */
package com.dorreno.pos.pages.parkingPay;

import android.content.Context;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.Map;

import org.json.JSONObject;

public interface ParkingPayContract {
    interface View extends BaseView {

        void showCurrentRecord(Order res);

        void handlePayResult(JSONObject jsonObject);

        void handleQueryResult(JSONObject jsonObject);

        void placeOrder(String auth_code);

        Context getContext();

        void onFailed(String title, String errMsg);

        void paidSuccess();
    }

    interface Model extends BaseModel {

        void getRecordInfo(Map<String,String> headerMap, Map<String,String> paramsMap, BaseCallBack<Order> callBack);

        void queryPayStatus(Map<String,String> headerMap, Map<String,String> paramsMap, BaseCallBack<JSONObject> callBack);

        /**
         * Unlike the other model calls, payOrder takes its params as a JSON string instead of a map.
         */
        void payOrder(Map<String,String> headerMap, String params, BaseCallBack<JSONObject> callBack);

        void payOut(Map<String,String> headerMap, Map<String,String> paramsMap, BaseCallBack<JSONObject> callBack);
    }

    interface Presenter {

        void getCurrentRecord(String id);

        void payOrder(String orderNo, int amount, String sn, String auth_code, Boolean rescan, String plateNumber, String codeType, Boolean isArrears);

        /**
         * paymentNo is the payNo taken from a wait answer.
         */
        void queryPayStatus(String paymentNo, String plateNo, String codeType);

        /**
         * The activity calls this only after a completed payment while the end-order option is
         * checked.
         */
        void payOut(String orderNo);
    }
}
