package com.dorreno.pos.pages.plateArrearsOrder.arrearsPay;

import android.content.Context;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract binding the arrears payment screen, its presenter and its network model.
 */
public interface ArrearsPayContract {

    /**
     * Network calls for arrears payment. Each reports through the callback rather than returning a
     * value.
     */
    interface Model extends BaseModel{

        /**
         * 支付订单
         * @param headers 头部参数
         * @param params 请求参数
         * @param callBack 回调
         */
        void payArrears(Map<String, String> headers, String params, BaseCallBack<JSONObject> callBack );

        /**
         * 查询支付状态
         * @param headers 头部参数
         * @param params 订单号
         * @param callBack 回调
         */
        void queryPayStatus(Map<String, String> headers, Map<String,String> params, BaseCallBack<JSONObject> callBack);

        /**
         * 支付成功后上传参数
         * @param headers 头部参数
         * @param params 参数列表
         * @param callBack 回调
         */
        void successRecovery(Map<String,String> headers, String params, BaseCallBack<JSONObject> callBack);


    }
    interface View extends BaseView{
        /**
         * 参数发送后获取的参数
         * @param data 获取到的参数
         */
        void handlePayResult(JSONObject data);

        /**
         * 查询支付结果
         * @param data 结果
         */
        void handleQueryResult(JSONObject data);

        /**
         * 错误提示
         * @param title 错误标题
         * @param errMsg 错误内容
         */
        void onFailed(String title, String errMsg);

        /**
         * 支付成功后的结果
         */
        void paidSuccess();

        Context getContext();

    }

    interface Presenter{

        /**
         * 支付订单操作
         * @param arrearsArray 订单号列表
         * @param totalPrice 总价格
         * @param plate 车牌号
         * @param sn 设备sn号
         * @param payNo 支付码
         * @param rescan 是否重新扫码
         * @param codeType 支付渠道
         */
        void payArrears(JSONArray arrearsArray, int totalPrice, String plate, String sn, String payNo, boolean rescan, String codeType);

        /**
         * Polls the channel for the payment identified by a payNo returned from payArrears.
         */
        void queryPayStatus(String payNo, String plateNumber, String codeType);

        /**
         * Reports a completed payment so the arrears can be recorded against the plate.
         */
        void successRecovery(String payNo, String plateNumber, int plateColor);

    }
}
