/*
 * Converts an order record from JSON into an Order. It turns timestamps into short-format strings,
 * amounts in hundredths into floats, and status codes into display labels. One shared instance is
 * exposed through getInstance, and parseOrderInfo calls mapIntToPayStatus for the pay status.
 */
package com.dorreno.pos.pages.arrears;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.utils.Constant;

import java.util.Date;

import org.json.JSONObject;

public class Utils {
    private static final Utils instance = new Utils();
    public static Utils getInstance() {
        return instance;
    }
    public Order parseOrderInfo(JSONObject obj) throws Exception {
        Order order = new Order();

        order.setOrderNo(obj.getString("orderNo"));
        // inTime is parsed with the long format, shifted by 28,800,000 ms (eight hours), then
        // reformatted with the short format; a missing key or unparseable text throws out of the
        // method.
        long in = Constant.SDF_LONG.parse(obj.getString("inTime")).getTime();
        in += 28800000;//时区问题
        order.setInTime(Constant.SDF_SHORT.format(
                new Date(in)));
        // outTime is optional and gets the same shift; when it is absent, no out time is set here.
        if (obj.has("outTime")) {
            long out = Constant.SDF_LONG.parse(obj.getString("outTime")).getTime();
            out += 28800000;
            order.setOutTime(Constant.SDF_SHORT.format(
                    new Date(out)));
        }
        // An empty plate number is treated the same as a missing one.
        if (obj.has("plateNumber") && !obj.getString("plateNumber").equals(""))
            order.setPlateNo(obj.getString("plateNumber"));
        // Only a status other than 1 writes a status label; status 1 leaves it untouched.
        if(obj.getInt("status")!=1){
            order.setStatus("异常");
        }
        order.setPayStatus(mapIntToPayStatus(obj.getInt("payStatus")));
        int pA = obj.getInt("payableAmount");
        int aA = obj.getInt("actualAmount");
        // Amounts arrive as integers in hundredths, so 1250 becomes 12.5f; the integer values are
        // stored as well.
        order.setPayableAmount((float)(pA/100.0));
        order.setActualAmount((float)(aA/100.0));
        order.setIntPayableAmount(pA);
        order.setIntActualAmount(aA);
        if (obj.has("isEnded"))
            order.setIsEnded(obj.getBoolean("isEnded"));
        else
            order.setIsEnded(false);
        order.setSpotId(obj.getString("spotId"));
        return order;
    }

    public String mapIntToPayStatus(final int status) {
//        0:免费；1：未付；2: 未结清；3：已结清 99：未结算
        String value="";
        switch (status) {
            case 0:
                value = "免费";
                break;
            case 1:
                value = "未付";
                break;
            case 2:
                value = "未结清";
                break;
            case 3:
                value = "已结清";
                break;
            case 99:
                value = "未结算";
                break;
            // Any code outside 0–3 and 99 gets the unknown-status label.
            default:
                value= "未知状态";
                break;
        }
        return value;
    }

}
