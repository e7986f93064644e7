/*
 * Mutable holder for one card offering or purchase: card number, a price for each period, payment
 * time, plate, vehicle type, validity data and display type. It is read and written only through
 * plain getters and setters, with no validation and no derived values.
 */
package com.dorreno.pos.bean;

public class MonthCard {

    /**
     * Has no initialiser, so it stays null until setCardNo is called.
     */
    private String cardNo;
    /**
     * 包月费用
     */
    private int monthPrice = -1;
    /**
     * 包年费用
     */
    private int yearPrice = -1;
    /**
     * 包季卡费用
     */
    private int seasonPrice = -1;
    /**
     * 自定义卡费用
     */
    private int otherPrice = -1;
    /**
     * 支付时间
     */
    private String payTime = "";
    /**
     * 车牌号
     */
    private String plateNumber = "";
    /**
     * 车型
     */
    private String vehicleType;
    /**
     * 前端显示卡类型
     */
    private String ctype = "";
    /**
     * limit and bizVal start at 0, and their setters accept any int, including negatives.
     */
    private int limit = 0;
    private int bizVal = 0;
    /**
     * parkingLots, vehicleType, type and cardName are null until set. payTime, plateNumber, ctype
     * and validRange instead start as empty strings.
     */
    private String parkingLots;
    /**
     * validDay starts at 0 and allParkValid at false.
     */
    private int validDay;
    private boolean allParkValid;
    /**
     * price has no -1 default, unlike the month, season, year and custom prices, so an unset price
     * reads as 0.
     */
    private int price;
    private String type;
    private String cardName;
    private String validRange = "";

    public int getBizVal() {
        return bizVal;
    }

    public void setBizVal(int bizVal) {
        this.bizVal = bizVal;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getValidRange() {
        return validRange;
    }

    public void setValidRange(String validRange) {
        this.validRange = validRange;
    }

    /**
     * Returns -1 while unset, which a caller can tell apart from an explicit price of 0.
     */
    public int getOtherPrice() {
        return otherPrice;
    }

    public void setOtherPrice(int otherPrice) {
        this.otherPrice = otherPrice;
    }

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public int getMonthPrice() {
        return monthPrice;
    }

    public void setMonthPrice(int monthPrice) {
        this.monthPrice = monthPrice;
    }

    public int getYearPrice() {
        return yearPrice;
    }

    public void setYearPrice(int yearPrice) {
        this.yearPrice = yearPrice;
    }

    public int getSeasonPrice() {
        return seasonPrice;
    }

    public void setSeasonPrice(int seasonPrice) {
        this.seasonPrice = seasonPrice;
    }

    public String getPayTime() {
        return payTime;
    }

    /**
     * Accepts null, which replaces the empty-string default, so readers can't rely on a non-null
     * payTime after this call.
     */
    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public boolean isAllParkValid() {
        return allParkValid;
    }

    public void setAllParkValid(boolean allParkValid) {
        this.allParkValid = allParkValid;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getParkingLots() {
        return parkingLots;
    }

    public void setParkingLots(String parkingLots) {
        this.parkingLots = parkingLots;
    }

    public int getValidDay() {
        return validDay;
    }

    public void setValidDay(int validDay) {
        this.validDay = validDay;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    /**
     * Returns null unless setVehicleType has been called.
     */
    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
