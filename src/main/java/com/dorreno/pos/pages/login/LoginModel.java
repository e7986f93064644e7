/*
 * Sends the cashier sign-in request from a new background thread and turns the JSON reply into the
 * objects LoginActivity stores. The account and password are put in a JSON object, passed through
 * AesUtils.aesEncode, and posted as the "data" parameter next to version, package name and
 * location. A reply whose "code" is 0 is parsed into a User, PkgInfo, Ticket and SpotIcon and
 * handed to onSuccess. Any other code gives onFailed with the server's message and HTTP status.
 * Network failures and any exception while parsing give onFailed with code 0, and nothing here
 * posts results back to the main thread.
 */
package com.dorreno.pos.pages.login;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.bean.SpotIcon;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.bean.User;
import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.utils.AesUtils;
import com.dorreno.pos.utils.BitmapUtil;
import com.dorreno.pos.utils.Logger;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel implements LoginContract.Model {

    private final String TAG = "LoginModel";

    @Override
    public void login(final User user, String version, String location, final LoginCallBack callBack) {
        // The caller returns at once; this thread only builds the request, and the result arrives
        // through the OkHttp.okHttpPost callback.
        new Thread(() -> {
            HashMap<String, String> headers = new HashMap<>();
            HashMap<String, String> httpJsonBody;
            HashMap<String, String> param = new HashMap<>();
            // The headers declare a JSON body and ask for a JSON reply.
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("Accept", "application/json");

            httpJsonBody = new HashMap<>();
            httpJsonBody.put("account", user.getAccount());
            httpJsonBody.put("password", user.getPassword());

            // Only account and password go into this object, e.g. account a1 and password p become
            // a two-key JSON object in no fixed key order, which is then replaced by its encoded
            // form.
            String requestBody = new JSONObject(httpJsonBody).toString();
            requestBody = AesUtils.aesEncode(requestBody);

            // Only "data" carries the credentials; version, the fixed package name and location
            // are sent as given, so location may be empty.
            param.put("data", requestBody);
            param.put("version", version);
            param.put("pkName", "park_pos_apk");
            param.put("location", location);
            OkHttp.okHttpPost("https://api.parking.example/api/pos-end/v1.0.0/signIn", param, headers,
                    new CallBackUtil.CallBackDefault() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            // Transport failures report a fixed retry message with code 0.
                            callBack.onFailed("网络状态不佳，请稍后重试！", 0);
                        }

                        @Override
                        public void onResponse(Response response) {
                            // Stays 0 for exceptions; only a reply with a non-zero "code" reports
                            // the real HTTP status.
                            int httpCode = 0;
                            try {
                                httpCode = response.code();
                                // Only the first Set-Cookie value is kept in the User; with none,
                                // get(0) throws and the catch below reports the failure with code
                                // 0.
                                List<String> cookies = response.headers().values("Set-Cookie");

                                if (response.body() != null) {
                                    String data = response.body().string();

                                    JSONObject result = new JSONObject(data);
                                    Log.e("LOGIN", response.toString());
                                    // Success is decided by the reply's "code" field, not the HTTP
                                    // status, so an error status whose JSON has code 0 still
                                    // succeeds.
                                    if (result.getInt("code") == 0) {
                                        // Every field read with getString here is required: a
                                        // missing one throws JSONException and ends in onFailed
                                        // with code 0, while signStatus below is optional.
                                        JSONObject userData = result.getJSONObject("data");
                                        String account = userData.getString("account");
                                        String jobNo = userData.getString("jobNo");
                                        String ownerId = userData.getString("ownerId");
                                        String userName = userData.getString("name");
                                        String id = userData.getString("id");
                                        String parkingLotId = userData.getString("parkingLotId");
                                        String parkingLotName = userData.getString("parkingLotName");
                                        String location = userData.getString("location");
                                        User userInfo = new User(account, userName, id, jobNo, ownerId, cookies.get(0), parkingLotId, parkingLotName, location);

                                        if (userData.has("signStatus")) {
                                            String signStatus = userData.getString("signStatus");
                                            userInfo.setSignStatus(signStatus);
                                        }

                                        // A PkgInfo is always created; its update flag is set only
                                        // when pkgUpdate is true, and then pkgUrl, pkgVersion and
                                        // pkgDesc must all be present.
                                        PkgInfo pkgInfo = new PkgInfo();
                                        if (userData.has("pkgUpdate")) {
                                            boolean pkgUpdate = userData.getBoolean("pkgUpdate");
                                            if (pkgUpdate) {
                                                pkgInfo.setUpdateFlag(pkgUpdate);
                                                pkgInfo.setUrl(userData.getString("pkgUrl"));
                                                pkgInfo.setVersion(userData.getString("pkgVersion"));
                                                pkgInfo.setDesc(userData.getString("pkgDesc"));
                                            }
                                        }

                                        // A Ticket is always created, so without a "ticket" key
                                        // the caller still receives a Ticket with no fields set.
                                        Ticket ticket = new Ticket();
                                        if (userData.has("ticket")) {
                                            JSONObject jsonTicket = userData.getJSONObject("ticket");
                                            if (jsonTicket.has("officialCode")) {
                                                ticket.setOfficialCode(jsonTicket.getString("officialCode"));
                                            }
                                            if (jsonTicket.has("serviceTel")) {
                                                ticket.setServiceTel(jsonTicket.getString("serviceTel"));
                                            }
                                            if (jsonTicket.has("officialText")) {
                                                ticket.setOfficialText(jsonTicket.getString("officialText"));
                                            }
                                            if (jsonTicket.has("disclaimer")) {
                                                ticket.setDisclaimer(jsonTicket.getString("disclaimer"));
                                            }
                                            if (jsonTicket.has("headerTitle")) {
                                                ticket.setHeaderTitle(jsonTicket.getString("headerTitle"));
                                            }
                                            if (jsonTicket.has("chargeParty")) {
                                                ticket.setChargeParty(jsonTicket.getString("chargeParty"));
                                            }
                                            if (jsonTicket.has("chargeCodeTitle")) {
                                                ticket.setChargeCodeTitle(jsonTicket.getString("chargeCodeTitle"));
                                            }
                                            // Each element is parsed on its own: in [{"key":"a"},
                                            // 5, {"title":"t"}] the number throws JSONException,
                                            // is printed and skipped, leaving two items; a
                                            // printKeyOrder that is not an array fails the whole
                                            // login instead.
                                            if (jsonTicket.has("printKeyOrder")) {
                                                ArrayList<Ticket.PrintKeyItem> printKeyOrder = new ArrayList<>();
                                                JSONArray jsonPrintKeyOrder = jsonTicket.getJSONArray("printKeyOrder");
                                                for (int i = 0; i < jsonPrintKeyOrder.length(); ++i) {
                                                    try {
                                                        JSONObject item = jsonPrintKeyOrder.getJSONObject(i);
                                                        Ticket.PrintKeyItem printKeyItem = new Ticket.PrintKeyItem();
                                                        if (item.has("key")) {
                                                            printKeyItem.setKey(item.getString("key"));
                                                        }
                                                        if (item.has("title")) {
                                                            printKeyItem.setTitle(item.getString("title"));
                                                        }
                                                        if (item.has("enable")) {
                                                            printKeyItem.setEnable(item.getBoolean("enable"));
                                                        }
                                                        printKeyOrder.add(printKeyItem);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                ticket.setPrintKeyOrder(printKeyOrder);
                                            }
                                            if (jsonTicket.has("logoUrl")) {
                                                // The logo is fetched on this thread before
                                                // onSuccess is called, so success waits for that
                                                // download.
                                                Bitmap logoBitmap = BitmapUtil.url2Bitmap(jsonTicket.getString("logoUrl"));
                                                ticket.setLogo(logoBitmap);
                                            }
                                        }

                                        // Used when the reply has no spotIcon; otherwise the
                                        // integer from the reply replaces it.
                                        int spotIconVersion = 0x3f;// 等同 111111（0x3f）
                                        if (userData.has("spotIcon")) {
                                            spotIconVersion = userData.getInt("spotIcon");
                                        }

                                        callBack.onSuccess(userInfo, pkgInfo, ticket, new SpotIcon(spotIconVersion));
                                    } else {
                                        // A failure reply must carry "message"; without it
                                        // JSONException sends the exception text with code 0
                                        // instead.
                                        String message = result.getString("message");
                                        Logger.e(TAG, message);
                                        callBack.onFailed(message, httpCode);
                                    }
                                }
                            } catch (Exception e) {
                                // This also catches anything thrown from callBack.onSuccess
                                // itself, which is then reported as a failure.
                                Logger.e(TAG, e.toString());
                                callBack.onFailed(e.toString(), 0);
                            } finally {
                                // Closes the body on every path, including after string() has
                                // already read it.
                                if(response.body() != null) {
                                    response.body().close();
                                }
                            }
                        }
                    });

        }).start();
    }


}
