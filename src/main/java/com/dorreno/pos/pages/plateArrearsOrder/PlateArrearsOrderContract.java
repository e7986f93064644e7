/*
 * MVP contract for the arrears screen, grouping the view, model and presenter roles. The presenter
 * takes a plate number or a recovery payload, the model runs the requests and answers through
 * BaseCallBack, and the view receives orders, errors and a success signal.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import android.content.Context;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

/**
 * MVP 约束
 *
 */
public interface PlateArrearsOrderContract {
    interface ActivityView extends BaseView {

        void initView();

        void onFailed(String title, String msg);

        void showOrders(ArrayList<Order> orders);

        void showPayPopupWindow();

        void confirmPaid();

        void recoveredSuccess();

        Context getContext();


    }

    interface Model extends BaseModel {

        void getOrders(final Map<String, String> headerMap, final Map<String, String> paramsMap, final BaseCallBack<ArrayList<Order>> callBack);

        /**
         * param is a single prepared request body, posted as JSON by the model.
         */
        void recoveredArrears(final Map<String, String> headerMap, final String param, BaseCallBack<String> callBack);

    }

    interface Presenter {
        void getArrearsOrders(String plateNumber);

        /**
         * totalPrice is in cents; the activity passes Math.round(total * 100).
         */
        void arrearsRecovered(JSONArray orderNos, int totalPrice, String plateNumber,int plateColor);

    }
}
