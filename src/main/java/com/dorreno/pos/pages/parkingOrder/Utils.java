/*
 * Converts one order JSON object into an Order. It shifts both times by eight hours before
 * reformatting them and divides the integer amounts by 100. It also maps the numeric pay status to
 * a label. The class keeps no state, and callers use its single shared instance.
 */
package com.dorreno.pos.pages.parkingOrder;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.utils.Constant;

import java.util.Date;

import org.json.JSONObject;

public class Utils {

    /**
     * Created eagerly once; because the class has no fields, the shared instance can be used from
     * any thread.
     */
    private static final Utils instance = new Utils();

    public static Utils getInstance() {
        return instance;
    }

    public Order parseOrderInfo(JSONObject jsonObject) throws Exception {
        Order order = new Order();
        order.setOrderNo(jsonObject.getString("orderNo"));
        String inTime = jsonObject.getString("inTime");
        // Parses with SDF_LONG, adds 28,800,000 ms (eight hours), then formats with SDF_SHORT.
        // "inTime" is required: getString throws if it is absent.
        long inTimeMills = Constant.SDF_LONG.parse(inTime).getTime() + 28800000;
        Date inTimeDate = new Date(inTimeMills);
        order.setInTime(Constant.SDF_SHORT.format(inTimeDate));
        // "outTime" is optional; if it is absent or null, the order's exit time stays unset.
        if (jsonObject.has("outTime") && !jsonObject.isNull("outTime")) {
            String outTime = jsonObject.getString("outTime");
            long outTimeMills = Constant.SDF_LONG.parse(outTime).getTime() + 28800000;
            Date outTimeDate = new Date(outTimeMills);
            order.setOutTime(Constant.SDF_SHORT.format(outTimeDate));
        }
        // The plate is set only when it is present, not null and not empty.
        if (jsonObject.has("plateNumber") && !jsonObject.isNull("plateNumber") && !jsonObject.getString("plateNumber").equals("")) {
            order.setPlateNo(jsonObject.getString("plateNumber"));
        }
        // Only status 2 sets a value ("异常"). Any other number leaves the Order's default status.
        if (jsonObject.getInt("status") == 2) {
            order.setStatus("异常");
        }
        order.setPayStatus(mapIntToPayStatus(jsonObject.getInt("payStatus")));

        // Example: payableAmount 1250 gives 12.5f, which the adapters print as "12.50".
        float payable = (float) (jsonObject.getInt("payableAmount") / 100.0);
        float actual = (float) (jsonObject.getInt("actualAmount") / 100.0);
        order.setPayableAmount(payable);
        order.setActualAmount(actual);

        // "isEnded" is required; if it is absent, the whole parse fails.
        order.setIsEnded(jsonObject.getBoolean("isEnded"));
        return order;

    }

    public String mapIntToPayStatus(int s) {
        // Example: 3 maps to "已结清", 99 to "未结算", and any unlisted code such as 4 to "未知状态".
        switch (s) {
            case 0:
                return "免费";
            case 1:
                return "未付";
            case 3:
                return "已结清";
            case 2:
                return "未结清";
            case 99:
                return "未结算";
            default:
                return "未知状态";
        }
    }
}
