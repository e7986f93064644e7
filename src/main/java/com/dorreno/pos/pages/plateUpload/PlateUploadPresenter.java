/*
 * Drives license-plate recognition and plate-image uploads for the plate upload screen, choosing
 * among a cloud OCR SDK, two on-device recognizers supplied by the view, and several server calls
 * made through the model. Each recognition or upload method first shows the view's loading
 * indicator, then dismisses it and reports through recognizeSuccess, uploadSuccess, emptySuccess,
 * tokenExpired or onFailed. Most SDK and network callbacks check that the view is still attached
 * and post their view updates to the main thread through mainHandler. Server requests carry the
 * session cookie stored in the "user" shared preferences. The on-device native recognizer is
 * guarded by a lock so that calls through this presenter run it one at a time.
 */
package com.dorreno.pos.pages.plateUpload;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.kernal.plateid.controller.ImportPicRecog;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.BitmapUtil;
import com.dorreno.pos.utils.CommonUtils;
import com.dorreno.pos.utils.Logger;
import com.ixtator.lightlpr.sdk.cn.ExportLPRNative;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateUploadPresenter extends BasePresenter<PlateUploadContract.View, PlateUploadModel> implements PlateUploadContract.Presenter {

    private final String TAG = "PlateUploadPresenter";
    /**
     * Bound to the main looper, so lambdas posted here run on the UI thread even when an SDK or
     * model callback arrives on another thread.
     */
    private final Handler mainHandler;

    public PlateUploadPresenter() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected PlateUploadModel createModel() {
        return new PlateUploadModel();
    }

    @Override
    public void initOcrAccessToken() {
        // Only failures are reported to the view; a successful token needs no action
        OCR.getInstance(getView().getContext()).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
            }

            @Override
            public void onError(OCRError error) {
                Logger.e(TAG, error.getMessage());
                mainHandler.post(() -> getView().onFailed(error.getMessage(), 1));
            }
        }, getView().getContext().getApplicationContext());
    }

    @Override
    public void recognizeLicensePlate(Bitmap plateNoImg) {
        getView().showLoading();
        // The OCR request takes an image file rather than a bitmap, so the bitmap is first written
        // to disk and its returned path is wrapped in a File.
        String imagePath = BitmapUtil.bitmap2File(plateNoImg, "licensePlate");
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(imagePath));
        OCR.getInstance(getView().getContext()).recognizeLicensePlate(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                // The request may finish after the screen has gone; without this check getView()
                // would be used on a detached view.
                if(!isViewAttached()) return;
                try {
                    JSONObject resultObj = new JSONObject(result.getJsonRes());
                    JSONObject wordResult = resultObj.getJSONObject("words_result");
                    String colorResult = wordResult.getString("color");
                    String plateNo = wordResult.getString("number");

                    // Every per-character probability must be at least 0.9; for example [0.98,
                    // 0.85, 0.97] stops at the second value, reports the low-confidence failure
                    // and never reaches the success post. Values go through toString before
                    // parsing, so numbers and numeric strings both work.
                    JSONArray probability = wordResult.getJSONArray("probability");
                    for (int i = 0; i < probability.length(); i ++) {
                        double conf = Double.parseDouble(probability.get(i).toString());
                        if (conf < 0.9) {
                            mainHandler.post(() -> {
                                getView().dismissLoading();
                                getView().onFailed("车牌识别置信度太低", 0);
                            });
                            return;
                        }
                    }
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        getView().recognizeSuccess(plateNo, colorResult, "1");
                    });
                } catch (JSONException jsonException) {
                    Logger.e(TAG, jsonException.getMessage());
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        getView().onFailed("车牌识别出错", 0);
                    });
                }
            }

            @Override
            public void onError(OCRError error) {
                if(!isViewAttached()) return;
                Logger.e(TAG, error.getMessage());
                mainHandler.post(() -> getView().dismissLoading());
                // These SDK errors mean no plate could be found in the image
                if (error.getMessage().contains("detect plate number error") || error.getMessage().contains("recognize plate number error")) {
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        getView().onFailed("车牌无法识别", 0);
                    });
                } else {
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        String errorMsg = error.getMessage();
                        // Messages containing [283504] or "timeout" are replaced with a
                        // poor-network message and [282103] with an unrecognizable-plate message;
                        // any other SDK message reaches the view unchanged.
                        if (errorMsg.contains("[283504]") || errorMsg.contains("timeout")) {
                            errorMsg = "当前网络状态不佳";
                        } else if (errorMsg.contains("[282103]")) {
                            errorMsg = "当前车牌无法识别";
                        }
                        getView().onFailed(errorMsg, 0);
                    });
                }
            }
        });
    }

    @Override
    public void eparkingRecognizePlate(final String path) {
        try {
            getView().showLoading();
            // A null client means the view has no usable recognizer, which is reported with code 1
            // before any recognition starts.
            ImportPicRecog eparkingRecogClient = getView().getRecogClient();
            if (eparkingRecogClient == null) {
                getView().dismissLoading();
                getView().onFailed("识别模块初始化失败", 1);
                return;
            }
            eparkingRecogClient.recogPicResults(path, (result, errmsg) -> {
                // A result needs at least four entries with a non-empty first one: index 0 is sent
                // as the plate number and indices 2 and 3 as the color and third recognizeSuccess
                // argument. Otherwise the recognizer's own error message is shown.
                if (result != null && result[0] != null && !result[0].isEmpty()) {
                    getView().dismissLoading();
                    getView().recognizeSuccess(result[0], result[2], result[3]);
                } else {
                    getView().dismissLoading();
                    getView().onFailed(errmsg, 1);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            getView().dismissLoading();
            getView().onFailed("识别错误", 0);
        }
    }

    @Override
    public void ixtatorRecognizePlate(final Bitmap srcBitmap) {
        try {
            getView().showLoading();
            ExportLPRNative exportLPRNative = getView().getExportLPRNative();
            if (exportLPRNative == null) {
                getView().dismissLoading();
                getView().onFailed("识别模块初始化失败", 1);
                return;
            }
            // The lock is held only around the native call, and the finally block releases it even
            // if recognition throws.
            lock.lock();
            String plateInfoStr;
            try {
                plateInfoStr = exportLPRNative.recognizedBitmap(srcBitmap);
            } finally {
                lock.unlock();
            }

            // Results are separated by ',', the fields of one result by '-'
            String[] plateInfoArr = plateInfoStr.split(",");
            String plateNo = "";
            String plateColor = "";
            for (String s : plateInfoArr) {
                String[] plateNoAndColor = s.split("-");
                // Only a segment that splits into exactly seven fields is accepted, and the first
                // one wins; for "A12345-1-a-b-c-d-e" the plate is "A12345" and the color "1".
                if (plateNoAndColor.length == 7) {
                    plateNo = plateNoAndColor[0];
                    plateColor = plateNoAndColor[1];
                    break;
                }
            }
            // The plate stays empty when no segment had seven fields, so this reports an
            // unrecognizable plate.
            if (plateNo == null || plateNo.equals("")) {
                getView().dismissLoading();
                getView().onFailed("车牌无法识别", 0);
            } else {
                if (plateColor.equals("")) {
                    // An empty color field falls back to "1" so the view always receives a color
                    // value.
                    plateColor = "1";
                }
                getView().dismissLoading();
                getView().recognizeSuccess(plateNo, plateColor, "1");
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            getView().dismissLoading();
            getView().onFailed("识别错误", 0);
        }
    }

    /**
     * An instance field, so it serializes recognitions only among calls on this presenter object.
     */
    ReentrantLock lock = new ReentrantLock();

    @Override
    public void changeSpotToEmpty(String recordId, String imageUrl) {
        try {
            getView().showLoading();
            SharedPreferences preferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
            // Defaults to an empty cookie when the user has none stored, and the request is still
            // sent.
            String cookie = preferences.getString("cookie", "");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "multipart/form-data");
            headers.put("Accept", "*/*");
            headers.put("Cookie", cookie);
            JSONObject spotData = new JSONObject();
            // The exit time is the device clock in epoch milliseconds at the moment of the call.
            spotData.put("endTime", System.currentTimeMillis());
            spotData.put("imageUrl", imageUrl);
            getModel().changeEmpty(recordId, headers, spotData, new BaseCallBack<JSONObject>() {
                @Override
                public void onFailed(final String failMsg, final int statusCode) {
                    if(!isViewAttached()) return;
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        // A 401 status means the session is no longer valid, so the view is told
                        // the token expired instead of showing an error.
                        if (statusCode == 401) {
                            getView().tokenExpired();
                        } else {
                            getView().onFailed("网络状态不佳，请稍后重试！", 0);
                        }
                    });
                }

                @Override
                public void onSuccess(final JSONObject data) {
                    if(!isViewAttached()) return;
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        try {
                            // The response must contain both "id" and "spotId"; if either is
                            // missing the exit is reported as failed.
                            String newRecordId = data.getString("id");
                            String spotId = data.getString("spotId");
                            getView().emptySuccess(newRecordId, spotId);
                        } catch (JSONException e) {
                            getView().onFailed("车辆驶出失败", 0);
                        }
                    });
                }
            });

        } catch (JSONException e) {
            Log.e("PlateUploadActivity", e.getMessage());
            mainHandler.post(() -> {
                getView().dismissLoading();
                getView().onFailed(e.toString(), 1);
            });
        }
    }

    @Override
    public void lprUploadImage(String imgPath, int flag, String recordId) {
        getView().showLoading();
        SharedPreferences preferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = preferences.getString("cookie", "");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "multipart/form-data");
        headers.put("Accept", "*/*");
        headers.put("Cookie", cookie);

        HashMap<String, File> files = new HashMap<>();
        File file = new File(imgPath);
        files.put("img", file);

        HashMap<String, String> others = new HashMap<>();
        others.put("recordId", recordId);
        // The bitmask is sent as a decimal string, so flag 3 is sent as "3".
        others.put("flag", String.valueOf(flag));

        getModel().lprUpload(files, headers, others, new BaseCallBack<JSONObject>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                if(!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        Log.e("LPRUploadImage", failMsg);
                        getView().onFailed("请求错误", 0);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                if(!isViewAttached()) return;
                try {
                    String imageURL = data.getString("imgUrl");
                    String plateNumber = data.getString("plateNumber");
                    String plateColor = data.getString("plateColor");
                    getView().dismissLoading();
                    // Each bit selects one outcome: flag 1 reports only the image URL, flag 2 only
                    // the plate, and flag 3 both, upload first. All three response fields must
                    // exist whatever the flag, or the catch reports an error.
                    if ((flag & RecogResultUtils.LPRUpload_UP) != 0) getView().uploadSuccess(imageURL);
                    if ((flag & RecogResultUtils.LPRUpload_OCR) != 0) getView().recognizeSuccess(plateNumber, plateColor, "1");
                } catch (Exception e) {
                    Log.e("lprUploadImage", e.getMessage());
                    mainHandler.post(() -> {
                        getView().dismissLoading();
                        getView().onFailed(e.getMessage(), 1);
                    });
                }
            }
        });
    }

    @Override
    public void mvbRecognizePlate(String imgPath) {
        getView().showLoading();
        HashMap<String, String> header = new HashMap<>();
        // The signature is MD5 over "noncestr=…&timestamp=…&secret=…" in exactly this order, so
        // the server must rebuild the same string. The nonce is 8 characters and the timestamp is
        // in milliseconds.
        String nonceStr = CommonUtils.getInstance().getNonceStr(8);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String preSign = "noncestr=" + nonceStr + "&timestamp=" + timestamp + "&secret=YOUR_SECRET_KEY";
        String sign = CommonUtils.getInstance().generateMD5(preSign);
        header.put("noncestr", nonceStr);
        header.put("timestamp", timestamp);
        header.put("sign", sign);
        JSONObject body = new JSONObject();
        try {
            body.put("imageUrl", imgPath);
        } catch (JSONException e) {
            e.printStackTrace();
            getView().dismissLoading();
            getView().onFailed("图片地址传入异常", 0);
        }
        getModel().mvbRecognize(header, body, new BaseCallBack<JSONObject>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                // Unlike the other server calls, the server's message and status code reach the
                // view unchanged, with no 401 handling.
                getView().dismissLoading();
                getView().onFailed(failMsg, statusCode);
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // The response must hold both "plateNo" and "plateColor"; missing either one
                    // reports a recognition failure.
                    String plateNo = data.getString("plateNo");
                    String color = data.getString("plateColor");
                    getView().dismissLoading();
                    getView().recognizeSuccess(plateNo, color, "1");
                } catch (Exception e) {
                    e.printStackTrace();
                    getView().dismissLoading();
                    getView().onFailed("车牌识别失败", 0);
                }
            }
        });
    }

    @Override
    public void uploadPlateImage(String recordId, String imagePath) {
        getView().showLoading();
        SharedPreferences preferences = getView().getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        String cookie = preferences.getString("cookie", "");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "multipart/form-data");
        headers.put("Accept", "*/*");
        headers.put("Cookie", cookie);
        File file = new File(imagePath);
        // The model reports success with the uploaded image's URL as a plain string.
        getModel().uploadImage(recordId, headers, file, new BaseCallBack<String>() {
            @Override
            public void onFailed(final String failMsg, final int statusCode) {
                if(!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    if (statusCode == 401) {
                        getView().tokenExpired();
                    } else {
                        // A null or empty server message is replaced with a generic poor-network
                        // message.
                        getView().onFailed(failMsg == null || failMsg.equals("") ? "网络状态不佳，请稍后重试！" : failMsg, 0);
                    }
                });
            }

            @Override
            public void onSuccess(final String imageUrl) {
                if(!isViewAttached()) return;
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().uploadSuccess(imageUrl);
                });
            }
        });
    }
}
