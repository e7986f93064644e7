/*
 * Declares the three roles of the system settings screen. The Presenter builds request maps and
 * calls the Model, the Model reports each request's result through a BaseCallBack, and the
 * Presenter then updates the View with the package info, a success or a failure.
 */
package com.dorreno.pos.pages.systemSetting;

import android.content.Context;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.Map;

public class SystemSettingContract {
    interface Model extends BaseModel {
        public void postOcrInfo(Map<String,String> headers, Map<String, String> params, final BaseCallBack<Boolean> callBack);
        public void getAppUpdateInfo(Map<String,String> headers, Map<String, String> params, final BaseCallBack<PkgInfo> callBack);
    }

    interface View extends BaseView {
        void initView();
        void onSuccess();
        void onFailed(String errorMsg,String failMsg);
        void checkUpdateInfo(PkgInfo pkgInfo);
        Context getContext();
    }
    interface Presenter {
        void uploadOcrInfo(String imei, String deviceSn, String activeCode, String ocrType);
        void getUpdateInfo(String version);
    }
}
