/*
 * Checks login input and sends the login request to LoginModel, passing the result back to the
 * view. The model reports through a LoginCallBack. Each outcome is posted to the main thread
 * through a handler, where the loading indicator is dismissed and the failure or success is shown.
 * Callbacks that arrive after the view has detached are dropped.
 */
package com.dorreno.pos.pages.login;

import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.bean.SpotIcon;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.bean.User;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.utils.Logger;

public class LoginPresenter
        extends BasePresenter<LoginContract.View, LoginModel>
        implements LoginContract.Presenter {

    private final String TAG = "LoginPresenter";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected LoginModel createModel() {
        return new LoginModel();
    }

    @Override
    public boolean isInputValid(User userInfo) {
        // Only an exactly empty account or password is rejected; "".equals(null) is false, so a
        // null value passes this check.
        if ("".equals(userInfo.getAccount()) || "".equals(userInfo.getPassword())) {
            if (isViewAttached()) {
                getView().onInputValid();
            }
            return false;
        }
        return true;
    }

    @Override
    public void login(String version, String location) {
        // Requires an attached view, because getView() is called here without a guard and the user
        // info is read from it at call time.
        getView().showLoading();
        getModel().login(getView().getUserInfo(), version, location, new LoginCallBack() {
            @Override
            public void onFailed(final String failMsg, int statusCode) {
                if (!isViewAttached()) {
                    return;
                }
                Logger.e(TAG, failMsg);
                // Posting to the main looper keeps dismissLoading and onFailed on the UI thread,
                // whatever thread runs the callback.
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().onFailed(failMsg);
                });
            }

            @Override
            public void onSuccess(final User data, PkgInfo pkgInfo, Ticket ticketInfo, SpotIcon spotIconInfo) {
                if (!isViewAttached()) {
                    return;
                }
                mainHandler.post(() -> {
                    getView().dismissLoading();
                    getView().onSuccess(data, pkgInfo, ticketInfo, spotIconInfo);
                });
            }
        });
    }

}
