/*
 * Holds a sign-in state: sign type, whether signed, in and out counts, and the nearest lot's name
 * and id, all with plain accessors.
 */
package com.dorreno.pos.bean;

public class SignInfo {
    private String signType;
    /**
     * Defaults to false, and inCounts and outCounts to 0, until their setters run.
     */
    private boolean signed;
    private int inCounts, outCounts;
    /**
     * Both nearest-lot fields are null until set, and they are stored independently of each other.
     */
    private String nearestParkingLotName, nearestParkingLotId;

    public String getNearestParkingLotName() {
        return nearestParkingLotName;
    }

    public void setNearestParkingLotName(String nearestParkingLotName) {
        this.nearestParkingLotName = nearestParkingLotName;
    }

    public String getNearestParkingLotId() {
        return nearestParkingLotId;
    }

    public void setNearestParkingLotId(String nearestParkingLotId) {
        this.nearestParkingLotId = nearestParkingLotId;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public int getInCounts() {
        return inCounts;
    }

    /**
     * Nothing here stops a negative count.
     */
    public void setInCounts(int inCounts) {
        this.inCounts = inCounts;
    }

    public int getOutCounts() {
        return outCounts;
    }

    public void setOutCounts(int outCounts) {
        this.outCounts = outCounts;
    }
}
