/*
 * Makes the two network calls for the arrears screen, each started on a new thread: a GET that
 * lists arrears orders and a JSON POST that marks orders recovered. Both read a reply envelope
 * holding code, message and, for the list, a data array. A body code of 0 counts as success, and
 * other codes, HTTP 401, network errors and parse errors go to onFailed. Callbacks are not moved
 * to the main thread here, so callers must switch threads before touching views.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import android.util.Log;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 欠费订单界面的具体业务逻辑
 *
 */
public class PlateArrearsOrderModel implements PlateArrearsOrderContract.Model {


    @Override
    public void getOrders(final Map<String, String> headerMap, final Map<String, String> paramsMap, final BaseCallBack<ArrayList<Order>> callBack) {
        // A new thread per request; the OkHttp helper then reports through the callback object
        // below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttp.okHttpGet("https://pos-api.example/api/pos-end/v1.0.0/arrears-orders", paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        // Transport failures report a fixed message with code 0.
                        callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            int respCode = response.code();
                            // HTTP 401 is reported with its status before the body is read, so the
                            // caller can tell an expired login apart.
                            if (respCode == 401) {
                                callBack.onFailed("身份过期，请重新登陆", respCode);
                                return;
                            }
                            // A missing body ends handling without calling the callback at all.
                            if (response.body() == null) {
                                return;
                            }
                            String respBody = response.body().string();
                            Log.e("查询欠费订单返回：", respBody);
                            JSONObject respBodyJson = new JSONObject(respBody);
                            int resp_code = respBodyJson.getInt("code");
                            // On code 0 each data element is converted into an Order. Otherwise
                            // the server message goes out with the HTTP status rather than the
                            // body code, e.g. HTTP 200 with body code 1 gives onFailed(message,
                            // 200).
                            if (resp_code == 0) {
                                JSONArray orders = respBodyJson.getJSONArray("data");
                                ArrayList<Order> orders_list = new ArrayList<>();
                                for (int i = 0; i < orders.length(); i++) {
                                    JSONObject jsonOrder = orders.getJSONObject(i);
                                    Order order = Utils.getInstance().parseOrderInfo(jsonOrder);
                                    orders_list.add(order);
                                }
                                callBack.onSuccess(orders_list);
                            } else {
                                String resp_msg = respBodyJson.getString("message");
                                callBack.onFailed(resp_msg, respCode);
                            }
                        } catch (Exception e) {
                            // Malformed JSON or a missing key is reported as the exception text
                            // with code 0.
                            callBack.onFailed(e.toString(), 0);
                        } finally {
                            // The finally block closes the body on every path, including the 401
                            // return and exceptions.
                            if (response.body() != null) {
                                response.body().close();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void recoveredArrears(final Map<String, String> headerMap, final String param, final BaseCallBack<String> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts param as the JSON body and follows the same 401, null-body and exception
                // rules as the list request.
                OkHttp.okHttpPostJson("https://pos-api.example/api/pos-end/v1.0.0/recovered", param, headerMap, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                    }

                    @Override
                    public void onResponse(Response response) {

                        try {
                            int respCode = response.code();
                            if (respCode == 401) {
                                callBack.onFailed("身份过期，请重新登陆", respCode);
                                return;
                            }
                            if (response.body() == null) {
                                return;
                            }
                            String respBody = response.body().string();

                            JSONObject respBodyJson = new JSONObject(respBody);
                            int resp_code = respBodyJson.getInt("code");
                            if (resp_code == 0) {
                                // On success the server's message is passed on as the result.
                                String resp_msg = respBodyJson.getString("message");
                                callBack.onSuccess(resp_msg);
                            } else {
                                String resp_msg = respBodyJson.getString("message");
                                callBack.onFailed(resp_msg, respCode);
                            }
                        } catch (Exception e) {
                            callBack.onFailed(e.toString(), 0);
                        } finally {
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
