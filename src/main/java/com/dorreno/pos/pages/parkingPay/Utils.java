/*
 * Converts a parking-order JSON object into an Order bean. Timestamps are parsed with SDF_LONG,
 * shifted, and reformatted with SDF_SHORT; amounts go from integer hundredths to floats; missing
 * optional fields get defaults. One lazily created instance is shared through getInstance.
 */
package com.dorreno.pos.pages.parkingPay;

import com.dorreno.pos.bean.Order;
import com.dorreno.pos.utils.Constant;

import java.util.Date;

import org.json.JSONObject;

public class Utils {
    private static Utils instance = null;

    /**
     * Creates the instance on the first call; Utils has no other fields, so the shared object
     * carries no state between parseOrder calls.
     */
    public static Utils getInstance() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    /**
     * Required keys are inTime, pullTime, realTimeCost, paidAmount, orderNo, spotId and
     * parkingLotName. A missing key or an unparsable date throws, which the model reports as a
     * status-0 failure.
     */
    public Order parseOrder(JSONObject order) throws Exception {
        // parsed times are shifted forward by eight hours
        long inTimeStamp = Constant.SDF_LONG.parse(order.getString("inTime")).getTime() + 28800000;
        long pullTimeStamp = Constant.SDF_LONG.parse(order.getString("pullTime")).getTime() + 28800000;
        int intRealTimeCost = order.getInt("realTimeCost");
        int intPaidAmount = order.getInt("paidAmount");
        // Amounts arrive as integer hundredths, e.g. 1250 becomes 12.5; dividing by 100.0 keeps
        // the fraction, where integer division would give 12. Both forms are stored on the Order.
        float realTimeCost = (float) (intRealTimeCost / 100.0);
        float paidAmount = (float) (intPaidAmount / 100.0);
        Order parkingRecord = new Order();
        parkingRecord.setOrderNo(order.getString("orderNo"));
        parkingRecord.setSpotId(order.getString("spotId"));
        parkingRecord.setLotName(order.getString("parkingLotName"));
        parkingRecord.setInTime(Constant.SDF_SHORT.format(new Date(inTimeStamp)));
        // outTime and vehicleType are optional; without them the Order's out time and car type are
        // left unset.
        if (order.has("outTime")) {
            long outTimeStamp = Constant.SDF_LONG.parse(order.getString("outTime")).getTime() + 28800000;
            parkingRecord.setOutTime(Constant.SDF_SHORT.format(new Date(outTimeStamp)));
        }
        // A missing or empty plateNumber is replaced by a fixed "not entered" label, so the plate
        // field is always set.
        if (!order.has("plateNumber") || order.getString("plateNumber").equals("")) {
            parkingRecord.setPlateNo("未录入");
        } else {
            parkingRecord.setPlateNo(order.getString("plateNumber"));
        }
        if (order.has("vehicleType")) {
            parkingRecord.setCarType(mapCarType(order.getInt("vehicleType")));
        }
        parkingRecord.setPullTime(Constant.SDF_SHORT.format(new Date(pullTimeStamp)));
        parkingRecord.setRealTimeCost(realTimeCost);
        parkingRecord.setPaidAmount(paidAmount);
        parkingRecord.setIntRealTimeCost(intRealTimeCost);
        parkingRecord.setIntPaidAmount(intPaidAmount);
        return parkingRecord;
    }

    /**
     * Maps vehicleType codes 1 to 5 to display labels; any other code, such as 0 or a negative
     * number, falls to the default ordinary small car label.
     */
    private String mapCarType(final int type) {
        switch (type) {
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
                return "普通小型车";
        }
    }

}
