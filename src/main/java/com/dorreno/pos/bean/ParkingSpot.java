/*
 * Mutable state of one parking spot as shown and printed by the app. It holds the spot's ids, the
 * parked vehicle's plate, an arrears count, order and record ids, sensor and occupancy status,
 * entry and ticket details, and patrol images. Defaults describe an empty spot, with a "---"
 * plate, status "free" and sensorStatus 2. Every accessor only reads or replaces its own field.
 */
package com.dorreno.pos.bean;

import java.util.ArrayList;

public class ParkingSpot {

    /**
     * id and spotId are separate fields with separate accessors, and nothing here keeps them
     * related.
     */
    private String id, spotId;
    /**
     * 车牌号
     */
    private String plateNo = "---";
    /**
     * 欠费数量
     */
    private Integer plateArrears = 0;
    /**
     * orderNo, recordId, parkingLotId, deviceSn, inTime, chargeStatus, inType and parkingLotName
     * are null until set.
     */
    private String orderNo;
    private String recordId;
    /**
     * 停车场id
     */
    private String parkingLotId;
    /**
     * Starts at 2; this class attaches no meaning to the number.
     */
    private int sensorStatus = 2;
    /**
     * 车位状态
     */
    private String status = "free";
    private String deviceSn;
    /**
     * 车辆入场时间
     */
    private String inTime;
    private String chargeStatus;
    /**
     * entryTime and entryType start as "not yet entered", and ticketPrintTime starts as "receipt
     * not printed".
     */
    private String entryTime = "尚未录入";
    private String entryType = "尚未录入";
    private String ticketPrintTime = "未打印小票";
    /**
     * 车牌颜色
     */
    private Integer plateColor = 0;
    /**
     * 停车场名称
     */
    private String parkingLotName;
    /**
     * 车型
     */
    private String carType = "普通小型车辆";
    /**
     * spotColor and wechatCode start as empty strings, so they stay non-null until a setter stores
     * null.
     */
    private String spotColor = "";
    private String inType;
    private String wechatCode = "";
    /**
     * 巡检图片
     */
    private ArrayList<String> patrolImages = new ArrayList<>();
    /**
     * 巡检图片是否超时
     */
    private boolean patrolExpired = false;
    /**
     * Defaults to 0, matching the specialFlag defaults in Order and PrintInfo.
     */
    private int specialFlag = 0;

    /**
     * Returns the stored list itself, so adding to it changes this spot's state.
     */
    public ArrayList<String> getPatrolImages() {
        return patrolImages;
    }

    /**
     * Keeps the caller's list by reference. Passing null replaces the empty default, and later
     * getPatrolImages calls then return null.
     */
    public void setPatrolImages(ArrayList<String> patrolImages) {
        this.patrolImages = patrolImages;
    }

    public boolean isPatrolExpired() {
        return patrolExpired;
    }

    public void setPatrolExpired(boolean patrolExpired) {
        this.patrolExpired = patrolExpired;
    }

    public String getWechatCode() {
        return wechatCode;
    }

    public void setWechatCode(String wechatCode) {
        this.wechatCode = wechatCode;
    }

    public String getSpotColor() {
        return spotColor;
    }

    public void setSpotColor(String spotColor) {
        this.spotColor = spotColor;
    }

    public int getSensorStatus() {
        return sensorStatus;
    }

    public void setSensorStatus(int sensorStatus) {
        this.sensorStatus = sensorStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    /**
     * plateArrears is a boxed Integer starting at 0; it becomes null only if setPlateArrears(null)
     * is called.
     */
    public Integer getPlateArrears() {
        return plateArrears;
    }

    public void setPlateArrears(Integer plateArrears) {
        this.plateArrears = plateArrears;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getChargeStatus() {
        return chargeStatus;
    }

    public void setChargeStatus(String chargeStatus) {
        this.chargeStatus = chargeStatus;
    }

    public String getInType() {
        return inType;
    }

    public void setInType(String inType) {
        this.inType = inType;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }

    public String getEntryType() {
        return entryType;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public String getTicketPrintTime() {
        return ticketPrintTime;
    }

    public void setTicketPrintTime(String ticketPrintTime) {
        this.ticketPrintTime = ticketPrintTime;
    }

    /**
     * Also boxed; it starts at 0 and returns null only after a null has been set.
     */
    public Integer getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(Integer plateColor) {
        this.plateColor = plateColor;
    }

    public String getParkingLotId() {
        return parkingLotId;
    }

    public void setParkingLotId(String parkingLotId) {
        this.parkingLotId = parkingLotId;
    }

    public String getParkingLotName() {
        return parkingLotName;
    }

    public void setParkingLotName(String parkingLotName) {
        this.parkingLotName = parkingLotName;
    }

    public String getCarType() {
        return carType;
    }

    /**
     * The default text means "ordinary small vehicle".
     */
    public void setCarType(String carType) {
        this.carType = carType;
    }

    public int getSpecialFlag() {
        return specialFlag;
    }

    public void setSpecialFlag(int specialFlag) {
        this.specialFlag = specialFlag;
    }
}
