/*
 * Sends three payment requests over HTTP: paying the arrears with a scanned code, querying a
 * pending payment, and posting the recovery record after payment. Each method starts a new thread
 * that calls the OkHttp helper with the caller's headers and parameters. All three map the
 * response onto the BaseCallBack the same way. A 401 status reports a re-login message along with
 * that status. Otherwise the code field in the JSON body decides between onSuccess with the data
 * object and onFailed with the server's message and the HTTP status. Network failures and parsing
 * exceptions report status 0.
 */
package com.dorreno.pos.pages.plateArrearsOrder.arrearsPay;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import okhttp3.Call;
import okhttp3.Response;

import java.util.Map;

import org.json.JSONObject;

public class ArrearsPayModel implements ArrearsPayContract.Model {


    @Override
    public void payArrears(Map<String, String> headers, String params, BaseCallBack<JSONObject> callBack) {
        // params is a JSON string that is posted as the request body.
        new Thread(()-> OkHttp.okHttpPostJson("https://charge.parking-pay.example/api/pos-end/v2.0.0/pay/park", params, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Connection-level failures carry status 0, which separates them from server
                // answers that carry a real HTTP status.
                callBack.onFailed("网络状态不佳，请稍后重试！",0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int scode = response.code();
                    // Returning here still runs the finally block, so the body is closed on this
                    // path too.
                    if (scode == 401) {
                        callBack.onFailed("身份过期，请重新登陆", scode);
                        return;
                    }
                    if (response.body()!=null) {
                        String responseBody = response.body().string();
                        JSONObject result = new JSONObject(responseBody);
                        // Success at the application level is code 0 in the body, whatever the
                        // HTTP status; a non-zero code forwards the server's message instead.
                        if (result.getInt("code") == 0) {
                            callBack.onSuccess(result.getJSONObject("data"));

                        } else {
                            callBack.onFailed(result.getString("message"), scode);
                        }
                    }
                } catch (Exception e) {
                    // Covers malformed JSON and missing code, data or message fields, and reports
                    // the exception text with status 0.
                    callBack.onFailed(e.toString(), 0);
                } finally {
                    // string() consumes the body, and closing it in finally releases the response
                    // whether or not parsing succeeded.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            }
        })).start();
    }

    @Override
    public void queryPayStatus(Map<String, String> headers,Map<String,String> params, BaseCallBack<JSONObject> callBack) {
        // Here params is a map handed to the GET helper rather than a JSON body; the response
        // mapping is the same as for payArrears.
        new Thread(()-> OkHttp.okHttpGet("https://charge.parking-pay.example/api/pos-end/v2.0.0/pay/query", params, headers, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                callBack.onFailed("网络状态不佳，请稍后重试！",0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int scode = response.code();
                    // 401 is checked before the body is read, so an expired session never reaches
                    // JSON parsing.
                    if (scode == 401) {
                        callBack.onFailed("身份过期，请重新登陆", scode);
                        return;
                    }
                    if (response.body()!=null) {
                        String responseBody = response.body().string();
                        JSONObject result = new JSONObject(responseBody);
                        if (result.getInt("code") == 0) {
                            JSONObject data = result.getJSONObject("data");
                            callBack.onSuccess(data);
                        } else {
                            String msg = result.getString("message");
                            callBack.onFailed(msg, scode);
                        }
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
        })).start();
    }

    @Override
    public void successRecovery(Map<String, String> headers, String params, BaseCallBack<JSONObject> callBack) {
        // Same request shape and response mapping as payArrears; only the endpoint differs.
        new Thread(()->OkHttp.okHttpPostJson("https://charge.parking-pay.example/api/pos-end/v2.0.0/pay/new-recovery",params,headers,new CallBackUtil.CallBackDefault(){
            @Override
            public void onFailure(Call call, Exception e) {
                callBack.onFailed("网络状态不佳，请稍后重试！", 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int scode = response.code();
                    if (scode == 401) {
                        callBack.onFailed("身份过期，请重新登录", scode);
                        return;
                    }
                    if (response.body() != null) {
                        String responseBody = response.body().string();
                        JSONObject result = new JSONObject(responseBody);
                        if (result.getInt("code") == 0) {
                            callBack.onSuccess(result.getJSONObject("data"));
                        } else {
                            String msg = result.getString("message");
                            callBack.onFailed(msg, scode);
                        }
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
        })).start();



    }
}
