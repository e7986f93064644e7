/*
 * Fetches the cashier's schedule with an HTTP GET started on a new background thread, then turns
 * the JSON reply into a list of ScheduleItem objects ready for display. A 401 status, a non-zero
 * "code" in the body, a request failure or any exception while parsing goes to the callback's
 * onFailed. Only a fully parsed "data" array reaches onSuccess. Each array entry becomes one item,
 * with its parking lot names joined into one string and its shift minute pairs formatted as clock
 * ranges.
 */
package com.dorreno.pos.pages.attendance.scheduleView;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;
import com.dorreno.pos.pages.BaseCallBack;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleViewModel implements ScheduleViewContract.Model {

    @Override
    public void getCashierSchedule(Map<String, String> headerMap, BaseCallBack<ArrayList<ScheduleItem>> callBack) {
        // 在子线程中请求数据
        new Thread(() -> OkHttp.okHttpGet("https://charge.example/api/pos-end/v1.0.0/schedule", null, headerMap, new CallBackUtil.CallBackDefault() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Failures are reported with status 0, so the presenter shows an error message
                // rather than the expired-session flow.
                callBack.onFailed("网络状态不佳，请稍后重试", 0);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    int statusCode = response.code();
                    // The 401 case is checked before the body is read, so an expired session skips
                    // JSON parsing; the body is still closed in the finally block.
                    if (statusCode == 401) {
                        callBack.onFailed("身份过期，请重新登陆", statusCode);
                    } else if (response.body() != null) {
                        String respStr = response.body().string();
                        JSONObject jsonObject = new JSONObject(respStr);
                        // getInt throws if "code" is missing or not a number; the catch block then
                        // reports the exception text through onFailed.
                        int successCode = jsonObject.getInt("code");
                        if (successCode != 0) {
                            callBack.onFailed(jsonObject.getString("message"), statusCode);
                        } else {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            ArrayList<ScheduleItem> scheduleItemList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                ScheduleItem scheduleItem = new ScheduleItem();
                                // Each field is optional: a key missing from the entry leaves its
                                // setter uncalled instead of failing the whole list.
                                if (item.has("year")) {
                                    scheduleItem.setYear(item.getInt("year"));
                                }
                                if (item.has("month")) {
                                    scheduleItem.setMonth(item.getInt("month"));
                                }
                                if (item.has("day")) {
                                    scheduleItem.setDay(item.getInt("day"));
                                }
                                if (item.has("parkingLots")) { // 路段
                                    StringBuilder lotNames = new StringBuilder();
                                    JSONArray jsonArrayTemp = item.getJSONArray("parkingLots");
                                    // Names are joined with the list separator and none follows
                                    // the last one, e.g. ["A","B","C"] gives "A、B、C"; an empty
                                    // array gives an empty string.
                                    for (int j = 0; j < jsonArrayTemp.length(); j++) {
                                        lotNames.append(jsonArrayTemp.getString(j));
                                        if (j != jsonArrayTemp.length() - 1) {
                                            lotNames.append("、");
                                        }
                                    }
                                   scheduleItem.setParkingLotNames(lotNames.toString());
                                }
                                // This check runs after parkingLots, so a true allParkValid
                                // replaces any names set above with the all-lots label.
                                if (item.has("allParkValid")) { // 全路段标志
                                    scheduleItem.setAllParkValid(item.getBoolean("allParkValid"));
                                    if (scheduleItem.isAllParkValid()) {
                                        scheduleItem.setParkingLotNames("全路段");
                                    }
                                }

                                // 班次
                                if (item.has("shiftConfig")) {
                                    JSONArray jsonArrayTemp = item.getJSONArray("shiftConfig");
                                    // Values are minutes from midnight, e.g. [510, 1050] gives
                                    // 08:30 (510/60=8, 510%60=30) to 17:30; equal start and end
                                    // means an all-day shift.
                                    if (jsonArrayTemp.length() == 2) { //[0,0]==全天
                                        int t1 = jsonArrayTemp.getInt(0);
                                        int t2 = jsonArrayTemp.getInt(1);
                                        if (t1 == t2) {
                                            scheduleItem.setShiftConfig("全天");
                                        } else {
                                            scheduleItem.setShiftConfig(String.format(Locale.CHINA, "%02d:", t1 / 60) + String.format(Locale.CHINA, "%02d", t1 % 60) + " - " +
                                                    String.format(Locale.CHINA, "%02d:", t2 / 60) + String.format(Locale.CHINA, "%02d", t2 % 60));
                                        }
                                    } else if (jsonArrayTemp.length() > 2 && jsonArrayTemp.length() % 2 == 0) {
                                        StringBuilder shifts = new StringBuilder();
                                        for (int j = 0; j < jsonArrayTemp.length() - 1; j=j+2) {
                                            int t1 = jsonArrayTemp.getInt(j);
                                            int t2 = jsonArrayTemp.getInt(j + 1);
                                            if (t1 == t2) {
                                                shifts.append("全天");
                                            } else {
                                                shifts.append(String.format(Locale.CHINA, "%02d:", t1 / 60) + String.format(Locale.CHINA, "%02d", t1 % 60) + " - " +
                                                        String.format(Locale.CHINA, "%02d:", t2 / 60) + String.format(Locale.CHINA, "%02d", t2 % 60));
                                            }
                                            // j reaches length-2 only on the final pair, so no
                                            // separator follows the last shift.
                                            if (j != jsonArrayTemp.length() - 2) { // not last
                                                shifts.append("、");
                                            }
                                        }
                                        scheduleItem.setShiftConfig(shifts.toString());
                                    } else {
                                        // An empty array, a single value or any odd count cannot
                                        // form complete pairs, so the item shows "-".
                                        scheduleItem.setShiftConfig("-");
                                    }
                                }
                                scheduleItemList.add(scheduleItem);
                            }
                            callBack.onSuccess(scheduleItemList);
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or read error, including a missing "data" array, ends up here with
                    // status 0, and no partial list is delivered.
                    callBack.onFailed(e.toString(), 0);
                } finally {
                    // Closing in finally releases the response whether parsing succeeded, failed
                    // or returned early on 401.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        })).start();
    }
}
