/*
 * Plain holder for one staff member's performance figures, filled through its setters and read by
 * UserCenterActivity.showPerformance. There the signed flag picks a label and the counts are
 * printed as they are. The three amount fields are divided by 100 for display.
 */
package com.dorreno.pos.pages.userCenter;

/**
 * The staff member's figures from /performance. Amounts are in cents.
 */
public class PerformanceInfo {

    /**
     * Only chooses between the signed-in and not-signed-in labels on screen.
     */
    private boolean signed;
    private String jobNo;
    private String name;
    /**
     * The five counts from entryOrder to memberCard are each shown as a plain integer through
     * String.valueOf.
     */
    private int entryOrder;
    private int printOrder;
    private int recoveryCounts;
    private int recoveryOrder;
    private int memberCard;
    /**
     * Cents held as an int: 12345 displays as ￥123.45 once the activity divides it by 100.0.
     */
    private int orderAmount;
    private int recoveryAmount;
    private int memberAmount;

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEntryOrder() {
        return entryOrder;
    }

    public void setEntryOrder(int entryOrder) {
        this.entryOrder = entryOrder;
    }

    public int getPrintOrder() {
        return printOrder;
    }

    public void setPrintOrder(int printOrder) {
        this.printOrder = printOrder;
    }

    public int getRecoveryCounts() {
        return recoveryCounts;
    }

    public void setRecoveryCounts(int recoveryCounts) {
        this.recoveryCounts = recoveryCounts;
    }

    public int getRecoveryOrder() {
        return recoveryOrder;
    }

    public void setRecoveryOrder(int recoveryOrder) {
        this.recoveryOrder = recoveryOrder;
    }

    public int getMemberCard() {
        return memberCard;
    }

    public void setMemberCard(int memberCard) {
        this.memberCard = memberCard;
    }

    public int getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(int orderAmount) {
        this.orderAmount = orderAmount;
    }

    public int getRecoveryAmount() {
        return recoveryAmount;
    }

    public void setRecoveryAmount(int recoveryAmount) {
        this.recoveryAmount = recoveryAmount;
    }

    public int getMemberAmount() {
        return memberAmount;
    }

    public void setMemberAmount(int memberAmount) {
        this.memberAmount = memberAmount;
    }
}
