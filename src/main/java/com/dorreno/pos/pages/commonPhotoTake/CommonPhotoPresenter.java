/*
 * Uploads a captured photo for a record. The stored session cookie is read from the "user"
 * preferences and placed with multipart and accept headers, then handed with the file to the
 * model. A loading dialog is shown before the request and dismissed in both callbacks, which are
 * posted to the main thread. A 401 status leads to tokenExpired and any other failure to a fixed
 * network-error dialog, while results arriving after the view detaches are dropped.
 */
package com.dorreno.pos.pages.commonPhotoTake;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CommonPhotoPresenter extends BasePresenter<CommonPhotoTakeContract.View, CommonPhotoTakeModel> implements CommonPhotoTakeContract.Presenter {
    /**
     * Bound to the main looper so model callbacks, which come from a background thread, reach the
     * view on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected CommonPhotoTakeModel createModel() {
        return new CommonPhotoTakeModel();
    }


    @Override
    public void uploadSpotImage(String recordId, String fileUrl) {
        getView().showLoading();
        String cookie = getView().getContext()
                .getSharedPreferences("user", Context.MODE_PRIVATE)
                .getString("cookie", "");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "multipart/form-data");
        headers.put("Accept", "*/*");
        headers.put("Cookie", cookie);
        File file = new File(fileUrl);
        getModel().uploadImage(recordId, headers, file, new BaseCallBack<String>() {
            @Override
            public void onFailed(String err, int resCode) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (resCode == 401)
                        getView().tokenExpired();
                    else
                        getView().onFailed("网络错误", "网络状态不佳，请稍后重试！");
                });
            }

            @Override
            public void onSuccess(String res) {
                if (!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().uploadSuccess(res);
                });
            }
        });
    }


}
