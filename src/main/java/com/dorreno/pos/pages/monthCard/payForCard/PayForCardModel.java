/*
 * Sends the card-payment and payment-status requests for the month-card pay screen, each on a new
 * background thread, and turns every reply into a BaseCallBack result. Both methods share one
 * reply rule. HTTP 401 fails with code 401, and a JSON body whose code field is 0 succeeds with
 * its data object. Any other body fails with its message and the HTTP status, and any exception
 * fails with code 0.
 */
package com.dorreno.pos.pages.monthCard.payForCard;

import android.util.Log;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class PayForCardModel implements PayForCardContract.Model {

    @Override
    public void payCard(Map<String, String> requestHeaderMap, String params, BaseCallBack<JSONObject> callBack) {
            // The body is posted as a ready JSON string, and the headers, including the cookie,
            // come from the presenter.
            new Thread(() -> OkHttp.okHttpPostJson("https://charge.parking-pos.example/api/pos-end/v2.0.0/pay/card", params, requestHeaderMap, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    // Transport failures report code 0, so the presenter shows the message instead
                    // of taking the expired-login path.
                    callBack.onFailed("网络状态不佳，请稍后重试！",0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int code = response.code();
                        if(code == 401){
                            callBack.onFailed("身份过期，请重新登陆",code);
                            return;
                        }
                        // With no body, the handler returns without calling either callback
                        // method, so the presenter receives no result.
                        if(response.body()==null) return;
                        String body = response.body().string();
                        JSONObject bodyJSON = new JSONObject(body);
                        // Logs the raw reply at error level before its code field is checked.
                        Log.e("payCard的返回值",body);
                        if(bodyJSON.getInt("code")==0){
                            JSONObject jsonObject =  bodyJSON.getJSONObject("data");
                            callBack.onSuccess(jsonObject);
                        }else{
                            // code here is the HTTP status, for example 200 when the server
                            // answers with a non-zero business code, so only a real 401 reaches
                            // the presenter's token-expired branch.
                            callBack.onFailed(bodyJSON.getString("message"),code);
                        }
                    }catch (Exception e){
                        // Covers malformed JSON and missing code, data or message fields.
                        callBack.onFailed(e.toString(),0);
                    }finally {
                        if (response.body()!=null){
                            response.body().close();
                        }
                    }
                }
            })).start();
    }


    @Override
    public void queryPayStatus(Map<String, String> headerMap, Map<String, String> mParamsMap, BaseCallBack<JSONObject> callBack) {

        // Same reply handling as payCard, but sent through okHttpGet with the parameter map
        // instead of a JSON body.
        new Thread(() -> OkHttp.okHttpGet("https://charge.parking-pos.example/api/pos-end/v2.0.0/pay/query",mParamsMap,headerMap,new CallBackUtil.CallBackDefault(){
            @Override
            public void onFailure(Call call, Exception e) {
                callBack.onFailed("网络状态不佳，请稍后重试！",0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int code = response.code();
                    if(code == 401){
                        callBack.onFailed("身份过期，请重新登陆",code);
                        return;
                    }
                    if(response.body()==null) return;
                    String body = response.body().string();
                    JSONObject bodyJSON = new JSONObject(body);
                    if(bodyJSON.getInt("code")==0){
                        JSONObject jsonObject =  bodyJSON.getJSONObject("data");
                        callBack.onSuccess(jsonObject);
                    }else{
                        callBack.onFailed(bodyJSON.getString("message"),code);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    callBack.onFailed(e.toString(),0);
                } finally {
                    if (response.body()!=null){
                        response.body().close();
                    }
                }
            }
        })).start();
    }
}
