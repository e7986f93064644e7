/*
 * Turns server JSON into ParkingSpace and ParkingSpot beans and maps codes to display text. A
 * space's status comes from its bind object: with neither op nor sensor it is free, with one of
 * them that record is judged, and with both the one with the later change_time wins; an active
 * parkin record with status timing then overrides the result as recorded. judgeStatus reads bit 0
 * of a record's status and compares the age of its change_time against the fifteen-minute
 * freeTime. Spot details instead take their status straight from an integer through
 * mapIntToStatus.
 */
package com.dorreno.pos.pages.spaceDetail;

import android.util.Log;

import com.dorreno.pos.bean.ParkingSpace;
import com.dorreno.pos.bean.ParkingSpot;
import com.dorreno.pos.utils.Constant;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {
    /**
     * Fifteen minutes in milliseconds (900,000); occupancy older than this counts as waitRecord,
     * younger as unrecorded.
     */
    private final int freeTime = 15*60*1000;

    /**
     * Eagerly created shared instance; the constructor is also public, and the class keeps no
     * mutable state beyond the constant freeTime.
     */
    private static Utility instance = new Utility();

    public static Utility getInstance(){
        return instance;
    }

    public Utility(){
    }

    /**
     * Builds the list for a filter type: allStatus keeps every space, any other value keeps only
     * spaces whose final status equals it, e.g. free or recorded. Throws if list, _id or spaceName
     * is missing.
     */
    public ArrayList<ParkingSpace> classify(JSONObject params, String type) throws Exception{
        ArrayList<ParkingSpace> temp = new ArrayList<>();

        JSONArray jsonArray = params.getJSONArray("list");
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject obj = jsonArray.getJSONObject(i);
            ParkingSpace parkingSpace = new ParkingSpace();
            parkingSpace.setSpaceId(obj.getString("_id"));
            parkingSpace.setSpaceName(obj.getString("spaceName"));
            // Default label kept unless an active parkin record supplies a plate.
            parkingSpace.setPlateNum("空闲泊位");

            // A space without bind is free and is kept only for the allStatus or free filters.
            if(!obj.has("bind")){
                if("allStatus".equals(type) || "free".equals(type)){
                    parkingSpace.setStatus("free");
                    temp.add(parkingSpace);
                }
                continue;
            }

            JSONObject bind = obj.getJSONObject("bind");
            boolean op =  bind.has("op");
            boolean sensor =  bind.has("sensor");
            String status;
            // Four cases on which bind records exist; the third branch is reached only when op
            // exists without sensor.
            if (!(op || sensor)) {
                status = "free";
            } else if (sensor && !op){
                status = judgeStatus(bind.getJSONObject("sensor"), freeTime);
            } else if (!sensor){
                status = judgeStatus(bind.getJSONObject("op"), freeTime);
            } else {
                status = judgeStatus(bind.getJSONObject("op"), bind.getJSONObject("sensor"), freeTime);
            }
            parkingSpace.setStatus(status);

            // A missing parkin becomes an empty object so the has checks below simply fail.
            JSONObject parkIn = obj.has("parkin") ? obj.getJSONObject("parkin") : new JSONObject();
            // An active timing record wins over sensor state, e.g. a space judged free becomes
            // recorded with the plate from plateno.
            if (parkIn.has("status") && parkIn.has("plateno") && "timing".equals(parkIn.getString("status"))) {
			    parkingSpace.setPlateNum(parkIn.getString("plateno"));
			    parkingSpace.setStatus("recorded");
			}

            // Filtering runs after the parkin override, so the recorded filter also catches spaces
            // the sensor judged free.
            if("allStatus".equals(type) || parkingSpace.getStatus().equals(type)){
                temp.add(parkingSpace);
            }

        }


        return temp;
    }

    /**
     * Throws if change_time or status is missing or if change_time does not parse with SDF_LONG.
     */
    public String judgeStatus(JSONObject sensor, int freeTime) throws Exception{
        String status;
        String changeTime = sensor.getString("change_time");
        int leaveSensorSta = sensor.getInt("status");
        // The parsed time is shifted by eight hours (28,800,000 ms) before it is compared with the
        // device clock.
        long change_time = Constant.SDF_LONG.parse(changeTime).getTime() + 8 * 3600 * 1000;

        // Only bit 0 of status counts: status 3 gives 1, while status 2 gives 0 and so free.
        int leaveSensor = leaveSensorSta & 0x0001;
        // With freeTime 900,000 and bit 0 set, a change 20 minutes ago gives waitRecord and 5
        // minutes ago gives unrecorded; an age of exactly 900,000 ms passes neither strict
        // comparison and falls to free.
        if (leaveSensor == 1 && (System.currentTimeMillis() - change_time) > freeTime) {
            status = "waitRecord";
        } else if (leaveSensor == 1 && (System.currentTimeMillis() - change_time) < freeTime){
            status = "unrecorded";
        } else {
            status = "free";
        }
        return status;
    }

    public String judgeStatus(JSONObject op, JSONObject sensor, int freeTime) throws Exception{
        String status;
        String op_changeTime = op.getString("change_time");
        String sensor_changeTime = sensor.getString("change_time");
        // Both sides get the same eight-hour shift, so it cancels out; equal times are judged from
        // the sensor record.
        if (Constant.SDF_LONG.parse(op_changeTime).getTime() + 8 * 3600 * 1000 > Constant.SDF_LONG.parse(sensor_changeTime).getTime() + 8 * 3600 * 1000) {
            status = judgeStatus(op,freeTime);
        } else{
            status = judgeStatus(sensor,freeTime);
        }
        return status;
    }

    /**
     * Turns a status string into a numeric text code, e.g. recorded gives 3; any string not listed
     * gives -1.
     */
    public String mapStatusToString(String status) {
        switch (status) {
            case "free":
                return "0";
            case "recorded":
                return "3";
            case "unrecord":
            case "wait":
                return "1";
            default:
                return "-1";
        }
    }

    /**
     * Single-space form of classify's logic without filtering; it also fills changeTime and uses
     * --- as the default plate.
     */
    public ParkingSpace parseSpaceInfo(JSONObject space) throws Exception {
        ParkingSpace parkingSpace = new ParkingSpace();
        parkingSpace.setSpaceId(space.getString("_id"));
        parkingSpace.setSpaceName(space.getString("spaceName"));
        parkingSpace.setPlateNum("---");

        // Without bind, no changeTime is set and parkin is not consulted.
        if(!space.has("bind")){
            parkingSpace.setStatus("free");
            return parkingSpace;
        }

        JSONObject bind = space.getJSONObject("bind");
        boolean op =  bind.has("op");
        boolean sensor =  bind.has("sensor");
        String status;
        if (!(op || sensor)) {
            status = "free";
            parkingSpace.setStatus(status);
        } else if (sensor && !op){
            status = judgeStatus(bind.getJSONObject("sensor"), freeTime);
            parkingSpace.setStatus(status);
            JSONObject sensorObj = bind.getJSONObject("sensor");
            String changeTime = sensorObj.getString("change_time");
            long change_time = Constant.SDF_LONG.parse(changeTime).getTime() + 8 * 3600 * 1000;
            parkingSpace.setChangeTime(Constant.SDF_SHORT.format(new Date(change_time)));

        } else if (!sensor){
            JSONObject opObj = bind.getJSONObject("op");
            status = judgeStatus(opObj, freeTime);
            parkingSpace.setStatus(status);
            String changeTime = opObj.getString("change_time");
            long change_time = Constant.SDF_LONG.parse(changeTime).getTime() + 8 * 3600 * 1000;
            parkingSpace.setChangeTime(Constant.SDF_SHORT.format(new Date(change_time)));
        } else {
            JSONObject opObj = bind.getJSONObject("op");
            JSONObject sensorObj = bind.getJSONObject("sensor");
            status = judgeStatus(bind.getJSONObject("op"), bind.getJSONObject("sensor"), freeTime);
            parkingSpace.setStatus(status);

            String opChangeTimeStr = opObj.getString("change_time");
            String sensorChangeTimeStr = sensorObj.getString("change_time");
            long opChangeTime = Constant.SDF_LONG.parse(opChangeTimeStr).getTime() + 8 * 3600 * 1000;
            long sensorChangeTime = Constant.SDF_LONG.parse(sensorChangeTimeStr).getTime() + 8 * 3600 * 1000;
            // Displays the later of the two change times, e.g. op at 10:00 and sensor at 10:05
            // shows 10:05.
            if (opChangeTime <= sensorChangeTime) {
                opChangeTime = sensorChangeTime;
            }
            parkingSpace.setChangeTime(Constant.SDF_SHORT.format(new Date(opChangeTime)));

        }

        // Same timing override as in classify, applied after changeTime is set.
        JSONObject parkIn = space.has("parkin") ? space.getJSONObject("parkin") : new JSONObject();
        if (parkIn.has("status") && parkIn.has("plateno") && "timing".equals(parkIn.getString("status"))) {
            parkingSpace.setPlateNum(parkIn.getString("plateno"));
            parkingSpace.setStatus("recorded");
        }

        return parkingSpace;
    }

    /**
     * _id, parkingSpotId and status are required and throw if absent; every other field is
     * optional and left unset when missing, except the plate, which defaults to ---.
     */
    public ParkingSpot parseSpotInfo(JSONObject spot) throws Exception {
        Log.e("spot =====>", spot.toString());
        ParkingSpot parkingSpot = new ParkingSpot();
        parkingSpot.setId(spot.getString("_id"));
        parkingSpot.setSpotId(spot.getString("parkingSpotId"));
        parkingSpot.setPlateNo("---");
        // e.g. status 2 becomes unrecord and 7 becomes unknown.
        parkingSpot.setStatus(mapIntToStatus(spot.getInt("status")));

        if (spot.has("inTime")) {
            // inTime is epoch milliseconds formatted with SDF_SHORT, with no eight-hour shift;
            // inType is read only here and throws if inTime is present without it.
            long inTime = spot.getLong("inTime");
            parkingSpot.setInTime(Constant.SDF_SHORT.format(new Date(inTime)));
            parkingSpot.setInType(mapType(spot.getString("inType")));
        }
        if (spot.has("entryTime")) {
            long entryTime = spot.getLong("entryTime");
            parkingSpot.setEntryTime(Constant.SDF_SHORT.format(new Date(entryTime)));
        }
        if (spot.has("plateRecordType")) {
            parkingSpot.setEntryType(mapType(spot.getString("plateRecordType")));
        }
        if (spot.has("vehicleType")) {
            parkingSpot.setCarType(mapCarType(spot.getInt("vehicleType")));
        }
        if (spot.has("licensePlate")) {
            parkingSpot.setPlateNo(spot.getString("licensePlate"));
        }
        if (spot.has("specialFlag")) {
            parkingSpot.setSpecialFlag(spot.getInt("specialFlag"));
        }
        if (spot.has("recordId")) {
            parkingSpot.setRecordId(spot.getString("recordId"));
        }
        if (spot.has("orderNo")) {
            parkingSpot.setOrderNo(spot.getString("orderNo"));
        }
        if (spot.has("deviceSn")) {
            parkingSpot.setDeviceSn(spot.getString("deviceSn"));
        }
        // When patrolImages exists it fully replaces the composite and plate image fallback; empty
        // strings are skipped on both paths, so the list may be empty but is never null.
        ArrayList<String> patrolImages = new ArrayList<>();
        if (spot.has("patrolImages")) {
            JSONArray patrolImagesJson = spot.getJSONArray("patrolImages");
            for (int i = 0; i < patrolImagesJson.length(); i++) {
                String patrolImage = patrolImagesJson.getString(i);
                if (patrolImage != null && !patrolImage.equals("")) {
                    patrolImages.add(patrolImagesJson.getString(i));
                }
            }
        } else {
            // The fallback order is the composite image first, then the plate image.
            if (spot.has("composeImageUrl")) {
                String image = spot.getString("composeImageUrl");
                if (image != null && !image.equals("")) {
                    patrolImages.add(image);
                }
            }
            if (spot.has("plateImageUrl")) {
                String image = spot.getString("plateImageUrl");
                if (image != null && !image.equals("")) {
                    patrolImages.add(image);
                }
            }
        }

        parkingSpot.setPatrolImages(patrolImages);
        if (spot.has("patrolExpired")) {
            parkingSpot.setPatrolExpired(spot.getBoolean("patrolExpired"));
        }
        if (spot.has("ticketPrintTime")) {
            long ticketPrintTime = spot.getLong("ticketPrintTime");
            parkingSpot.setTicketPrintTime(Constant.SDF_SHORT.format(new Date(ticketPrintTime)));
        }
        if (spot.has("plateArrears")) {
            parkingSpot.setPlateArrears(spot.getInt("plateArrears"));
        }
        if (spot.has("plateNumberColor")) {
            parkingSpot.setPlateColor(spot.getInt("plateNumberColor"));
        }
        if (spot.has("wechatCode")) {
            parkingSpot.setWechatCode(spot.getString("wechatCode"));
        }

        return parkingSpot;
    }

    /**
     * Matching is exact and case-sensitive; any other source yields the unknown-type label.
     */
    public String mapType (String type) {
        switch (type) {
            case "system":
                return "系统确认";
            case "patrol":
                return "巡检设备";
            case "manual" :
                return "人工确认";
            case "sensor":
                return "地磁设备";
            default:
                return "未知类型";
        }
    }

    /**
     * Zero and any unlisted value fall to the default, the ordinary small car label.
     */
    public String mapCarType (int type) {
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

    /**
     * Server codes 1 and 2 share one status string; anything outside 0 to 3 becomes unknown.
     */
    public String mapIntToStatus (int status) {
        switch (status) {
            case 0:
                return "free";
            case 1:
            case 2:
                return "unrecord";
            case 3:
                return "recorded";
            default:
                return "unknown";
        }
    }
}
