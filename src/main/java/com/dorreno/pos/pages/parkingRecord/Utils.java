/*
 * One shared instance provides parseRecordInfo, which turns one element of the record reply into a
 * ParkingRecord. It formats times for display and turns missing optional fields into display text.
 * It throws on any missing required key or any time that cannot be parsed, and the model catches
 * that for the whole reply.
 */
package com.dorreno.pos.pages.parkingRecord;

import com.dorreno.pos.bean.ParkingRecord;
import com.dorreno.pos.utils.Constant;

import java.util.Date;

import org.json.JSONObject;

public class Utils {
    /**
     * Created eagerly, and the parser keeps no fields of its own.
     */
    private static final Utils instance = new Utils();
    public static Utils getInstance() {
        return instance;
    }

    public ParkingRecord parseRecordInfo(JSONObject parkingRecordObject) throws Exception {
        ParkingRecord parkingRecord = new ParkingRecord();

        parkingRecord.setRecordId(parkingRecordObject.getString("_id"));
        parkingRecord.setSpotId(parkingRecordObject.getString("spotId"));
        parkingRecord.setLotName(parkingRecordObject.getString("parkingLotName"));
        parkingRecord.setOrderNo(parkingRecordObject.getString("orderNo"));

        String tempTime = parkingRecordObject.getString("inTime");
        // 28800000 ms is 8 hours, so the parsed instant is moved 8 hours later before SDF_SHORT
        // formats it.
        long time = Constant.SDF_LONG.parse(tempTime).getTime() + 28800000L;
        parkingRecord.setInTime(Constant.SDF_SHORT.format(new Date(time)));

        // An empty plateNumber is treated the same as a missing one, so the plate is left unset.
        if (parkingRecordObject.has("plateNumber") && !parkingRecordObject.getString("plateNumber").equals("")) {
            parkingRecord.setPlateNo(parkingRecordObject.getString("plateNumber"));
        }

        if (parkingRecordObject.has("outTime")) {
            tempTime = parkingRecordObject.getString("outTime");
            time = Constant.SDF_LONG.parse(tempTime).getTime() + 28800000L;
            parkingRecord.setOutTime(Constant.SDF_SHORT.format(new Date(time)));
        } else {
            // A record without outTime has not left yet, so the row shows this text instead of a
            // time.
            parkingRecord.setOutTime("尚未驶出");
        }

        // Only status 1 sets a status here; any other value leaves the status as ParkingRecord's
        // default.
        if (parkingRecordObject.getInt("status") == 1) {
            parkingRecord.setStatus("异常");
        }

        return parkingRecord;
    }
}
