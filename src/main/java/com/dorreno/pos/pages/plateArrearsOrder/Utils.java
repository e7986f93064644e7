/*
 * Turns one order JSON object into an Order for display and maps numeric pay status codes to
 * labels; getInstance hands out one shared instance of the arrears package's Utils, created when
 * this class is loaded.
 */
package com.dorreno.pos.pages.plateArrearsOrder;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.utils.Constant;

import java.util.Date;

import org.json.JSONObject;

public class Utils {
    private static final com.dorreno.pos.pages.arrears.Utils instance = new com.dorreno.pos.pages.arrears.Utils();
    public static com.dorreno.pos.pages.arrears.Utils getInstance() {
        return instance;
    }

    /**
     * 解析订单信息
     *
     * @param obj JSONObject
     * @return Order
     * @throws Exception e
     */
    public Order parseOrderInfo(JSONObject obj) throws Exception {
        Order order = new Order();
        // 单号
        order.setOrderNo(obj.getString("orderNo"));
        // 驶入时间
        long inTimeLong = Constant.SDF_LONG.parse(obj.getString("inTime")).getTime() + 8 * 3600 * 1000;
        // inTime is parsed with SDF_LONG, moved forward 8 hours (8 * 3600 * 1000 ms) and
        // reformatted with SDF_SHORT; outTime below gets the same treatment only when present.
        order.setInTime(Constant.SDF_SHORT.format(new Date(inTimeLong)));
        // 驶出时间
        if (obj.has("outTime")) {
            long outTimeLong = Constant.SDF_LONG.parse(obj.getString("outTime")).getTime() + 8 * 3600 * 1000;
            order.setOutTime(Constant.SDF_SHORT.format(new Date(outTimeLong)));
        }
        // 车牌号
        if (obj.has("plateNumber") && !obj.getString("plateNumber").equals("")){
            order.setPlateNo(obj.getString("plateNumber"));
        }
        // 订单状态
        if (obj.getInt("status") != 1) {
            order.setStatus("异常");
        }
        // 支付状态
        order.setPayStatus(mapIntToPayStatus(obj.getInt("payStatus")));
        // 应付金额 实付金额
        float payable = (float) (obj.getInt("payableAmount") / (double) (100));
        float actual = (float) (obj.getInt("actualAmount") / (double) (100));
        order.setPayableAmount(payable);
        order.setActualAmount(actual);

        // getString, getInt and getBoolean throw if their key is absent, so orderNo, inTime,
        // status, payStatus, both amounts, isEnded and spotId are required.
        order.setIsEnded(obj.getBoolean("isEnded"));
        order.setSpotId(obj.getString("spotId"));
        return order;
    }

    /**
     * Codes 0 to 3 and 99 have labels; any other code gives 未知状态.
     */
    public String mapIntToPayStatus(final int payStatus) {
        switch (payStatus) {
            case 0:
                return "免费";
            case 1:
                return "未付";
            case 2:
                return "未结清";
            case 3:
                return "已结清";
            case 99:
                return "未结算";
            default:
                return "未知状态";
        }
    }
}
