/*
 * View contract for showing or hiding a loading indicator and for reacting to expired tokens.
 */
package com.dorreno.pos.pages;

public interface BaseView {
    void showLoading();

    void dismissLoading();

    void tokenExpired();
}
