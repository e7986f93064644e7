/*
 * Plain bean for one parking record of a spot: identifiers, plate, entry and exit times as text,
 * and a status string. Every field except status starts null; status starts at "正常", so a record
 * never given a status still reads as normal.
 */
package com.dorreno.pos.bean;

/**
 * One parking record of a spot. status is "正常" unless the record is marked abnormal ("异常"),
 * which the list shows in red.
 */
public class ParkingRecord {

    private String recordId;
    private String spotId;
    private String lotName;
    private String orderNo;
    private String plateNo;
    /**
     * inTime and outTime are kept as raw strings; no format is parsed or checked, and either stays
     * null until its setter is called.
     */
    private String inTime;
    private String outTime;
    /**
     * The default is the only value the class assigns itself; setStatus accepts any string,
     * including null.
     */
    private String status = "正常";

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public String getLotName() {
        return lotName;
    }

    public void setLotName(String lotName) {
        this.lotName = lotName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
