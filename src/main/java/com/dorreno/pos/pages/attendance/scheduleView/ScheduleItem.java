/*
 * Plain bean for one day of the cashier schedule: a year, month and day as ints, two text fields
 * and a validity flag. Both text fields start as empty strings, so their getters return non-null
 * text unless null is set explicitly.
 */
package com.dorreno.pos.pages.attendance.scheduleView;

/**
 * One day of the cashier's schedule: the date (month 1-12), the lots and the shift text.
 */
public class ScheduleItem {

    private int year;
    /**
     * Because month is 1-12, a value read from java.util.Calendar.MONTH, which is 0-based, needs 1
     * added before it is stored here.
     */
    private int month;
    private int day;
    private String parkingLotNames = "";
    private String shiftConfig = "";
    /**
     * Defaults to false until setAllParkValid is called.
     */
    private boolean allParkValid;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getParkingLotNames() {
        return parkingLotNames;
    }

    public void setParkingLotNames(String parkingLotNames) {
        this.parkingLotNames = parkingLotNames;
    }

    public String getShiftConfig() {
        return shiftConfig;
    }

    public void setShiftConfig(String shiftConfig) {
        this.shiftConfig = shiftConfig;
    }

    public boolean isAllParkValid() {
        return allParkValid;
    }

    public void setAllParkValid(boolean allParkValid) {
        this.allParkValid = allParkValid;
    }
}
