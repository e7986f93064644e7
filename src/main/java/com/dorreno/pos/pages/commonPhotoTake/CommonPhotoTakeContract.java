/*
 * Ties the photo screen's pieces together: the model uploads a file with given headers and reports
 * through a BaseCallBack, and the view shows progress, errors and the uploaded URL. The presenter
 * takes a record id plus a local file path.
 */
package com.dorreno.pos.pages.commonPhotoTake;

import android.content.Context;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

import java.io.File;
import java.util.Map;

public interface CommonPhotoTakeContract {
    interface Model extends BaseModel {

        /*** 点位图片上传和其他接口的图片上传 */
        void uploadImage(String recordId, Map<String, String> headerMap, File file, BaseCallBack<String> callBack);
    }

    interface View extends BaseView {

        void initView();

        void onFailed(String actionType, String errorMsg);

        void uploadSuccess(String resUrl);

        Context getContext();

    }

    interface Presenter {

        void uploadSpotImage(String recordId, String fileUrl);

    }


}
