/*
 * Fetches one order's detail with a GET on a new background thread and reports through
 * BaseCallBack. A 401 status fails with code 401. A JSON body with code 0 has its data object
 * turned into an Order by Utils.parseOrderDetail. Any other body fails with its message and the
 * HTTP status, and network or parsing exceptions fail with code 0.
 */
package com.dorreno.pos.pages.orderDetail;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class OrderDetailModel implements OrderDetailContract.Model {

    @Override
    public void getOrderDetail(final Map<String, String> requestHeaderMap, final Map<String, String> mParamsMap, final BaseCallBack<Order> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttp.okHttpGet("https://charge.parking-pos.example/api/pos-end/v1.0.0/order-detail", mParamsMap, requestHeaderMap, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            int code = response.code();
                            if(code == 401){
                                callBack.onFailed("身份过期，请重新登陆",code);
                                return;
                            }
                            // A missing body returns without calling either callback method.
                            if (response.body() == null) return;
                            String body = response.body().string();
                            JSONObject bodyJSON = new JSONObject(body);
                            if (bodyJSON.getInt("code") == 0) {
                                JSONObject jsonObject = bodyJSON.getJSONObject("data");
                                // A parse exception lands in the catch below and reaches the
                                // caller as onFailed with code 0.
                                Order order = Utils.getInstance().parseOrderDetail(jsonObject);
                                callBack.onSuccess(order);
                            } else {
                                // Passes the HTTP status, not the body's code field.
                                callBack.onFailed(bodyJSON.getString("message"), code);
                            }
                        } catch (Exception e) {
                            callBack.onFailed(e.toString(), 0);
                        } finally {
                            // The body is closed on every path that enters the try, including the
                            // 401 return and the error branches.
                            if (response.body() != null) {
                                response.body().close();
                            }
                        }
                    }
                });
            }
        }).start();
    }
}
