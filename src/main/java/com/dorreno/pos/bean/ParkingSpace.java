/*
 * Plain bean for one parking space: id, name, status, plate and change time. All fields are
 * Strings that start null, and unlike ParkingRecord no default status is given.
 */
package com.dorreno.pos.bean;

/**
 * A parking space with its status and current plate.
 */
public class ParkingSpace {

    private String spaceId;
    private String spaceName;
    private String status;
    private String plateNum;
    /**
     * changeTime is raw text; no date format is parsed or checked here.
     */
    private String changeTime;

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPlateNum() {
        return plateNum;
    }

    public void setPlateNum(String plateNum) {
        this.plateNum = plateNum;
    }

    public String getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(String changeTime) {
        this.changeTime = changeTime;
    }
}
