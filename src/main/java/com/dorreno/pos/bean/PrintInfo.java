/*
 * Data for one printed receipt: order and record ids, lot, spot, plate, times, vehicle type,
 * payment code, arrears text, patrol image, and the next spot and plate. Every String field starts
 * as an empty string or fixed text. A receipt built from a fresh PrintInfo therefore has no nulls
 * unless a setter stores one.
 */
package com.dorreno.pos.bean;

public class PrintInfo {
    private String orderNo = "";
    private String parkingLotName = "";
    private String parkingLotId = "";

    /**
     * Field declarations are interleaved with the accessors. Java runs all field initialisers
     * before the constructor body, so vehicleType is already "" whenever this getter is called.
     */
    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    private String spotId = "";
    private String plateNumber = "";
    private String inTime = "";
    private String outTime = "";

    public String getWechatCode() {
        return wechatCode;
    }

    public void setWechatCode(String wechatCode) {
        this.wechatCode = wechatCode;
    }

    private String vehicleType = "";
    private String wechatCode = "";
    private String pullInfoTime = "";
    private String recordId = "";
    /**
     * The default is preformatted display text, "0.00 yuan, 0 entries", not a number, so replacing
     * it means passing a whole formatted string.
     */
    private String plateArrear = "0.00 元，0 笔";
    private String patrolImg = "";
    /**
     * The only non-String field, defaulting to 0.
     */
    private int specialFlag = 0;

    public String getNextSpotId() {
        return nextSpotId;
    }

    /**
     * nextSpotId and nextPlate start empty and are set independently of spotId and plateNumber.
     */
    public void setNextSpotId(String nextSpotId) {
        this.nextSpotId = nextSpotId;
    }

    public String getNextPlate() {
        return nextPlate;
    }

    public void setNextPlate(String nextPlate) {
        this.nextPlate = nextPlate;
    }

    private String nextSpotId = "";
    private String nextPlate = "";

    public String getPatrolImg() {
        return patrolImg;
    }

    /**
     * patrolImg holds one string, unlike the image list kept by ParkingSpot.
     */
    public void setPatrolImg(String patrolImg) {
        this.patrolImg = patrolImg;
    }

    public String getPlateArrear() {
        return plateArrear;
    }

    public void setPlateArrear(String plateArrear) {
        this.plateArrear = plateArrear;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getParkingLotName() {
        return parkingLotName;
    }

    public void setParkingLotName(String parkingLotName) {
        this.parkingLotName = parkingLotName;
    }

    public String getParkingLotId() {
        return parkingLotId;
    }

    public void setParkingLotId(String parkingLotId) {
        this.parkingLotId = parkingLotId;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public String getPullInfoTime() {
        return pullInfoTime;
    }

    /**
     * Stores the time exactly as given; no parsing or format check is done.
     */
    public void setPullInfoTime(String pullInfoTime) {
        this.pullInfoTime = pullInfoTime;
    }

    public int getSpecialFlag() {
        return specialFlag;
    }

    public void setSpecialFlag(int specialFlag) {
        this.specialFlag = specialFlag;
    }
}
