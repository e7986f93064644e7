/*
 * Sends the OCR info upload as a POST and the update check as a GET, each from a new background
 * thread. Each reply goes to a callback class that parses it for the caller's BaseCallBack.
 */
package com.dorreno.pos.pages.systemSetting;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.Map;

public class SystemSettingModel implements SystemSettingContract.Model {

    public void postOcrInfo(Map<String,String> headers, Map<String, String> params, final BaseCallBack<Boolean> callBack) {
        new Thread(() -> OkHttp.okHttpPost("https://pos-backend.example/api/pos-end/v1.0.0/ocrInfo", params, headers,new OcrUploadCallBack(SystemSettingModel.this, callBack))).start();
    }

    public void getAppUpdateInfo(Map<String,String> headers, Map<String, String> params, final BaseCallBack<PkgInfo> callBack) {
        new Thread(() -> OkHttp.okHttpGet("https://pos-backend.example/api/pos-end/v1.0.0/checkUp", params, headers, new AppUpdateCallBack(SystemSettingModel.this, callBack))).start();
    }

}
