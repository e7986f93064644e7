/*
 * Callback contract: a result on success, or an error message with a numeric type.
 */
package com.dorreno.pos.pages;

public interface BaseCallBack<T> {
    void onSuccess(T result);
    void onFailed(String error, int type);
}
