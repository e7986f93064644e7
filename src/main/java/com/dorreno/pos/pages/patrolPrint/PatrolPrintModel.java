/*
 * Performs the three HTTP calls behind the patrol-print screen and converts each JSON reply into a
 * BaseCallBack result. Each method starts a new thread and hands the URL, parameters and headers
 * to the OkHttp wrapper. Every reply is handled the same way: HTTP 401 becomes a session-expired
 * failure, code 0 is parsed into the result, and any exception becomes a failure carrying its
 * text. A failure carries either the HTTP status or 0, which the presenter uses to tell an expired
 * login from other errors.
 */
package com.dorreno.pos.pages.patrolPrint;

import android.util.Log;

import com.dorreno.pos.bean.PrintInfo;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.parkingLots.LotList;
import com.dorreno.pos.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatrolPrintModel implements PatrolPrintContract.Model {
    /**
     * Sends the print time for one ticket to a URL ending in its id. On code 0 the server's
     * message string is the success value; for any other code that message goes to onFailed.
     */
    @Override
    public void uploadPrintInfo(String ticketId, Map<String, String> headers, Map<String, String> params, BaseCallBack<String> baseCallBack) {
        new Thread(()->{
            String url = "https://charge.example/api/pos-end/v1.0.0/print-ticket/"+ticketId;

            OkHttp.okHttpPost(url, params, headers, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    // Status 0 marks a transport failure, so the presenter shows its generic
                    // network error rather than the expired-login path.
                    baseCallBack.onFailed("网络状态不佳，请稍后重试！",0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int code = response.code();
                        // 401 is checked before the body is touched, so an expired session is
                        // reported even when the body is empty or not JSON.
                        if (code == 401){
                            baseCallBack.onFailed("身份过期，请重新登陆",code);
                        } else if (response.body()==null) {
                            return;
                        } else {
                            String str = response.body().string();

                            JSONObject json = new JSONObject(str);
                            int returnCode = json.getInt("code");
                            if (returnCode==0){
                                String message = json.getString("message");
                                baseCallBack.onSuccess(message);
                            }else {
                                String message = json.getString("message");
                                // The HTTP status is passed rather than returnCode. A business
                                // error inside an HTTP 200 reply therefore reaches the presenter
                                // as 200 and is shown as a generic error.
                                baseCallBack.onFailed(message,code);
                            }
                        }
                    }catch (Exception e){
                        // Covers unparsable text and a missing code or message key; the exception
                        // string becomes the failure message.
                        baseCallBack.onFailed(e.toString(),0);
                    }finally {
                        // Runs after every branch, including 401 and parse errors, so the body is
                        // closed even when it was never read.
                        if (response.body()!=null){
                            response.body().close();
                        }
                    }

                }
            });
        }).start();
    }

    /**
     * Fetches the next spot waiting for a ticket. The reply's data object holds printInfo, spotImg
     * and an optional nextSpot, which are merged into one PrintInfo.
     */
    @Override
    public void getPatrolPrintInfo(Map<String, String> headers, Map<String, String> params, BaseCallBack<PrintInfo> baseCallBack) {
        new Thread(()->{
            String url = "https://charge.example/api/pos-end/v1.0.0/spots/wait-print";

            OkHttp.okHttpGet(url, params, headers, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    Log.e("getPrintInfoModel",String.valueOf(e));
                    baseCallBack.onFailed("网络状态不佳，请稍后重试！",0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int code = response.code();

                        if (code == 401){
                            baseCallBack.onFailed("身份过期，请重新登陆",code);
                        } else if (response.body()==null) {
                            return;
                        } else {
                            String str = response.body().string();
                            JSONObject json = new JSONObject(str);
                            int returnCode = json.getInt("code");
                            if (returnCode==0){
                                // org.json's getJSONObject throws when data or printInfo is
                                // absent, so such a reply ends in the catch block as a failure
                                // with status 0.
                                JSONObject obj = json.getJSONObject("data");
                                JSONObject printInfo = obj.getJSONObject("printInfo");
                                if(printInfo==null){
                                    baseCallBack.onFailed("无法获取打印信息",code);
                                }else{
                                    PrintInfo info = DataUtils.getPrintInfo(printInfo);
                                    // getString requires spotImg to be present. An empty value
                                    // leaves the patrol image as DataUtils built it.
                                    String spotImg = obj.getString("spotImg");
                                    if (spotImg!=null && !spotImg.isEmpty()){
                                        info.setPatrolImg(spotImg);
                                    }

                                    // nextSpot and both of its fields are optional, and absent or
                                    // empty values are skipped. For example, a nextSpot holding
                                    // only parkingSpotId sets the next spot id and leaves the
                                    // plate untouched.
                                    if (obj.has("nextSpot")) {
                                        JSONObject nextSpot = obj.getJSONObject("nextSpot");

                                        if (nextSpot.has("parkingSpotId")) {
                                            String nextSpotId = nextSpot.getString("parkingSpotId");
                                            if (nextSpotId!=null && !nextSpotId.isEmpty()){
                                                info.setNextSpotId(nextSpotId);
                                            }
                                        }
                                        if (nextSpot.has("licensePlate")) {
                                            String nextPlate = nextSpot.getString("licensePlate");
                                            if (nextPlate!=null && !nextPlate.isEmpty()){
                                                info.setNextPlate(nextPlate);
                                            }
                                        }
                                    }

                                    baseCallBack.onSuccess(info);
                                }
                            }else {
                                // A nonzero business code is not reported as an error. The message
                                // is logged and a new empty PrintInfo goes through onSuccess, so
                                // the view receives a blank record.
                                Log.e("getPrintInfoModel",json.getString("message"));
                                baseCallBack.onSuccess(new PrintInfo());
                            }
                        }
                    }catch (Exception e){
                        baseCallBack.onFailed(e.toString(),0);
                    }finally {
                        if (response.body()!=null){
                            response.body().close();
                        }
                    }

                }
            });
        }).start();
    }

    /**
     * Unlike the other two methods, this one builds its own JSON headers from the cookie and
     * requests one page of lots for the given location.
     */
    @Override
    public void getLots(String cookie, String location, int page, BaseCallBack<LotList> baseCallBack) {
        new Thread(()->{
            String url = "https://charge.example/api/pos-end/v1.0.0/exlots";

            Map<String,String> headers = new HashMap<>();
            Map<String,String> params = new HashMap<>();

            headers.put("Content-Type","application/json; charset=utf-8");
            headers.put("Accept","application/json");
            headers.put("Cookie",cookie);

            // The page size is fixed at 10, and page is sent unchanged as the current parameter.
            int pageSize = 10;
            params.put("pageSize", String.valueOf(pageSize));
            params.put("current", String.valueOf(page));
            params.put("location",location);

            OkHttp.okHttpGet(url, params, headers, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    baseCallBack.onFailed("网络状态不佳，请稍后重试！",0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int code = response.code();
                        if (code == 401){
                            baseCallBack.onFailed("身份过期，请重新登陆",code);
                        } else if (response.body()==null) {
                            return;
                        } else {
                            String str = response.body().string();
                            JSONObject json = new JSONObject(str);
                            int returnCode = json.getInt("code");
                            if (returnCode==0){
                                JSONObject data = json.getJSONObject("data");
                                if(data==null){
                                    baseCallBack.onFailed("暂无数据",0);
                                }else {
                                    // total is the server's overall count, not the size of this
                                    // page. With total 25 and ten entries in list, the LotList
                                    // holds ten ids, ten names and 25.
                                    int total = data.getInt("total");
                                    JSONArray lotListArray = data.getJSONArray("list");
                                    ArrayList<String> namesList = new ArrayList<>();
                                    ArrayList<String> idList = new ArrayList<>();
                                    // Ids and names are appended at the same index, so
                                    // idList.get(i) belongs to namesList.get(i). A missing key in
                                    // any entry throws and fails the whole page.
                                    for (int i = 0; i < lotListArray.length(); i++) {
                                        JSONObject zoneObj = lotListArray.getJSONObject(i);
                                        String zoneId = zoneObj.getString("parkingLotId");
                                        String zoneName = zoneObj.getString("parkingLotName");
                                        idList.add(zoneId);
                                        namesList.add(zoneName);
                                    }
                                    LotList lotList = new LotList(namesList,idList,total);
                                    baseCallBack.onSuccess(lotList);
                                }
                            }else {
                                String message = json.getString("message");
                                baseCallBack.onFailed(message,code);
                            }
                        }
                    }catch (Exception e){
                        baseCallBack.onFailed(e.toString(),0);
                    }finally {
                        if (response.body()!=null){
                            response.body().close();
                        }
                    }

                }
            });
        }).start();
    }
}
