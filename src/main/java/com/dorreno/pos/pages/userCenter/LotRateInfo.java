/*
 * Plain holder for one lot's entry-rate figures, read by LotRateRecyclerViewAdapter. The adapter
 * divides chargePlatedOrder by chargedOrder for the percentage and prints recordDay and updateTime
 * only when they are non-null.
 */
package com.dorreno.pos.pages.userCenter;

/**
 * One lot's entry rate from /entryRates: charged orders with a plate out of all charged orders.
 */
public class LotRateInfo {

    private String parkingLotId;
    private String parkingLotName;
    private String recordDay;
    private String updateTime;
    /**
     * Numerator of the rate; it is also shown with the denominator in brackets after the
     * percentage.
     */
    private int chargePlatedOrder;
    /**
     * Denominator of the rate; when it is 0 the adapter shows "--" instead of dividing.
     */
    private int chargedOrder;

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

    public String getRecordDay() {
        return recordDay;
    }

    public void setRecordDay(String recordDay) {
        this.recordDay = recordDay;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getChargePlatedOrder() {
        return chargePlatedOrder;
    }

    public void setChargePlatedOrder(int chargePlatedOrder) {
        this.chargePlatedOrder = chargePlatedOrder;
    }

    public int getChargedOrder() {
        return chargedOrder;
    }

    public void setChargedOrder(int chargedOrder) {
        this.chargedOrder = chargedOrder;
    }
}
