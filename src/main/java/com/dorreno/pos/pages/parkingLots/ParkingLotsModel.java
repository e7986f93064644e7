package com.dorreno.pos.pages.parkingLots;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.patrolPrint.PatrolPrintModel;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every call starts a new Thread and reports through BaseCallBack without switching threads. In
 * onFailed, status 0 means a network, read or parse error, and 401 means an expired login.
 */
public class ParkingLotsModel implements ParkingLotsContract.Model {
    /**
     * Session cookie sent by getLots, whose contract carries none. The presenter sets it first.
     */
    private String cookie = "";

    void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public void getSpots(Map<String, String> params, Map<String, String> headers, BaseCallBack<JSONObject> baseCallBack) {
        new Thread(() -> {
            String url = "https://api.parking.example/api/pos-end/v1.0.0/spots";

            OkHttp.okHttpGet(url, params, headers, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    baseCallBack.onFailed("网络状态不佳，请稍后重试！", 0);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        int code = response.code();
                        if (code == 401) {
                            baseCallBack.onFailed("身份过期，请重新登陆", code);
                        } else if (response.body() == null) {
                            return;
                        } else {
                            JSONObject json = new JSONObject(response.body().string());
                            // The whole reply goes to the caller, which reads data and the
                            // counters from it.
                            if (json.getInt("code") == 0) {
                                baseCallBack.onSuccess(json);
                            } else {
                                baseCallBack.onFailed(json.getString("message"), code);
                            }
                        }
                    } catch (Exception e) {
                        baseCallBack.onFailed(e.toString(), 0);
                    } finally {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    }
                }
            });
        }).start();
    }

    /** The lots come from the same /exlots call as the patrol screen's. */
    @Override
    public void getLots(String location, String city, int page, BaseCallBack<LotList> baseCallBack) {
        new PatrolPrintModel().getLots(cookie, location, page, baseCallBack);
    }
}
