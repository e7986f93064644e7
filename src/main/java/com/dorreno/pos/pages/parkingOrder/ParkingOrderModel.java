/*
 * Fetches the orders of one parking id with an HTTP GET started on a new thread. The JSON reply
 * carries "code", "data" and "message". Code 0 turns each element of "data" into an Order through
 * Utils and passes the list to onSuccess. HTTP 401, transport errors, non-zero codes and parse
 * exceptions all go to onFailed, with 401 or 0 as the status where noted below. The response body
 * is closed in a finally block.
 */
package com.dorreno.pos.pages.parkingOrder;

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

public class ParkingOrderModel implements ParkingOrderContract.Model {


    @Override
    public void getOrder(final Map<String, String> headerMap, final Map<String, String> paramsMap, final BaseCallBack<ArrayList<Order>> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Header and parameter maps are passed through unchanged; the helper takes params
                // before headers.
                OkHttp.okHttpGet("https://parking.example/api/pos-end/v1.0.0/orders", paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        // Status 0 marks failures that have no HTTP status.
                        callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            int code = response.code();
                            // 401 is checked before the body is read, so it is never parsed; the
                            // finally block still closes it.
                            if (code == 401) {
                                callBack.onFailed("身份过期，请重新登陆", code);
                                return;
                            }
                            if (response.body() != null) {
                                String body = response.body().string();
                                JSONObject jsonObject = new JSONObject(body);
                                int jsonCode = jsonObject.getInt("code");
                                // A JSON code of 0 means success. An empty "data" array yields an
                                // empty list, which the activity shows as the placeholder.
                                if (jsonCode == 0) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    ArrayList<Order> orders = new ArrayList<>();
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject orderObject = jsonArray.getJSONObject(j);
                                        // One bad element throws and fails the whole response, so
                                        // no partial list is delivered.
                                        Order order = Utils.getInstance().parseOrderInfo(orderObject);
                                        orders.add(order);
                                    }
                                    callBack.onSuccess(orders);
                                } else {
                                    String errMsg = jsonObject.getString("message");
                                    // This passes the HTTP status, not jsonCode, so the
                                    // presenter's 401 check only matches a real HTTP 401.
                                    callBack.onFailed(errMsg, code);
                                }
                            }

                        } catch (Exception e) {
                            // Also catches JSON and date parsing errors from Utils, reporting the
                            // exception text with status 0.
                            callBack.onFailed(e.toString(), 0);
                        } finally {
                            // Runs on every path, including the early 401 return and exceptions,
                            // so the body is always released.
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
