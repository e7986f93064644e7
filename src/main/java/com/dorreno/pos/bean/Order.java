/*
 * Mutable record of one parking order: plate, lot, spot, entry and exit times and types, payment
 * and receipt state, and money amounts. Each amount is held twice, once as a nullable Float and
 * once as an int. Fields with readable defaults start as Chinese placeholder text such as "not
 * entered" or "not yet driven out", so a fresh Order can be shown before those values arrive.
 * Every accessor just reads or writes its own field; none converts, validates or keeps two fields
 * in step.
 */
package com.dorreno.pos.bean;

public class Order {
    /**
     * These four amounts are boxed and start null. Assigning a getter result to a primitive float
     * before the matching setter has run throws NullPointerException.
     */
    private Float realTimeCost, paidAmount, payableAmount, actualAmount;
    /**
     * Also boxed, so getIsEnded returns null, not false, until setIsEnded is called.
     */
    private Boolean isEnded;

    /**
     * Int counterparts of the Float amounts, starting at 0. Setting one form never updates the
     * other, so callers that read both must set both.
     */
    private int intRealTimeCost, intPaidAmount, intPayableAmount, intActualAmount;
    private int specialFlag;

    /**
     * orderNo, lotName and spotId are null until set.
     */
    private String orderNo, lotName, spotId;
    /**
     * Placeholder meaning "not entered" until a real plate is set.
     */
    private String plateNo = "未录入";
    private String inTime;
    /**
     * outTime and outType both start as "not yet driven out", and status starts as "normal".
     */
    private String outTime = "尚未驶出";
    private String status = "正常";
    /**
     * pullTime, createTime, inTime and inType have no default and stay null until set, unlike the
     * empty-string payment fields.
     */
    private String pullTime;
    private String payStatus = "";
    private String createTime;
    private String inType;
    private String outType = "尚未驶出";
    /**
     * Both plate-entry fields start as "not yet entered".
     */
    private String plateNoEntryTime = "尚未录入";
    private String plateNoEntryType = "尚未录入";
    private String paymentType = "";
    private String payTime = "";
    /**
     * Starts as "not invoiced" until a print time is stored.
     */
    private String chargeNotePrintTime = "未开票";
    private String parkingRecordId;
    private String parkingLotName;
    /**
     * Defaults to "ordinary small car"; ParkingSpot's carType default is a slightly different
     * string.
     */
    private String carType = "普通小型车";
    private String wechatCode = "";
    private String plateArrear = "";

    public String getPlateArrear() {
        return plateArrear;
    }

    public void setPlateArrear(String plateArrear) {
        this.plateArrear = plateArrear;
    }

    public String getWechatCode() {
        return wechatCode;
    }

    public void setWechatCode(String wechatCode) {
        this.wechatCode = wechatCode;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getLotName() {
        return lotName;
    }

    public void setLotName(String lotName) {
        this.lotName = lotName;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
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

    public Float getRealTimeCost() {
        return realTimeCost;
    }

    public void setRealTimeCost(Float realTimeCost) {
        this.realTimeCost = realTimeCost;
    }

    public Float getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(Float paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getPullTime() {
        return pullTime;
    }

    public void setPullTime(String pullTime) {
        this.pullTime = pullTime;
    }

    /**
     * Returns the Boolean itself, so null, true and false are three distinct results.
     */
    public Boolean getIsEnded() {
        return isEnded;
    }

    /**
     * The parameter is named ended but is stored in isEnded, and null is accepted.
     */
    public void setIsEnded(Boolean ended) {
        isEnded = ended;
    }

    public Float getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(Float payableAmount) {
        this.payableAmount = payableAmount;
    }

    public Float getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(Float actualAmount) {
        this.actualAmount = actualAmount;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getInType() {
        return inType;
    }

    public void setInType(String inType) {
        this.inType = inType;
    }

    public String getOutType() {
        return outType;
    }

    public void setOutType(String outType) {
        this.outType = outType;
    }

    public String getPlateNoEntryTime() {
        return plateNoEntryTime;
    }

    public void setPlateNoEntryTime(String plateNoEntryTime) {
        this.plateNoEntryTime = plateNoEntryTime;
    }

    public String getPlateNoEntryType() {
        return plateNoEntryType;
    }

    public void setPlateNoEntryType(String plateNoEntryType) {
        this.plateNoEntryType = plateNoEntryType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPayTime() {
        return payTime;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public String getChargeNotePrintTime() {
        return chargeNotePrintTime;
    }

    public void setChargeNotePrintTime(String chargeNotePrintTime) {
        this.chargeNotePrintTime = chargeNotePrintTime;
    }

    public String getParkingRecordId() {
        return parkingRecordId;
    }

    public void setParkingRecordId(String parkingRecordId) {
        this.parkingRecordId = parkingRecordId;
    }

    public String getParkingLotName() {
        return parkingLotName;
    }

    public void setParkingLotName(String parkingLotName) {
        this.parkingLotName = parkingLotName;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    /**
     * Returns 0 until set, never null, even when getActualAmount holds a value.
     */
    public int getIntActualAmount() {
        return intActualAmount;
    }

    public void setIntActualAmount(int intActualAmount) {
        this.intActualAmount = intActualAmount;
    }

    public int getIntPayableAmount() {
        return intPayableAmount;
    }

    public void setIntPayableAmount(int intPayableAmount) {
        this.intPayableAmount = intPayableAmount;
    }

    public int getIntPaidAmount() {
        return intPaidAmount;
    }

    public void setIntPaidAmount(int intPaidAmount) {
        this.intPaidAmount = intPaidAmount;
    }

    public int getIntRealTimeCost() {
        return intRealTimeCost;
    }

    public void setIntRealTimeCost(int intRealTimeCost) {
        this.intRealTimeCost = intRealTimeCost;
    }

    /**
     * specialFlag defaults to 0, and this class gives none of its values a meaning.
     */
    public int getSpecialFlag() {
        return specialFlag;
    }

    public void setSpecialFlag(int specialFlag) {
        this.specialFlag = specialFlag;
    }
}
