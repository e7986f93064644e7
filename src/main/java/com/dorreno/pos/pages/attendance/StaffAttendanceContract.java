/*
 * Declares the attendance contract: the model fetches sign info and posts punches through
 * callbacks, the view shows results and failures, and the presenter connects the two.
 */
package com.dorreno.pos.pages.attendance;

import android.content.Context;

import com.dorreno.pos.bean.SignInfo;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.util.Map;

public interface StaffAttendanceContract {
    interface Model extends BaseModel{
        void getSignInfo(Map<String, String> headerMap, BaseCallBack<SignInfo> callBack);
        void staffSign(Map<String, String> headerMap, Map<String, String> paramsMap, BaseCallBack<SignInfo> callBack);
    }

    interface View extends BaseView{
        void onFailed(String title, String errMsg);
        void onSuccess();
        /**
         * msg is either "success" or text to show; data carries the counts, signType and any
         * nearest lot.
         */
        void showSignRes(String msg, SignInfo data);

        Context getContext();
    }

    interface Presenter{
        void getSignInfo();
        /**
         * inOff is the punch type the activity passes, "in" or "out".
         */
        void staffSignInOff(String inOff, double currentLon, double currentLat, String street, String sn, String version);
    }
}
