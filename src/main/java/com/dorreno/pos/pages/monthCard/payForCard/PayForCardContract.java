/*
 * MVP contract for paying for a month card. The presenter takes card, plate, device and auth-code
 * inputs. The model sends the pay request and the payment-status request. The view receives each
 * raw JSON data object, or a titled error.
 */
package com.dorreno.pos.pages.monthCard.payForCard;

import android.content.Context;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.Map;

import org.json.JSONObject;

public interface PayForCardContract {

    interface View extends BaseView {
        void onFailed(String title, String errMsg);

        Context getContext();

        void handlePayResult(JSONObject data);

        void handleQueryResult(JSONObject data);
    }

    interface Model extends BaseModel {
        void payCard(Map<String, String> requestHeaderMap, String params, BaseCallBack<JSONObject> callBack);

        void queryPayStatus(Map<String, String> headerMap, Map<String, String> mParamsMap, BaseCallBack<JSONObject> baseCallBack);
    }

    interface Presenter {
        /**
         * rescan travels as a JSON boolean, and every other argument is sent as a string.
         */
        void payCard(String cardNo, String cardType, String plateNo, String deviceSn, String authCode, String codeType, boolean rescan);

        void queryPayStatus(String payNo, String plateNumber, String codeType);
    }
}
