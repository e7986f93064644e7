/*
 * Plain bean for a parking record with its order number, plate, start and end times as text, a
 * cost and a status. Strings start null and cost starts at 0.0.
 */
package com.dorreno.pos.bean;

/**
 * A parking record with its order and cost.
 */
public class Record {

    private String recordId;
    private String orderNo;
    private String plateNo;
    private String startTime;
    private String endTime;
    /**
     * cost is a float, so decimal amounts are approximate: 0.1f, for example, is not stored
     * exactly, and sums of many such values can drift.
     */
    private float cost;
    private String status;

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

    public String getPlateNo() {
        return plateNo;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
