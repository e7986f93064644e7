/*
 * Sends the GET request for a spot's records on a new thread and turns the JSON reply into a list
 * of ParkingRecord for the presenter's callback. The callbacks run off the main thread, so the
 * presenter has to move onto the main thread itself. Failures carry a status code: 401 for an
 * expired login, the HTTP status when the server's own code is non-zero, and 0 for network errors
 * or thrown exceptions.
 */
package com.dorreno.pos.pages.parkingRecord;

import com.dorreno.pos.bean.ParkingRecord;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingRecordModel implements ParkingRecordContract.Model {
    @Override
    public void getRecord(final Map<String, String> headerMap, final Map<String, String> paramsMap, final BaseCallBack<ArrayList<ParkingRecord>> callBack) {
        //新建一个线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                //get请求
                String url = "https://charge.example/api/pos-end/v1.0.0/record";
                OkHttp.okHttpGet(url, paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        // A network failure passes code 0, which the presenter treats as a general
                        // error rather than an expired login.
                        callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            //核对状态码
                            int statusCode = response.code();
                            // 401 is checked before the body is read so that the presenter can
                            // send it to tokenExpired; the finally block still closes the body.
                            if (statusCode == 401) { //身份过期 请重新登陆
                                callBack.onFailed("身份过期，请重新登陆",statusCode);
                                return;
                            }
                            // 解析json
                            if (response.body() == null) {
                                return;
                            }
                            String resStr = response.body().string();

                            JSONObject jsonResp = new JSONObject(resStr);
                            // A reply such as {"code":0,"data":[...]} counts as success. Any other
                            // code passes on "message" with the HTTP status, so HTTP 200 with code
                            // 5 gives statusCode 200, which the presenter shows as the fixed
                            // network error.
                            if (jsonResp.getInt("code") == 0) { //请求成功
                                JSONArray recordArray = jsonResp.getJSONArray("data");
                                ArrayList<ParkingRecord> parkingRecordList = new ArrayList<ParkingRecord>();
                                for( int i = 0 ; i < recordArray.length() ;i++) {
                                    JSONObject parkingRecordObject = recordArray.getJSONObject(i);
                                    // If one element has a missing field or a time that cannot be
                                    // parsed, it throws out of the loop into the catch, so the
                                    // whole list fails instead of that entry being skipped.
                                    parkingRecordList.add(Utils.getInstance().parseRecordInfo(parkingRecordObject));
                                }
                                callBack.onSuccess(parkingRecordList); //将结果返回给presenter处理
                            } else { //请求失败 服务器返回错误
                                String failMsg = jsonResp.getString("message");
                                callBack.onFailed(failMsg,statusCode);
                            }
                        } catch (Exception e) {
                            // JSON and parsing errors also use code 0, so the user sees them as
                            // the general network error.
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
