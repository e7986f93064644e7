/*
 * Runs the two attendance network calls, each started from a new thread, and turns their JSON
 * replies into SignInfo objects for a BaseCallBack. Both calls handle replies the same way: a
 * transport failure or any exception reports code 0, HTTP 401 reports an expired login with 401, a
 * body whose "code" is 0 is parsed from its "data" object into onSuccess, and any other code
 * passes the server's "message" along with the HTTP status. The finally block closes the response
 * body on every path, including the early 401 return.
 */
package com.dorreno.pos.pages.attendance;

import com.dorreno.pos.bean.SignInfo;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import java.util.Map;

public class StaffAttendanceModel implements StaffAttendanceContract.Model{
    @Override
    public void staffSign(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<SignInfo> callBack) {
        // Posts the punch parameters with the given headers; the request is started from a new
        // thread.
        new Thread(()-> OkHttp.okHttpPost("https://pos.example/api/pos-end/v1.0.0/punch", paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Code 0 marks a failure that never received an HTTP status.
                callBack.onFailed("网络状态不佳，请稍后重试！", 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int httpCode = response.code();
                    if (httpCode == 401){
                        // Returns before the body is read; the finally block still closes it.
                        callBack.onFailed("身份过期，请重新登陆", httpCode);
                        return;
                    }
                    if (response.body() != null) {
                        String responseStr = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseStr);
                        int code = jsonObject.getInt("code");
                        if (code == 0){
                            JSONObject data = jsonObject.getJSONObject("data");
                            SignInfo signInfo = new SignInfo();
                            signInfo.setSignType(data.getString("signType"));
                            // The punch reply has no signed flag, so it is derived from signType:
                            // "in" gives true, and anything else gives false.
                            signInfo.setSigned(signInfo.getSignType().equals("in"));
                            // Missing counts default to 0. For example, data
                            // {"signType":"in","inCounts":2} gives signed true, in 2, out 0 and no
                            // lot id.
                            if (data.has("inCounts")){
                                signInfo.setInCounts(data.getInt("inCounts"));
                            }else {
                                signInfo.setInCounts(0);
                            }
                            if (data.has("outCounts")){
                                signInfo.setOutCounts(data.getInt("outCounts"));
                            }else {
                                signInfo.setOutCounts(0);
                            }
                            // Lot id and name are set only when present, and the activity
                            // subscribes only for a non-null id.
                            if (data.has("parkingLotId")){
                                signInfo.setNearestParkingLotId(data.getString("parkingLotId"));
                            }
                            if (data.has("parkingLotName")) {
                                signInfo.setNearestParkingLotName(data.getString("parkingLotName"));
                            }
                            callBack.onSuccess(signInfo);
                        }else {
                            // getString throws if "message" is missing, and the catch then reports
                            // the exception text with code 0.
                            String message = jsonObject.getString("message");
                            callBack.onFailed(message, httpCode);
                        }
                    }

                }catch (Exception e){
                    // Catches JSON errors such as a missing "data" or "signType", and also the
                    // code-0 case, reporting with code 0.
                    callBack.onFailed(e.toString(), 0);
                }finally {
                    if (response.body() != null){
                        response.body().close();
                    }
                }

            }
        })).start();

    }



    @Override
    public void getSignInfo(Map<String, String> headerMap, BaseCallBack<SignInfo> callBack) {
        // Fetches the current status with a GET that has no parameters.
        new Thread(()->OkHttp.okHttpGet("https://pos.example/api/pos-end/v1.0.0/check", null, headerMap, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                callBack.onFailed("网络状态不佳，请稍后重试！", 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int httpCode = response.code();
                    if (httpCode == 401){
                        callBack.onFailed("身份过期，请重新登陆", httpCode);
                        return;
                    }
                    if (response.body() != null) {
                        String responseStr = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseStr);
                        int code = jsonObject.getInt("code");
                        if (code == 0){
                            JSONObject data = jsonObject.getJSONObject("data");
                            SignInfo signInfo = new SignInfo();
                            // The check reply carries a signed flag; when it is absent, signed
                            // stays at SignInfo's default.
                            if (data.has("signed")){
                                signInfo.setSigned(data.getBoolean("signed"));
                            }
                            // Here signType is derived the other way round: signed gives "in", and
                            // anything else gives "out". No parking lot fields are read from this
                            // reply.
                            signInfo.setSignType(signInfo.isSigned() ? "in" : "out");

                            if (data.has("inCounts")){
                                signInfo.setInCounts(data.getInt("inCounts"));
                            }else {
                                signInfo.setInCounts(0);
                            }
                            // Same defaulting as the punch reply: an absent count becomes 0.
                            if (data.has("outCounts")){
                                signInfo.setOutCounts(data.getInt("outCounts"));
                            }else {
                                signInfo.setOutCounts(0);
                            }
                            callBack.onSuccess(signInfo);
                        }else {
                            String message = jsonObject.getString("message");
                            callBack.onFailed(message, httpCode);
                        }
                    }

                }catch (Exception e){
                    callBack.onFailed(e.toString(), 0);
                }finally {
                    if (response.body() != null){
                        response.body().close();
                    }
                }

            }
        })).start();

    }
}
