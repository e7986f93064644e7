/*
 * Wraps four HTTP calls for the plate upload page: sending a JPEG for a record, marking a record
 * empty, background recognition from several images, and remote recognition on a separate service.
 * Each method starts a new thread that hands the request to OkHttp with a callback, then turns the
 * reply into a single onSuccess or onFailed on the supplied BaseCallBack. The first three share
 * one reply shape: a JSON object whose integer "code" of 0 means success with the payload in
 * "data", and otherwise an error text in "message". The class keeps no state, so the calls can be
 * made in any order.
 */
package com.dorreno.pos.pages.plateUpload;

import android.util.Log;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the model side of PlateUploadContract; callers receive results only through the
 * callback, never as a return value.
 */
public class PlateUploadModel implements PlateUploadContract.Model{

    /**
     * Posts one file as the multipart field "img" with a JPEG content type to the upload path for
     * the given record, and delivers the "data" field as a string on success.
     */
    @Override
    public void uploadImage(String recordId, Map<String, String> headerMap, File file, BaseCallBack<String> callBack) {

        // Each call issues its request from a fresh thread, so the calling thread is not blocked
        // while the helper runs.
        new Thread(() -> {
            OkHttp.okHttpPost(
                    "https://api.vendor.example/api/pos-end/v1.0.0" + "/upload/image/" + recordId,
                    file, "img", "image/jpeg", headerMap,
                    new CallBackUtil.CallBackDefault() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            // Transport failures report code 0, which lets callers tell them apart
                            // from HTTP statuses.
                            callBack.onFailed(e.getMessage(), 0);
                        }

                        @Override
                        public void onResponse(Response response) {
                            try {
                                int code = response.code();
                                // A 401 is handled before the body is read, and the message asks
                                // the user to log in again; the finally block still runs after
                                // this return and closes the body.
                                if (code == 401) {
                                    callBack.onFailed("身份过期，请重新登陆", code);
                                    return;
                                }
                                ResponseBody body = response.body();
                                if (body == null) return;
                                String res = body.string();
                                JSONObject result = new JSONObject(res);
                                // Success is decided by the JSON code, not the HTTP status. For
                                // example, a 200 reply carrying code 3 goes to onFailed with its
                                // message and the HTTP code 200.
                                if (result.getInt("code") == 0) {
                                    String data = result.getString("data");
                                    callBack.onSuccess(data);
                                } else {
                                    String message = result.getString("message");
                                    callBack.onFailed(message, code);
                                }
                            } catch (Exception e) {
                                // Parsing errors, such as a body that is not JSON or that lacks
                                // "code", "data" or "message", end here with code 0.
                                callBack.onFailed(e.toString(), 0);
                            } finally {
                                // Runs on every path, including the early returns, after string()
                                // has already read the body.
                                if (response.body() != null) {
                                    response.body().close();
                                }
                            }
                        }
                    });
        }).start();
    }

    /**
     * Sends params as a JSON PUT to the empty endpoint for the record and passes the "data" object
     * on success; the rest of the reply handling matches uploadImage.
     */
    @Override
    public void changeEmpty(String recordId, Map<String, String> headerMap, JSONObject params, BaseCallBack<JSONObject> callBack) {
        new Thread(() -> {
                    OkHttp.okHttpPutJson(
                            "https://api.vendor.example/api/pos-end/v1.0.0" + "/empty/" + recordId,
                            params.toString(), headerMap,
                            new CallBackUtil.CallBackDefault() {
                                @Override
                                public void onFailure(Call call, Exception e) {
                                    callBack.onFailed(e.getMessage(), 0);
                                }

                                @Override
                                public void onResponse(Response response) {
                                    try {
                                        int code = response.code();
                                        if (code == 401) {
                                            callBack.onFailed("身份过期，请重新登录", code);
                                            return;
                                        }
                                        ResponseBody responseBody = response.body();
                                        if (responseBody == null) return;
                                        String res = responseBody.string();
                                        JSONObject result = new JSONObject(res);
                                        if (result.getInt("code") == 0) {
                                            // getJSONObject throws when "data" is missing or is
                                            // not an object, and the catch below turns that into
                                            // onFailed with code 0.
                                            JSONObject data = result.getJSONObject("data");
                                            callBack.onSuccess(data);
                                        } else {
                                            String message = result.getString("message");
                                            callBack.onFailed(message, code);
                                        }
                                    } catch (Exception e) {
                                        callBack.onFailed(e.toString(), 0);
                                    } finally {
                                        if (response.body() != null) {
                                            response.body().close();
                                        }
                                    }
                                }
                            });
                }
        ).start();
    }

    /**
     * 后台识别
     *
     * @param fileMap   图片文件
     * @param headerMap headers
     * @param paramsMap 条件
     * @param callBack  回调
     */
    @Override
    public void lprUpload(Map<String, File> fileMap, Map<String, String> headerMap, Map<String, String> paramsMap,
                          BaseCallBack<JSONObject> callBack) {
        Log.i("lprUpload", "后台识别");
        new Thread(() -> {
            // Posts every entry of fileMap as a JPEG part alongside the form fields in paramsMap,
            // using the same base path as the methods above.
            OkHttp.okHttpPost(
                    "https://api.vendor.example/api/pos-end/v1.0.0" + "/lpr-upload",
                    fileMap, "image/jpeg", paramsMap, headerMap,
                    new CallBackUtil.CallBackDefault() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            callBack.onFailed(e.getMessage(), 0);
                        }

                        @Override
                        public void onResponse(Response response) {
                            try {
                                int code = response.code();
                                if (code == 401) {
                                    callBack.onFailed("身份过期，请重新登陆", code);
                                    return;
                                }
                                ResponseBody body = response.body();
                                if (body == null) return;
                                String res = body.string();
                                JSONObject result = new JSONObject(res);
                                if (result.getInt("code") == 0) {
                                    // The "data" object is handed over as is, without picking
                                    // fields out of it.
                                    callBack.onSuccess(result.getJSONObject("data"));
                                } else {
                                    String message = result.getString("message");
                                    callBack.onFailed(message, code);
                                }
                            } catch (Exception e) {
                                // This branch reports getMessage rather than toString, so the text
                                // omits the exception class name that the other methods include.
                                callBack.onFailed(e.getMessage(), 0);
                            } finally {
                                if (response.body() != null) {
                                    response.body().close();
                                }
                            }
                        }
                    });
        }).start();
    }

    /**
     * 远程识别
     *
     * @param headerMap headers
     * @param params    条件
     * @param callBack  回调
     */
    @Override
    public void mvbRecognize(Map<String, String> headerMap, JSONObject params, BaseCallBack<JSONObject> callBack) {
        Log.i("mvbRecognize", "远程识别");
        // Posts params as JSON to a recognition service at a fixed address, outside the base path
        // used by the other three methods.
        new Thread(() -> OkHttp.okHttpPostJson(
                "http://203.0.113.10:2980/api/v2.1/recognize",
                params.toString(), headerMap, new CallBackUtil.CallBackDefault() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        callBack.onFailed(e.getMessage(), 0);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            // Every failure from this method reports code 0, including a 401,
                            // whose message reads "authentication failed" rather than asking for a
                            // new login.
                            if (response.code() == 401) {
                                callBack.onFailed("鉴权失败", 0);
                                return;
                            }
                            ResponseBody body = response.body();
                            if (body == null) return;
                            String res = body.string();
                            JSONObject result = new JSONObject(res);
                            // Here "data" is expected to be an array; if it is any other non-null
                            // value, getJSONArray throws and the catch reports the exception text.
                            if (result.getInt("code") == 0) {
                                // A null or absent "data" is treated as no plate found rather than
                                // as an error.
                                if (!result.isNull("data")) {
                                    JSONObject plate = null;
                                    JSONArray data = result.getJSONArray("data");
                                    // take the first entry whose type is a licence plate
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject object = data.getJSONObject(i);
                                        if (object == null) continue;
                                        // getString throws when an entry has no "type", which
                                        // aborts the whole scan through the catch instead of
                                        // skipping that entry.
                                        String type = object.getString("type");
                                        if (type != null) {
                                            // Matching uses contains, so any type text that
                                            // includes the word for licence plate counts. For data
                                            // [{"type":"face"},
                                            // {"type":"车牌","plate_no":"X1","plate_color":"blue"}],
                                            // the first entry is skipped and the second yields
                                            // {"plateNo":"X1","plateColor":"blue"}.
                                            if (type.contains("车牌")) {
                                                plate = new JSONObject();
                                                plate.put("plateNo", object.getString("plate_no"));
                                                plate.put("plateColor", object.getString("plate_color"));
                                                break;
                                            }
                                        }
                                    }
                                    // If the loop ends without a match, including when the array
                                    // is empty, the caller is told that no valid plate was
                                    // recognised.
                                    if (plate != null) {
                                        callBack.onSuccess(plate);
                                    } else {
                                        callBack.onFailed("未识别到有效车牌", 0);
                                    }
                                } else {
                                    callBack.onFailed("未识别到有效车牌", 0);
                                }
                            } else {
                                String message = result.getString("message");
                                // Business errors pass code 0 here, whereas the other methods pass
                                // the HTTP status.
                                callBack.onFailed(message, 0);
                            }
                        } catch (Exception e) {
                            callBack.onFailed(e.toString(), 0);
                        } finally {
                            if (response.body() != null) {
                                response.body().close();
                            }
                        }
                    }
                })).start();
    }
}
