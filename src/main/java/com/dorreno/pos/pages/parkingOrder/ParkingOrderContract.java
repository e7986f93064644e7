/*
 * Defines the three roles of the order page. The view receives loading state, orders and errors.
 * The presenter takes a parking id. The model runs the fetch with header and parameter maps and
 * reports through a callback.
 */
package com.dorreno.pos.pages.parkingOrder;

import android.content.Context;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.ArrayList;
import java.util.Map;

public interface ParkingOrderContract {
    interface View extends BaseView {
        /**
         * Title and message go straight into a modal alert.
         */
        void onFailed(String title, String errMsg);

        void showOrders(ArrayList<Order> orders);

        Context getContext();

    }

    interface Presenter {
        void getOrders(String parkingId);

    }

    interface Model extends BaseModel {
        /**
         * The callback gets either the parsed list or a message with a status code; the presenter
         * treats 401 as an expired login.
         */
        void getOrder(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<ArrayList<Order>> callBack);

    }

}
