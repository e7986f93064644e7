/*
 * Fetches the history list over HTTP on a new thread and turns the JSON reply into MonthCard
 * beans. Each element of data is parsed by Utils.parseRenewal. Success and every error route end
 * in exactly one callBack call, except a reply with no body. The status code passed to onFailed is
 * 0 for transport errors and exceptions, and the HTTP status otherwise.
 */
package com.dorreno.pos.pages.monthCard.cardHistory;

import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.monthCard.Utils;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardHistoryModel implements CardHistoryContract.Model {
    @Override
    public void getCardHistory(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<ArrayList<MonthCard>> callBack) {
        // The GET is started from a newly created thread, so the callbacks may not run on the main
        // thread. The presenter posts its UI work to the main looper for that reason.
        new Thread(() -> OkHttp.okHttpGet("https://pos.example/api/pos-end/v1.0.0/member/history", paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            int code = response.code();
                            // A 401 is reported before the body is read, and the presenter treats
                            // that code as an expired login.
                            if (code == 401) {
                                callBack.onFailed("身份过期，请重新登陆", code);
                                return;
                            }

                            if (response.body() != null) {
                                String resp = response.body().string();
                                JSONObject respJson = new JSONObject(resp);
                                int respCode = respJson.getInt("code");
                                // A business code of 0 means success. Any other value forwards the
                                // server message together with the HTTP status rather than
                                // respCode.
                                if (respCode == 0) {
                                    JSONArray array = respJson.getJSONArray("data"); //该字段请辨别是否为空
                                    ArrayList<MonthCard> renewalList = new ArrayList<>();
                                    // Elements keep the server's order. parseRenewal swallows its
                                    // own errors, so a malformed entry still adds a partly filled
                                    // card instead of aborting the list.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        MonthCard monthCard = Utils.getInstance().parseRenewal(object);
                                        renewalList.add(monthCard);
                                    }

                                    callBack.onSuccess(renewalList);
                                }
                                else {
                                    String errMsg = respJson.getString("message");
                                    callBack.onFailed(errMsg, code);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failures, such as a missing code or data key, report the
                            // exception text with status 0.
                            callBack.onFailed(e.toString(), 0);
                        } finally {
                            // Closing in finally releases the connection whether parsing
                            // succeeded, returned early or threw.
                            if (response.body() != null)
                                response.body().close();
                        }
                    }
                })).start();
    }
}
