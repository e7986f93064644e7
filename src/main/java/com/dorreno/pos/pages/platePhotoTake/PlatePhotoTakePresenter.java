/*
 * Requests a Baidu OCR access token through the SDK singleton, using the view's context for the
 * instance and its application context for the request. Errors are logged and passed to the view's
 * onFailed with a fixed title.
 */
package com.dorreno.pos.pages.platePhotoTake;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Logger;

public class PlatePhotoTakePresenter extends BasePresenter<PlatePhotoTakeContract.View, BaseModel> implements PlatePhotoTakeContract.Presenter {

    private final String TAG = "PlatePhotoTakePresenter";

    @Override
    protected BaseModel createModel() {
        // No model is created because the only call goes straight to the OCR SDK.
        return null;
    }

    @Override
    public void initOcrAccessToken() {
        OCR.getInstance(getView().getContext())
                .initAccessToken(new OnResultListener<AccessToken>() {
                    @Override
                    public void onResult(AccessToken accessToken) {

                    }

                    @Override
                    public void onError(OCRError error) {
                        Logger.e(TAG, error.getMessage());
                        // The SDK error message becomes the dialog body, so the view gets the same
                        // text that was logged.
                        getView().onFailed("OCR初始化失败", error.getMessage());
                    }
                }, getView().getContext().getApplicationContext());
    }
}
