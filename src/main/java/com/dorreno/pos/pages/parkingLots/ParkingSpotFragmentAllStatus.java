package com.dorreno.pos.pages.parkingLots;

/**
 * The "all" tab: every spot of the lot whatever its status, listed and paged as the unrecorded tab
 * lists its spots, in the same layout.
 */
public class ParkingSpotFragmentAllStatus extends ParkingSpotFragmentUnrecord {

    @Override
    protected String status() {
        return "allStatus";
    }

    @Override
    protected int listedCount(int total, int unrecord) {
        return total;
    }
}
