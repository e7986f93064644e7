/*
 * Fetches the card list with an HTTP GET started on a new thread and turns the JSON reply into
 * MonthCard objects. Results go to the callback in these ways: a network failure and a 401 go to
 * onFailed; a reply with code 0 is parsed item by item through Utils and sent to onSuccess; any
 * other code sends the server's message to onFailed. Any exception during reading or parsing ends
 * in onFailed with status 0. A null body returns without calling either callback method.
 */
package com.dorreno.pos.pages.monthCard;

import com.dorreno.pos.bean.MonthCard;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthCardModel implements MonthCardContract.Model {
    /**
     * Appended to the base URL to form the endpoint that is requested.
     */
    final static String GET_RAW_CARD = "/rowList";

    @Override
    public void getRawCardList(final Map<String, String> headerMap,final Map<String, String> paramsMap, final BaseCallBack<ArrayList<MonthCard>> callBack) {
        new Thread(() -> OkHttp.okHttpGet("https://charge.pos-service.example/api/pos-end/v1.0.0" + GET_RAW_CARD, paramsMap, headerMap, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                callBack.onFailed("网络状态不佳，请稍后重试！", 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int statusCode = response.code();
                    // 401 is checked before the body is read, so an expired login reaches the
                    // callback with its status code; the presenter uses that code to ask for a new
                    // login.
                    if (statusCode == 401) {
                        callBack.onFailed("身份过期，请重新登陆", statusCode);
                        return;
                    }
                    if (response.body() == null) {
                        return;
                    }
                    String info = response.body().string();
                    JSONObject jsonObject = new JSONObject(info);
                    // getInt throws if "code" is missing or not numeric, which lands in the catch
                    // below with status 0.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONArray rawCardList = jsonObject.getJSONArray("data");
                        ArrayList<MonthCard> cardList = new ArrayList<>();
                        for (int i = 0; i < rawCardList.length(); i++) {
                            JSONObject rawCard = rawCardList.getJSONObject(i);
                            cardList.add(Utils.getInstance().parseMonthCard(rawCard));
                        }
                        callBack.onSuccess(cardList);
                    } else {
                        String message = jsonObject.getString("message");
                        // Passes the HTTP status rather than the JSON code, so an HTTP 200 reply
                        // with code 1 reaches onFailed as 200.
                        callBack.onFailed(message, statusCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailed(e.toString(), 0);
                } finally {
                    // Closes the body on every path, including the early 401 return and the
                    // exception path.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            }
        })).start();
    }
}
