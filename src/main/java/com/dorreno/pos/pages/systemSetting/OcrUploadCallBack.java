/*
 * Maps the reply of the OCR info upload onto the BaseCallBack it wraps: a 401 status or a nonzero
 * JSON "code" fails, and a zero code passes the boolean "data" field to onSuccess.
 */
package com.dorreno.pos.pages.systemSetting;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.pages.BaseCallBack;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

class OcrUploadCallBack extends CallBackUtil.CallBackDefault{
    final SystemSettingModel model;
    final BaseCallBack callBack;

    OcrUploadCallBack(SystemSettingModel model, BaseCallBack callBack) {
        this.model = model;
        this.callBack = callBack;
    }

    @Override
    public void onFailure(Call call, Exception e) {
        callBack.onFailed("上传失败，请联系后台进行处理", 0);
    }

    @Override
    public void onResponse(Response response) {
        try {
            int code = response.code();
            // Reporting 401 as the status lets the presenter route it to token expiry.
            if (code == 401) {
                callBack.onFailed("身份过期，请重新登录", code);
                return;
            }
            if (response.body() == null) {
                return;
            }
            String resp = response.body().string();
            JSONObject jsonObject = new JSONObject(resp);
            int errorCode = jsonObject.getInt("code");
            if (errorCode == 0) {
                // getBoolean throws if "data" is absent or not a boolean, which lands in the catch
                // below.
                callBack.onSuccess(jsonObject.getBoolean("data"));
            } else {
                String msg = jsonObject.getString("message");
                // The HTTP status here is never 401, so the presenter shows this message rather
                // than token expiry.
                callBack.onFailed(msg, code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onFailed(e.toString(), 0);
        }
    }
}
