/*
 * Posts the photo as a multipart upload on a new thread, with the file under field "img" as
 * image/jpeg and the record id appended to the endpoint path. A transport failure reports its
 * message with code 0, and an HTTP 401 reports a re-login message with 401. Otherwise the body is
 * parsed as JSON: code 0 passes the "data" string to onSuccess, and any other code passes
 * "message" with the HTTP status. Parse or read errors report the exception text with code 0, and
 * every onResponse path closes the body.
 */
package com.dorreno.pos.pages.commonPhotoTake;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class CommonPhotoTakeModel implements CommonPhotoTakeContract.Model {


    @Override
    public void uploadImage(String recordId, Map<String, String> headerMap, File file, BaseCallBack<String> callBack) {
        new Thread(() -> OkHttp.okHttpPost("https://api.example/api/pos-end/v1.0.0/patrol/" + recordId, file, "img", "image/jpeg", headerMap, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                callBack.onFailed(e.getMessage(), 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int resCode = response.code();
                    if (resCode == 401) {
                        callBack.onFailed("身份过期，请重新登陆", resCode);
                        return;
                    }
                    // With no body, neither callback runs.
                    if (response.body() != null) {
                        String res = response.body().string();
                        JSONObject result = new JSONObject(res);
                        if (result.getInt("code") == 0) {
                            String url = result.getString("data");
                            callBack.onSuccess(url);
                        } else {
                            String errMsg = result.getString("message");
                            // resCode is the HTTP status here; for example, a 200 reply with a
                            // JSON code of 1 gives onFailed(message, 200), which the presenter
                            // shows as a network error rather than a token expiry.
                            callBack.onFailed(errMsg, resCode);
                        }
                    }
                } catch (Exception e) {
                    callBack.onFailed(e.toString(), 0);
                } finally {
                    if (response.body() != null) response.body().close();
                }
            }

        })).start();
    }
}
