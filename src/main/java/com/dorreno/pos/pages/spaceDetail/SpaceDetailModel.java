/*
 * Performs the two network calls of the spot detail screen, each on a newly started thread: a GET
 * that fetches one spot's detail and a PUT of a JSON body that corrects its status. Both responses
 * are read the same way: HTTP 401 is reported as an expired login, and otherwise the JSON
 * envelope's code field decides between parsing data into a ParkingSpot through Utility and
 * passing back the envelope's message. The callback gives no main-thread guarantee, so the
 * presenter posts its UI work to the main looper itself.
 */
package com.dorreno.pos.pages.spaceDetail;

import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class SpaceDetailModel implements SpaceDetailContract.Model {
    /**
     * 获取车位详情
     * @param headerMap
     * @param paramsMap
     * @param baseCallBack
     */
    @Override
    public void getSpotDetail(final Map<String, String> headerMap, final Map<String, String> paramsMap, final BaseCallBack<ParkingSpot> baseCallBack) {
        Thread thread = new Thread(()-> {
            String url = "https://pos.parking.example/api/pos-end/v1.0.0/spots/new/detail";
            // paramsMap and headerMap go to the GET helper unchanged; this method adds nothing to
            // them.
            OkHttp.okHttpGet(url, paramsMap, headerMap, new CallBackUtil.CallBackDefault() {

                @Override
                public void onFailure(Call call, Exception e) {
                    // Transport failures carry code 0, which the presenter handles as an ordinary
                    // failure rather than an expired login.
                    baseCallBack.onFailed("网络状态不佳，请稍后重试！",0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int code = response.code();
                        // A 401 returns before the body is read; the finally block still closes
                        // the body on this path.
                        if(code == 401){
                            baseCallBack.onFailed("身份过期，请重新登陆", code);
                            return;
                        }
                        if (response.body()!=null) {
                            String result = response.body().string();
                            JSONObject resultJson = new JSONObject(result);
                            int codeJson = resultJson.getInt("code");
                            // Success is decided by the envelope code, not the HTTP status; e.g.
                            // HTTP 200 with code 5 goes to onFailed with the envelope message and
                            // the HTTP status 200 as the code.
                            if(codeJson == 0){
                                JSONObject data = resultJson.getJSONObject("data");
                                ParkingSpot parkingSpot = Utility.getInstance().parseSpotInfo(data);
                                baseCallBack.onSuccess(parkingSpot);
                            }else{
                                String message = resultJson.getString("message");
                                baseCallBack.onFailed(message, code);
                            }
                        }
                    } catch (Exception e){
                        // Any JSON error, such as a missing code, data or message field, ends here
                        // and is reported with the exception text and code 0.
                        baseCallBack.onFailed(e.toString(),0);
                    } finally {
                        // Closing in finally releases the response on every path, including the
                        // early 401 return and parse failures.
                        if(response.body() != null) {
                            response.body().close();
                        }
                    }

                }

            });
        });
        thread.start();

    }

    /**
     * 泊位矫正
     * @param headerMap
     * @param paramsMap
     * @param json
     * @param baseCallBack
     */
    @Override
    public void cashierCorrectStatus(final Map<String, String> headerMap, final Map<String, String> paramsMap, final String json, final BaseCallBack<ParkingSpot> baseCallBack) {
        Thread thread = new Thread(()-> {
            String url = "https://pos.parking.example/api/pos-end/v1.0.0/spots";
            // Path becomes .../spots/status/{lotId}/{id}; an absent map key would be concatenated
            // as the text null.
            url = url.concat("/status");
            url = url.concat("/"+paramsMap.get("lotId"));
            url = url.concat("/"+paramsMap.get("id"));
            // The JSON body holds status and changeTime; paramsMap is used only to build the path,
            // not sent as parameters.
            OkHttp.okHttpPutJson(url, json, headerMap, new CallBackUtil.CallBackDefault() {

                @Override
                public void onFailure(Call call, Exception e) {
                    baseCallBack.onFailed("网络状态不佳，请稍后重试！",0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int code = response.code();
                        if(code == 401){
                            baseCallBack.onFailed("身份过期，请重新登陆", code);
                            return;
                        }
                        if (response.body()!=null) {
                            String result = response.body().string();
                            JSONObject resultJson = new JSONObject(result);
                            int codeJson = resultJson.getInt("code");
                            if(codeJson == 0){
                                // 获取修正成功后，该车位新泊位详情
                                JSONObject data = resultJson.getJSONObject("data");
                                // Parsed exactly like the detail response, so the presenter can
                                // redraw the screen from this result without a second request.
                                ParkingSpot parkingSpot = Utility.getInstance().parseSpotInfo(data);
                                baseCallBack.onSuccess(parkingSpot);
                            }else{
                                String message = resultJson.getString("message");
                                baseCallBack.onFailed(message, code);
                            }
                        }
                    } catch (Exception e){
                        baseCallBack.onFailed(e.toString(),0);
                    } finally {
                        if(response.body() != null) {
                            response.body().close();
                        }
                    }

                }

            });
        });
        thread.start();

    }
}
