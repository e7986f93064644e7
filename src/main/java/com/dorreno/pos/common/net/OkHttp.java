package com.dorreno.pos.common.net;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous HTTP helpers: each call runs on the caller's thread (the models call them from
 * worker threads) and ends in exactly one callback, onResponse for any HTTP answer, whatever its
 * status, or onFailure when the request could not be made. The response is closed after
 * onResponse returns.
 *
 * When the system property "pos.server" is set (e.g. "http://127.0.0.1:8123"), every request
 * goes to that server: scheme, host and port are replaced, path and query are kept.
 */
public class OkHttp {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * GET with params as the query string.
     */
    public static void okHttpGet(String url, Map<String, String> params, Map<String, String> headers, CallBackUtil callBack) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        execute(new Request.Builder().url(urlBuilder.build()).get(), headers, callBack);
    }

    /**
     * POST with params as a form body.
     */
    public static void okHttpPost(String url, Map<String, String> params, Map<String, String> headers, CallBackUtil callBack) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        execute(new Request.Builder().url(url).post(formBuilder.build()), headers, callBack);
    }

    /**
     * POST of one file as the multipart part fileKey, with media type fileType.
     */
    public static void okHttpPost(String url, File file, String fileKey, String fileType, Map<String, String> headers, CallBackUtil callBack) {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(fileType), file))
                .build();
        execute(new Request.Builder().url(url).post(body), headers, callBack);
    }

    /**
     * Multipart POST: each file under its key (media type fileType), then params as text parts.
     */
    public static void okHttpPost(String url, Map<String, File> fileMap, String fileType, Map<String, String> params, Map<String, String> headers, CallBackUtil callBack) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fileMap != null) {
            for (Map.Entry<String, File> entry : fileMap.entrySet()) {
                File file = entry.getValue();
                bodyBuilder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.parse(fileType), file));
            }
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        execute(new Request.Builder().url(url).post(bodyBuilder.build()), headers, callBack);
    }

    public static void okHttpPostJson(String url, String json, Map<String, String> headers, CallBackUtil callBack) {
        execute(new Request.Builder().url(url).post(jsonBody(json)), headers, callBack);
    }

    public static void okHttpPutJson(String url, String json, Map<String, String> headers, CallBackUtil callBack) {
        execute(new Request.Builder().url(url).put(jsonBody(json)), headers, callBack);
    }

    public static void okHttpDeleteJson(String url, String json, Map<String, String> headers, CallBackUtil callBack) {
        execute(new Request.Builder().url(url).delete(jsonBody(json)), headers, callBack);
    }

    private static RequestBody jsonBody(String json) {
        return RequestBody.create(JSON, json == null ? "" : json);
    }

    /**
     * The one place every request passes: headers, the "pos.server" redirection, the call and
     * the callback.
     */
    @SuppressWarnings("unchecked")
    private static void execute(Request.Builder builder, Map<String, String> headers, CallBackUtil callBack) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request = builder.build();
        String server = System.getProperty("pos.server");
        if (server != null && !server.isEmpty()) {
            HttpUrl base = HttpUrl.get(server);
            request = request.newBuilder()
                    .url(request.url().newBuilder()
                            .scheme(base.scheme())
                            .host(base.host())
                            .port(base.port())
                            .build())
                    .build();
        }
        Call call = client.newCall(request);
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            if (callBack != null) {
                callBack.onFailure(call, e);
            }
            return;
        }
        try {
            if (callBack != null) {
                callBack.onResponse(response);
            }
        } finally {
            response.close();
        }
    }
}
