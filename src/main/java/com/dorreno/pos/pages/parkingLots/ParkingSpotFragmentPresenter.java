/*
 * Builds a paged parking-spot query from the stored lot id and login cookie, sends it through the
 * model, and turns the JSON reply into a list of ParkingSpot objects for the attached
 * FragmentView. The model reports back through a BaseCallBack. Every view update from that
 * callback is posted to the main thread. A 401 status goes to tokenExpired, and any other failure
 * or unreadable reply goes to onFailed. A view must be attached before getParkingSpots is called,
 * because the method uses getView() straight away.
 */
package com.dorreno.pos.pages.parkingLots;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.pages.BaseCallBack;
import com.dorreno.pos.pages.BasePresenter;
import com.dorreno.pos.pages.spaceDetail.Utility;
import com.dorreno.pos.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingSpotFragmentPresenter extends BasePresenter<ParkingLotsContract.FragmentView, ParkingLotsModel> {
    private final String TAG = "ParkingSpotFragmentPresenter";
    /**
     * Bound to the main looper, so the posted runnables below run on the main thread whichever
     * thread the model callback arrives on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    protected ParkingLotsModel createModel() {
        return new ParkingLotsModel();
    }

    /**
     * The loading dialog is shown before the request is sent; the failure post, the success post
     * and the post for a reply that cannot be read all dismiss it.
     */
    public void getParkingSpots(String status, String spotId, int currPage, int pageSize) {
        // No isViewAttached check guards these first calls, unlike the callbacks, so the caller
        // must have attached a view.
        getView().showLoading();
        String lotId;
        String token;

        SharedPreferences sharedLot = getView().getFragmentActivity().getSharedPreferences("lot", Context.MODE_PRIVATE);
        SharedPreferences sharedUser = getView().getFragmentActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing lot id or cookie falls back to the empty string and is still sent.
        lotId = sharedLot.getString("lotId", "");
        token = sharedUser.getString("cookie","");

        Map<String, String>  headers = new HashMap<>();
        Map<String, String>  params = new HashMap<>();

        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "application/json");
        headers.put("Cookie", token);

        params.put("parkingLotId", lotId);
        // Callers in this package pass "recorded" or "allStatus", and Utility maps the value to
        // the text the request expects.
        params.put("status", Utility.getInstance().mapStatusToString(status));
        // The page number is passed through as given; the fragments count pages from 1.
        params.put("pageSize", String.valueOf(pageSize));
        params.put("current", String.valueOf(currPage));

        // spotId must not be null, because isEmpty is called on it; an empty id leaves the filter
        // out, so the whole status group is listed.
        if (!spotId.isEmpty()) params.put("spotId", spotId);

        getModel().getSpots(params, headers, new BaseCallBack<JSONObject>() {
            @Override
            public void onFailed(String failMsg, int statusCode) {
                // A failure that arrives after the view has detached is only dropped, with no log
                // or dialog.
                if (!isViewAttached()) {
                    return;
                }
                Logger.e(TAG, failMsg);

                mainHandler.post(()->{
                    getView().dismissLoading();
                    // A 401 means the session cookie is no longer accepted, so the view is sent to
                    // its re-login path instead of getting a plain error dialog.
                    if(statusCode == 401){
                        getView().tokenExpired();
                    }else {
                        getView().onFailed("获取车位失败", failMsg);
                    }
                });
            }

            @Override
            public void onSuccess(final JSONObject data) {

                try {

                    // All five fields are required. If one is missing, this throws and the
                    // view gets the error instead of the list.
                    JSONArray jsonArray = data.getJSONArray("data");
                    int total = data.getInt("total");
                    int occupy = data.getInt("occupy");
                    int recorded = data.getInt("recorded");
                    int unrecord = data.getInt("unrecord");

                    // The five fields are read before the attached check, so a reply missing one
                    // is still reported through the outer catch.
                    if (!isViewAttached()) return;

                    // The list is built inside the posted runnable. A per-item error, such as a
                    // missing parkingSpotId, is caught by the inner catch after the loading dialog
                    // is already dismissed.
                    mainHandler.post(()->{
                        getView().dismissLoading();

                        try {
                            ArrayList<ParkingSpot> list = new ArrayList<>();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject o = jsonArray.getJSONObject(i);
                                ParkingSpot spot = new ParkingSpot();
                                // parkingSpotId, status, chargeStatus and _id are required on each
                                // item; getString and getInt throw if one is absent, and that
                                // aborts the whole list.
                                spot.setSpotId(o.getString("parkingSpotId")); // 显示用id
                                spot.setStatus(Utility.getInstance().mapIntToStatus(o.getInt("status"))); // status
                                spot.setChargeStatus(Utility.getInstance().mapIntToStatus(o.getInt("chargeStatus"))); // 车位缴费信息
                                spot.setId(o.getString("_id")); // 车位_id
                                
                                // Optional fields that are absent are not set, so the spot keeps
                                // its own default for them.
                                if(o.has("spotColor")) spot.setSpotColor(o.getString("spotColor")); // 车位颜色
                                if(o.has("deviceSn")) spot.setDeviceSn(o.getString("deviceSn")); // 设备id
                                if(o.has("arrears")) spot.setPlateArrears(o.getInt("arrears")); // 欠费
                                if(o.has("sensorStatus")) spot.setSensorStatus(o.getInt("sensorStatus")); // 地磁状态
                                if(o.has("specialFlag")) spot.setSpecialFlag(o.getInt("specialFlag")); // 特殊标记
                                
                                // Both a missing plate and an empty plate become the fixed
                                // placeholder text, so plateNo is never left empty.
                                if(o.has("licensePlate")){
                                    if(!o.getString("licensePlate").equals("")) {
                                        spot.setPlateNo(o.getString("licensePlate"));
                                    }else{
                                        spot.setPlateNo("空闲泊位");
                                    }
                                }else{
                                    spot.setPlateNo("空闲泊位");
                                }

                                // orderNo and recordId default to "" and patrolExpired defaults to
                                // false, so these three always hold a value.
                                if(o.has("orderNo")) spot.setOrderNo(o.getString("orderNo")); // 订单号
                                else spot.setOrderNo("");
                                if(o.has("recordId")) spot.setRecordId(o.getString("recordId")); // 记录id
                                else spot.setRecordId("");

                                if(o.has("patrolExpired")) spot.setPatrolExpired(o.getBoolean("patrolExpired")); // 巡检标记
                                else spot.setPatrolExpired(false);

                                list.add(spot);
                            }

                            getView().showParkingSpotList(list, total, occupy, recorded, unrecord);

                        } catch (Exception e) {
                            Logger.e(TAG, e.toString());

                            getView().onFailed("展示车位列表失败：", e.toString());
                        }
                    });
                } catch (Exception e) {
                    // This catches a reply that lacks the data array or one of the four counters.
                    Logger.e(TAG, e.toString());
                    if (!isViewAttached()) return;
                    mainHandler.post(()->{
                        getView().dismissLoading();
                        getView().onFailed("获取车位失败", e.toString());
                    });
                }
            }
        });
    }
}
