/*
 * Turns the reply of the update check into a PkgInfo or a failure message for the BaseCallBack it
 * wraps. A transport error, a 401 status, a nonzero "code" in the JSON body, or any parse
 * exception ends in onFailed. A zero code reads the optional package fields from "data" and ends
 * in onSuccess.
 */
package com.dorreno.pos.pages.systemSetting;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.pages.BaseCallBack;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

class AppUpdateCallBack extends CallBackUtil.CallBackDefault {
    final SystemSettingModel model;
    final BaseCallBack callBack;

    AppUpdateCallBack(SystemSettingModel model, BaseCallBack callBack) {
        this.model = model;
        this.callBack = callBack;
    }

    @Override
    public void onFailure(Call call, Exception e) {
        // Passes status 0 so the presenter's 401 check does not treat this as an expired session.
        callBack.onFailed("网络状态不佳，请稍后重试！", 0);
    }

    @Override
    public void onResponse(Response response) {
        try {
            int code = response.code();
            if (code == 401) {
                callBack.onFailed("身份过期，请重新登录", code);
                return;
            }
            // With no body, neither callback is invoked.
            if (response.body() == null) {
                return;
            }
            String resp = response.body().string();
            JSONObject jsonObject = new JSONObject(resp);
            int errorCode = jsonObject.getInt("code");
            // A zero "code" means success; any other value carries its text in "message".
            if (errorCode == 0) {
                JSONObject jsonObj = jsonObject.getJSONObject("data");
                PkgInfo pkgInfo = new PkgInfo();
                // Each package field is optional; a missing key leaves that field of PkgInfo
                // unset.
                if (jsonObj.has("pkgUpdate")) {
                    pkgInfo.setUpdateFlag(jsonObj.getBoolean("pkgUpdate"));
                }
                if (jsonObj.has("pkgVersion")) {
                    pkgInfo.setVersion(jsonObj.getString("pkgVersion"));
                }
                if (jsonObj.has("pkgUrl")) {
                    pkgInfo.setUrl(jsonObj.getString("pkgUrl"));
                }
                if (jsonObj.has("pkgDesc")) {
                    pkgInfo.setDesc(jsonObj.getString("pkgDesc"));
                }
                callBack.onSuccess(pkgInfo);
            } else {
                String msg = jsonObject.getString("message");
                callBack.onFailed(msg, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Covers JSON errors, such as a missing "code" or "data", and failures reading the
            // body.
            callBack.onFailed(e.toString(), 0);
        } finally {
            // Closes the body on the 401 return, the success path and the error paths alike.
            if(response.body() != null){
                response.body().close();
            }
        }
    }
}
