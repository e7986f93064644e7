/*
 * Groups the login screen's model, view and presenter interfaces. Presenter.login takes only
 * version and location, while the credentials are exposed by View.getUserInfo. Model.login takes
 * the User explicitly and answers through a LoginCallBack instead of a return value.
 */
package com.dorreno.pos.pages.login;

import android.content.Context;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.bean.SpotIcon;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.bean.User;
import com.dorreno.pos.pages.BaseModel;
import com.dorreno.pos.pages.BaseView;

public interface LoginContract {

    interface Model extends BaseModel {
        void login(User input, String version, String location, LoginCallBack callBack);
    }

    interface View extends BaseView {
        Context getContext();
        void initView();
        void onSuccess(User userInfo, PkgInfo pkgInfo, Ticket ticket, SpotIcon spotIcon);
        void onFailed(String msg);

        void onInputValid();

        User getUserInfo();
    }

    interface Presenter {
        void login(String version, String location);

        boolean isInputValid(User input);

    }
}
