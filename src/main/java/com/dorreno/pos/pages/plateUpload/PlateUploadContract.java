/*
 * Defines the plate upload screen's MVP contract. The View receives upload, recognition,
 * empty-spot and failure callbacks and exposes the recognition engines and context. The Presenter
 * offers one entry point per engine and step, and the Model performs the requests with header maps
 * and callbacks.
 */
package com.dorreno.pos.pages.plateUpload;

import android.content.Context;
import android.graphics.Bitmap;

import com.kernal.plateid.controller.ImportPicRecog;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;
import com.ixtator.lightlpr.sdk.cn.ExportLPRNative;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public interface PlateUploadContract {
    interface View extends BaseView {
        void initView();

        void onFailed(String err, int code);

        /**
         * The activity maps plateColor through PlateColorMapUtil and type through
         * RecogResultUtils.mapEparkingType, unless res is 8 characters long.
         */
        void recognizeSuccess(String res, String plateColor, String type);

        void uploadSuccess(String url);

        void emptySuccess(String recordId, String spotId);

        ImportPicRecog getRecogClient();

        ExportLPRNative getExportLPRNative();

        Context getContext();
    }

    interface Presenter {
        void recognizeLicensePlate(Bitmap bitmap);

        void ixtatorRecognizePlate(Bitmap bitmap);

        void uploadPlateImage(String recordId, String path);

        void eparkingRecognizePlate(String cutPath);

        void changeSpotToEmpty(String recordId, String imageUrl);

        void initOcrAccessToken();

        /**
         * As the activity uses it, flag bit 0 means upload and bit 1 means recognize. recordId is
         * empty for a recognition-only call.
         */
        void lprUploadImage(String path, final int flag, String recordId);

        void mvbRecognizePlate(String imageUrl);
    }

    interface Model extends BaseModel {
        /**
         * uploadImage sends one file for a record, while lprUpload takes maps of files and form
         * fields.
         */
        void uploadImage(String recordId, Map<String, String> headers, File file, BaseCallBack<String> callBack);

        void changeEmpty(String recordId, Map<String, String> headers, JSONObject body, BaseCallBack<JSONObject> callBack);

        void lprUpload(Map<String, File> files, Map<String, String> headers, Map<String, String> data, BaseCallBack<JSONObject> callBack);

        void mvbRecognize(Map<String, String> headers, JSONObject body, BaseCallBack<JSONObject> callBack);
    }
}
