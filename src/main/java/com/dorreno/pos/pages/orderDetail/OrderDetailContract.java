/*
 * MVP contract for the order-detail screen. The view shows an Order or a titled error, the model
 * fetches one order with header and parameter maps, and the presenter loads it by order number.
 */
package com.dorreno.pos.pages.orderDetail;

import android.content.Context;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.Map;

public interface OrderDetailContract {
    interface View extends BaseView {
        void onSuccess();

        void onFailed(String title, String errMsg);

        Context getContext();

        void showOrderDetail(Order order);
    }

    interface Model extends BaseModel {
        void getOrderDetail(Map<String, String> requestHeaderMap, Map<String, String> mParamsMap, BaseCallBack<Order> callBack);
    }

    interface Presenter {
        void getCurrentOrder(String orderNo);
    }
}
