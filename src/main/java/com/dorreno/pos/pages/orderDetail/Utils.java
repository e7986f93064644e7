/*
 * Turns an order-detail JSON object into an Order bean with display-ready text. Timestamps are
 * parsed with Constant.SDF_LONG, moved forward eight hours and reformatted with SDF_SHORT. Codes
 * become Chinese labels through the map methods, and amounts are divided by 100 into floats. One
 * shared instance is exposed through getInstance, and it has no fields, so its methods keep no
 * state between calls. Keys such as orderNo, inTime, inType, createTime, status, payStatus and the
 * amounts are read with get methods that throw when absent, while the other fields are guarded by
 * has or read with opt defaults.
 */
package com.dorreno.pos.pages.orderDetail;

import android.util.Log;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.utils.Constant;

import java.util.Date;

import org.json.JSONObject;

public class Utils {

    private static final Utils instance = new Utils();


    public static Utils getInstance() {
        return instance;
    }

    public Order parseOrderDetail(JSONObject jsonObject) throws Exception {

        Log.e("==========>", jsonObject.toString());
        Order order = new Order();
        // 赋值相关属性
        order.setOrderNo(jsonObject.getString("orderNo"));
        Date inTime = Constant.SDF_LONG.parse(jsonObject.getString("inTime"));
        // 8 * 60 * 60 * 1000 is 28,800,000 ms, so an inTime parsed as 10:00 is shown as 18:00; the
        // same shift is applied to every timestamp below.
        order.setInTime(Constant.SDF_SHORT.format(new Date(inTime.getTime() + 8 * 60 * 60 * 1000)));
        // A missing inOper becomes null, which mapType treats like an empty string, so no operator
        // suffix is added.
        String inOper = jsonObject.has("inOper") ? jsonObject.getString("inOper") : null;
        order.setInType(mapType(jsonObject.getString("inType"), inOper));

        // Out details are filled only when outTime is present; once it is, outType is required and
        // its absence throws.
        if (jsonObject.has("outTime")) {
            Date outTime = Constant.SDF_LONG.parse(jsonObject.getString("outTime"));
            order.setOutTime(Constant.SDF_SHORT.format(new Date(outTime.getTime() + 8 * 60 * 60 * 1000)));
            String outOper = jsonObject.has("outOper") ? jsonObject.getString("outOper") : null;
            order.setOutType(mapType(jsonObject.getString("outType"), outOper));
        }

        if (jsonObject.has("entryTime")) {
            Date entryTime = Constant.SDF_LONG.parse(jsonObject.getString("entryTime"));
            order.setPlateNoEntryTime(Constant.SDF_SHORT.format(new Date(entryTime.getTime() + 8 * 60 * 60 * 1000)));
            String entryOper = jsonObject.has("entryOper") ? jsonObject.getString("entryOper") : null;
            // Unlike outType, entryType is optional here, so an entry time can be set without an
            // entry type.
            if (jsonObject.has("entryType"))
                order.setPlateNoEntryType(mapType(jsonObject.getString("entryType"), entryOper));
        }

        if (jsonObject.has("ticketPrintTime")) {
            Date ticketPrintTime = Constant.SDF_LONG.parse(jsonObject.getString("ticketPrintTime"));
            order.setChargeNotePrintTime(Constant.SDF_SHORT.format(new Date(ticketPrintTime.getTime() + 8 * 60 * 60 * 1000)));
        }

        if (jsonObject.has("vehicleType"))
            order.setCarType(mapCarType(jsonObject.getInt("vehicleType")));
        // An empty plateNumber is skipped, leaving the Order's plate number unset rather than
        // blank.
        if (jsonObject.has("plateNumber") && !jsonObject.getString("plateNumber").equals(""))
            order.setPlateNo(jsonObject.getString("plateNumber"));

        Date createTime = Constant.SDF_LONG.parse(jsonObject.getString("createTime"));
        order.setCreateTime(Constant.SDF_SHORT.format(new Date(createTime.getTime() + 8 * 60 * 60 * 1000)));

        // Only a status other than 1 sets a label; status 1 leaves the Order's status untouched.
        if (jsonObject.getInt("status") != 1) {
            order.setStatus("异常");
        }
        order.setPayStatus(mapIntToPayStatus(jsonObject.getInt("payStatus")));
        // Dividing by 100.0 yields a double before the cast, so a payableAmount of 1250 becomes
        // 12.5 rather than 12.
        float payableAmount = (float) (jsonObject.getInt("payableAmount") / 100.0);
        float actualAmount = (float) (jsonObject.getInt("actualAmount") / 100.0);
        order.setPayableAmount(payableAmount);
        order.setActualAmount(actualAmount);
        order.setIsEnded(jsonObject.getBoolean("isEnded"));
        order.setLotName(jsonObject.getString("parkingLotName"));
        order.setSpotId(jsonObject.getString("spotId"));
        order.setParkingRecordId(jsonObject.getString("recordId"));
        // optInt and optString fall back to 0 and an empty string when these keys are missing,
        // instead of throwing.
        order.setSpecialFlag(jsonObject.optInt("specialFlag"));
        order.setWechatCode(jsonObject.optString("wechatCode"));
        order.setPlateArrear(jsonObject.optString("plateArrear"));

        if (jsonObject.has("lastPayTime")) {
            Date lastPayTime = Constant.SDF_LONG.parse(jsonObject.getString("lastPayTime"));
            order.setPayTime(Constant.SDF_SHORT.format(new Date(lastPayTime.getTime() + 8 * 60 * 60 * 1000)));
            // payMode is read only together with lastPayTime, and it is required once lastPayTime
            // exists.
            order.setPaymentType(mapPayType(jsonObject.getInt("payMode")));
        }
        return order;
    }

    public String mapType(String type, String oper) {
        switch (type) {
            case "patrol":
                return "巡检设备";
            case "sensor":
                return "地磁设备";
            case "manual":
                // For manual confirmation the operator is appended in full-width parentheses, e.g.
                // oper "A" gives 人工确认（A）; a null or empty oper gives the bare label.
                return "人工确认" + ((oper == null || oper.equals("")) ? "" : ("（" + oper + "）"));
            case "system":
                return "系统确认";
            default:
                return "未知类型";
        }
    }

    public String mapCarType(int code) {
        switch (code) {
            case 1:
                return "普通大型车";
            case 2:
                return "新能源小型车";
            case 3:
                return "新能源大型车";
            case 4:
                return "警车";
            case 5:
                return "武警";
            default:
                // Any code other than 1 to 5, including 0, falls to the default small-car label.
                return "普通小型车";
        }
    }

    public String mapIntToPayStatus(int code) {
        switch (code) {
            case 0:
                return "免费";
            case 1:
                return "未付";
            case 2:
                return "未结清";
            case 3:
                return "已结清";
            // 99 is handled as its own status besides 0 to 3; any other code gets the
            // unknown-status label.
            case 99:
                return "未结算";
            default:
                return "未知状态";
        }
    }

    public String mapPayType(int code) {
        switch (code) {
            case 1:
                return "微信支付";
            case 2:
                return "支付宝";
            case 3:
                return "现金支付";
            default:
                return "未知方式";
        }
    }
}
