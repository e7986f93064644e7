/*
 * Holds a list of parking lot names, a list of their ids and a total count, all fixed at
 * construction.
 */
package com.dorreno.pos.pages.parkingLots;

import java.util.ArrayList;

public class LotList {
    private final ArrayList<String> parkingLotIdList;
    private final ArrayList<String> parkingLotNameList;
    private final int total;

    /**
     * Takes names before ids, the reverse of the field order; the lists are stored and returned by
     * reference, and total is not checked against their sizes.
     */
    public LotList(ArrayList<String> parkingLotNameList, ArrayList<String> parkingLotIdList, int total) {
        this.parkingLotIdList = parkingLotIdList;
        this.parkingLotNameList = parkingLotNameList;
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public ArrayList<String> getParkingLotNameList() {
        return parkingLotNameList;
    }

    public ArrayList<String> getParkingLotIdList() {
        return parkingLotIdList;
    }
}
