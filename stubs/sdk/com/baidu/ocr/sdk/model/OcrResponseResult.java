// Stand-in for the Baidu OCR SDK's response (com.baidu.ocr.sdk.model.OcrResponseResult). The OCR
// stand-in never answers with one.
package com.baidu.ocr.sdk.model;

public class OcrResponseResult {

    private String jsonRes;

    public String getJsonRes() {
        return jsonRes;
    }
}
