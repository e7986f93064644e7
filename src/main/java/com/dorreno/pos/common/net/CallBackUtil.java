package com.dorreno.pos.common.net;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of a request made through OkHttp: onResponse for any HTTP answer (the caller checks
 * the status code), onFailure when no answer came (IOException).
 */
public abstract class CallBackUtil<T> {

    public abstract void onFailure(Call call, Exception e);

    public abstract void onResponse(T response);

    /**
     * Receives the raw okhttp Response.
     */
    public static abstract class CallBackDefault extends CallBackUtil<Response> {
        public CallBackDefault() {
        }
    }
}
