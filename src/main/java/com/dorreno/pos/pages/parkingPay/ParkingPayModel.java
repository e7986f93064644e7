/*
 * Sends the four parking-payment requests to a fixed backend: fetch a parking order, pay it, query
 * the payment status, and a final "out" POST. Each request runs on a new background thread and
 * reports its outcome through a BaseCallBack. All four handle the reply the same way: HTTP 401
 * becomes a failure with status 401. Otherwise the body is read as JSON, and its integer "code"
 * decides between success (code 0, passing on "data") and failure (passing "message" with the HTTP
 * status). Callbacks fire on whatever thread the OkHttp helper uses, so callers must switch to the
 * UI thread themselves; only getRecordInfo turns the data into an Order, via Utils.
 */
package com.dorreno.pos.pages.parkingPay;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class ParkingPayModel implements ParkingPayContract.Model {
    /**
     * Fetches one parking order: the "id" entry of paramsMap is appended to the URL path, and the
     * same map is also handed to the helper. On success "data" goes through Utils.parseOrder, so a
     * missing required field there lands in the catch and is reported as a status-0 failure.
     */
    @Override
    public void getRecordInfo(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<Order> callBack) {
        // A new thread is started per call, so concurrent calls are independent and may complete
        // in any order.
        new Thread(() -> {
            OkHttp.okHttpGet("https://charge.pos-backend.example/api/pos-end/v1.0.0/record/order/" + paramsMap.get("id"), paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
                @Override
                public void onResponse(Response response) {
                    try {
                        int status = response.code();
                        // 401 is checked before the body is read, so an expired session is
                        // reported with status 401, which the presenter turns into a re-login. The
                        // finally block still closes the body after this return.
                        if (status == 401) {
                            callBack.onFailed("身份过期，请重新登陆", status);
                            return;
                        }
                        // With no body the method returns without calling either callback, so the
                        // caller gets no result for this request.
                        if (response.body() == null) {
                            return;
                        }
                        String res = response.body().string();
                        JSONObject object = new JSONObject(res);
                        // getInt throws if "code" is missing or not numeric; that, like a
                        // malformed body, goes to the catch and becomes a failure with status 0.
                        int code = object.getInt("code");
                        if (code == 0) {
                            JSONObject data = object.getJSONObject("data");
                            Order order = Utils.getInstance().parseOrder(data);
                            callBack.onSuccess(order);
                        } else {
                            String message = object.getString("message");
                            // The HTTP status is passed here, not the business code. A server-side
                            // rejection sent with HTTP 200 therefore reaches the caller as status
                            // 200 and takes the ordinary failure path, not the 401 one.
                            callBack.onFailed(message, status);
                        }
                    } catch (Exception e) {
                        // Status 0 marks local errors such as a read, parse or missing-field
                        // failure, as opposed to real HTTP statuses.
                        callBack.onFailed(e.toString(), 0);
                    } finally {
                        // The body is checked again because the 401 and null-body returns also
                        // pass through this finally block; closing releases the response.
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Exception e) {
                    // Transport failures with no response at all get a fixed poor-network message
                    // and status 0, so by status alone they look the same as parse errors.
                    callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                }
            });
        }).start();
    }

    /**
     * Posts the caller's prebuilt JSON string as the body. On success the raw "data" object is
     * passed up unparsed, and interpreting the pay result is left to the caller.
     */
    @Override
    public void payOrder(Map<String, String> headerMap, String params, BaseCallBack<JSONObject> callBack) {
        new Thread(() -> {
            OkHttp.okHttpPostJson("https://charge.pos-backend.example/api/pos-end/v2.0.0/pay/park", params, headerMap, new CallBackUtil.CallBackDefault() {
                @Override
                public void onResponse(Response response) {
                    try {
                        int status = response.code();
                        if (status == 401) {
                            callBack.onFailed("身份过期，请重新登录", status);
                            return;
                        }
                        if (response.body() == null) {
                            return;
                        }
                        String res = response.body().string();
                        JSONObject object = new JSONObject(res);
                        int code = object.getInt("code");
                        if (code == 0) {
                            callBack.onSuccess(object.getJSONObject("data"));
                        } else {
                            String message = object.getString("message");
                            callBack.onFailed(message, status);
                        }
                    } catch (Exception e) {
                        callBack.onFailed(e.toString(), 0);
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Exception e) {
                    callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                }
            });
        }).start();
    }

    /**
     * Sends the status query as a GET with the presenter's payNo, plateNumber and codeType map.
     * Reply handling is the same as the other methods, except that exceptions are also printed to
     * the log before being reported.
     */
    @Override
    public void queryPayStatus(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<JSONObject> callBack) {
        new Thread(() -> {
            OkHttp.okHttpGet("https://charge.pos-backend.example/api/pos-end/v2.0.0/pay/query", paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
                @Override
                public void onResponse(Response response) {
                    try {
                        int status = response.code();
                        if (status == 401) {
                            callBack.onFailed("身份过期，请重新登陆", status);
                            return;
                        }
                        if (response.body() == null) {
                            return;
                        }
                        String res = response.body().string();
                        JSONObject object = new JSONObject(res);
                        int code = object.getInt("code");
                        if (code == 0) {
                            JSONObject data = object.getJSONObject("data");
                            callBack.onSuccess(data);
                        } else {
                            String message = object.getString("message");
                            callBack.onFailed(message, status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.onFailed(e.toString(), 0);
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Exception e) {
                    callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                }
            });
        }).start();
    }

    /**
     * Uses okHttpPost with a parameter map rather than a JSON string; the reply is handled like
     * the other methods, and success passes "data" through.
     */
    @Override
    public void payOut(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<JSONObject> callBack) {
        new Thread(() -> {
            OkHttp.okHttpPost("https://charge.pos-backend.example/api/pos-end/v2.0.0/pay/out", paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
                @Override
                public void onResponse(Response response) {
                    try {
                        int status = response.code();
                        if (status == 401) {
                            callBack.onFailed("身份过期，请重新登录", status);
                            return;
                        }
                        if (response.body() == null) {
                            return;
                        }
                        String res = response.body().string();
                        JSONObject object = new JSONObject(res);
                        int code = object.getInt("code");
                        if (code == 0) {
                            callBack.onSuccess(object.getJSONObject("data"));
                        } else {
                            String message = object.getString("message");
                            callBack.onFailed(message, status);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.onFailed(e.toString(), 0);
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Exception e) {
                    callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                }
            });
        }).start();
    }
}
