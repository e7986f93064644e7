// Stand-in for the Baidu OCR SDK entry point (com.baidu.ocr.sdk.OCR). The service is licence-bound
// and not reachable from here, so the stand-in always refuses: initAccessToken and
// recognizeLicensePlate both answer onError (no access token), on the calling thread.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;

public class OCR {

    private static final String NO_TOKEN = "OCR未授权：无法获取 access token";

    private static OCR instance;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        listener.onError(new OCRError(NO_TOKEN));
    }

    public void recognizeLicensePlate(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        listener.onError(new OCRError(NO_TOKEN));
    }
}
