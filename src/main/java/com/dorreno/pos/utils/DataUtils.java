package com.dorreno.pos.utils;

import com.dorreno.pos.bean.PrintInfo;
import com.dorreno.pos.pages.spaceDetail.Utility;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Maps server JSON to beans.
 */
public class DataUtils {

    /**
     * Maps a "printInfo" object (GET /spots/wait-print) to a PrintInfo. Every key is optional; a
     * missing or null one keeps PrintInfo's default. inTime may be epoch ms (shown as SDF_SHORT)
     * or text, vehicleType a code (shown as its label) or text, plateArrear display text or
     * {amount (cents), count}.
     */
    public static PrintInfo getPrintInfo(JSONObject o) {
        PrintInfo info = new PrintInfo();
        if (o == null) {
            return info;
        }
        info.setSpotId(text(o, "spotId", info.getSpotId()));
        info.setPlateNumber(text(o, "plateNumber", info.getPlateNumber()));
        info.setRecordId(text(o, "recordId", info.getRecordId()));
        info.setOrderNo(text(o, "orderNo", info.getOrderNo()));
        info.setWechatCode(text(o, "wechatCode", info.getWechatCode()));
        info.setParkingLotName(text(o, "parkingLotName", info.getParkingLotName()));
        info.setSpecialFlag(o.optInt("specialFlag", info.getSpecialFlag()));

        Object inTime = o.opt("inTime");
        if (inTime instanceof Number) {
            info.setInTime(Constant.SDF_SHORT.format(new Date(((Number) inTime).longValue())));
        } else {
            info.setInTime(text(o, "inTime", info.getInTime()));
        }

        Object vehicleType = o.opt("vehicleType");
        if (vehicleType instanceof Number) {
            info.setVehicleType(Utility.getInstance().mapCarType(((Number) vehicleType).intValue()));
        } else {
            info.setVehicleType(text(o, "vehicleType", info.getVehicleType()));
        }

        JSONObject arrear = o.optJSONObject("plateArrear");
        if (arrear != null) {
            info.setPlateArrear(String.format(Locale.CHINA, "%.2f 元，%d 笔",
                    arrear.optLong("amount", 0) / 100.0, arrear.optInt("count", 0)));
        } else {
            info.setPlateArrear(text(o, "plateArrear", info.getPlateArrear()));
        }
        return info;
    }

    private static String text(JSONObject o, String key, String fallback) {
        if (!o.has(key) || o.isNull(key)) {
            return fallback;
        }
        return o.optString(key, fallback);
    }
}
