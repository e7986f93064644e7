/*
 * Reports a login's outcome: parsed user, package, ticket and spot-icon data on success, or a
 * message and HTTP code on failure.
 */
package com.dorreno.pos.pages.login;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.bean.SpotIcon;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.bean.User;

public interface LoginCallBack {

    void onSuccess(User userInfo, PkgInfo pkgInfo, Ticket ticket, SpotIcon spotIcon);

    void onFailed(String msg, int httpCode);
}
