/*
 * Fetches two kinds of staff data over HTTP GET, a single performance summary and a list of
 * per-lot entry-rate records, and turns each JSON reply into bean objects. Both methods follow the
 * same path: start a new thread, send the request with the caller's headers, check for HTTP 401,
 * read the body, check the server's own "code" field, then copy the fields present in "data" onto
 * the beans. The outcome goes to the given BaseCallBack, as onSuccess with the parsed result or as
 * onFailed with a message and a status, where 401 means the session expired and 0 means no HTTP
 * status applies.
 */
package com.dorreno.pos.pages.userCenter;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCenterModel implements UserCenterContract.Model {

    @Override
    public void getPerformanceInfo(Map<String, String> headers, final BaseCallBack<PerformanceInfo> callBack) {
        // The request is started from a fresh thread, so neither this method nor the callbacks
        // below run their network work on the caller's thread; callers must not touch UI from the
        // callback directly.
        new Thread(() -> {
            String url = "https://charge.backend.example/api/pos-end/v1.0.0/performance";
            OkHttp.okHttpGet(url, null, headers, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    // A transport failure has no HTTP status, so 0 is passed; the presenter treats
                    // only 401 specially, so this shows as an ordinary failure message.
                    callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int statusCode = response.code();
                        // A 401 is reported before the body is read; the return still runs the
                        // finally block, so the body is closed on this path too.
                        if (statusCode == 401) {
                            callBack.onFailed("身份过期，请重新登录", statusCode);
                            return;
                        }

                        // With a null body neither callback is called, so the caller hears nothing
                        // for this reply.
                        if (response.body() != null) {
                            String data = response.body().string();
                            JSONObject jsonObject = new JSONObject(data);
                            // The server signals its own success with code 0 inside an HTTP reply,
                            // separate from the HTTP status; a missing "code" key throws and ends
                            // in the catch below.
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                JSONObject jsonData = jsonObject.getJSONObject("data");
                                PerformanceInfo performanceInfo = new PerformanceInfo();
                                // Each field is copied only when its key is present, so a missing
                                // key leaves that property at whatever the new PerformanceInfo
                                // starts with rather than failing the whole reply.
                                if (jsonData.has("signed")) {
                                    performanceInfo.setSigned(jsonData.getBoolean("signed"));
                                }
                                if (jsonData.has("jobNo")) {
                                    performanceInfo.setJobNo(jsonData.getString("jobNo"));
                                }
                                if (jsonData.has("name")) {
                                    performanceInfo.setName(jsonData.getString("name"));
                                }
                                if (jsonData.has("entryOrder")) {
                                    performanceInfo.setEntryOrder(jsonData.getInt("entryOrder"));
                                }
                                if (jsonData.has("printOrder")) {
                                    performanceInfo.setPrintOrder(jsonData.getInt("printOrder"));
                                }
                                if (jsonData.has("recoveryCounts")) {
                                    performanceInfo.setRecoveryCounts(jsonData.getInt("recoveryCounts"));
                                }
                                if (jsonData.has("recoveryOrder")) {
                                    performanceInfo.setRecoveryOrder(jsonData.getInt("recoveryOrder"));
                                }
                                if (jsonData.has("memberCard")) {
                                    performanceInfo.setMemberCard(jsonData.getInt("memberCard"));
                                }
                                if (jsonData.has("orderAmount")) {
                                    performanceInfo.setOrderAmount(jsonData.getInt("orderAmount"));
                                }
                                if (jsonData.has("recoveryAmount")) {
                                    performanceInfo.setRecoveryAmount(jsonData.getInt("recoveryAmount"));
                                }
                                if (jsonData.has("memberAmount")) {
                                    performanceInfo.setMemberAmount(jsonData.getInt("memberAmount"));
                                }
                                callBack.onSuccess(performanceInfo);
                            } else {
                                // The server's message is passed with the real HTTP status, for
                                // example 200, so a business error is never mistaken for token
                                // expiry by the presenter.
                                String error = jsonObject.getString("message");
                                callBack.onFailed(error, statusCode);
                            }
                        }
                    } catch (Exception e) {
                        // Any parse error, such as a non-numeric value under an int key or a
                        // missing "data" object, is reported with the exception text and status 0.
                        callBack.onFailed(e.toString(), 0);

                    } finally {
                        // The body was fully consumed by string() above; closing it here releases
                        // the connection on every path, including the early 401 return and
                        // exceptions.
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }).start();
    }

    @Override
    public void getLotEntryRateInfo(Map<String, String> headers, BaseCallBack<ArrayList<LotRateInfo>> callBack) {
        new Thread(() -> {
            String url = "https://charge.backend.example/api/pos-end/v1.0.0/entryRates";
            OkHttp.okHttpGet(url, null, headers, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int statusCode = response.code();
                        if (statusCode == 401) {
                            callBack.onFailed("身份过期，请重新登录", statusCode);
                            return;
                        }

                        if (response.body() != null) {
                            String data = response.body().string();
                            JSONObject jsonObject = new JSONObject(data);
                            int status = jsonObject.getInt("code");
                            // A non-zero code stops here, so a failed reply never reaches the
                            // array parsing below.
                            if (status != 0) {
                                String error = jsonObject.getString("message");
                                callBack.onFailed(error, statusCode);
                                return;
                            }
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            ArrayList<LotRateInfo> rateInfoList = new ArrayList<>();
                            // Order follows the server array; an empty array yields an empty list
                            // passed to onSuccess, not a failure.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                LotRateInfo lotRateInfo = new LotRateInfo();
                                JSONObject jsonData = jsonArray.getJSONObject(i);
                                // Keys missing from one element only leave that element's fields
                                // unset; the element is still added to the list.
                                if (jsonData.has("parkingLotId")) {
                                    lotRateInfo.setParkingLotId(jsonData.getString("parkingLotId"));
                                }
                                if (jsonData.has("parkingLotName")) {
                                    lotRateInfo.setParkingLotName(jsonData.getString("parkingLotName"));
                                }
                                if (jsonData.has("recordDay")) {
                                    lotRateInfo.setRecordDay(jsonData.getString("recordDay"));
                                }
                                if (jsonData.has("updateTime")) {
                                    lotRateInfo.setUpdateTime(jsonData.getString("updateTime"));
                                }
                                if (jsonData.has("chargePlatedOrder")) {
                                    lotRateInfo.setChargePlatedOrder(jsonData.getInt("chargePlatedOrder"));
                                }
                                if (jsonData.has("chargedOrder")) {
                                    lotRateInfo.setChargedOrder(jsonData.getInt("chargedOrder"));
                                }
                                rateInfoList.add(lotRateInfo);
                            }
                            callBack.onSuccess(rateInfoList);
                        }
                    } catch (Exception e) {
                        // One malformed element, such as a non-object entry, fails the whole list,
                        // and no partial result is delivered.
                        callBack.onFailed(e.toString(), 0);

                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }).start();
    }

}
