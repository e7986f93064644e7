/*
 * Receipt customisation settings: official code and text, disclaimer, service phone, logo, header
 * title, charging party, payment code title, and an ordered list of print keys. Each print key
 * carries a title and an enable flag. Plain accessors store and return values as given.
 */
package com.dorreno.pos.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 小票个性化设置
 */
public class Ticket {

    /**
     * 官方认证
     */
    private String officialCode = "";//官方认证码
    private String officialText = "";//认证相关文字说明
    private String disclaimer = "";//免责声明
    /**
     * The text fields start as empty strings; logo has no default and is null until setLogo.
     */
    private String serviceTel = "";//客服电话
    private Bitmap logo;
    /**
     * 头部标题
     */
    private String headerTitle = "";
    /**
     * 收费主体
     */
    private String chargeParty = "";
    /**
     * 收款码标题
     */
    private String chargeCodeTitle = "微信/支付宝";
    /**
     * Starts empty. getPrintKeyOrder returns this list itself, so edits made through it change
     * these settings, and setPrintKeyOrder keeps the caller's list by reference.
     */
    private ArrayList<PrintKeyItem> printKeyOrder = new ArrayList<>();

    public ArrayList<PrintKeyItem> getPrintKeyOrder() {
        return printKeyOrder;
    }

    public void setPrintKeyOrder(ArrayList<PrintKeyItem> printKeyOrder) {
        this.printKeyOrder = printKeyOrder;
    }

    /**
     * Defaults to "WeChat/Alipay" until replaced.
     */
    public String getChargeCodeTitle() {
        return chargeCodeTitle;
    }

    public void setChargeCodeTitle(String chargeCodeTitle) {
        this.chargeCodeTitle = chargeCodeTitle;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public String getChargeParty() {
        return chargeParty;
    }

    public void setChargeParty(String chargeParty) {
        this.chargeParty = chargeParty;
    }

    public String getOfficialCode() {
        return officialCode;
    }

    public void setOfficialCode(String officialCode) {
        this.officialCode = officialCode;
    }

    public String getOfficialText() {
        return officialText;
    }

    public void setOfficialText(String officialText) {
        this.officialText = officialText;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getServiceTel() {
        return serviceTel;
    }

    public void setServiceTel(String serviceTel) {
        this.serviceTel = serviceTel;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * One entry of the print-key list. key and title start null and enable starts false. The
     * fields are package-private, so same-package code can bypass the accessors.
     */
    public static class PrintKeyItem {
        String key;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        String title;
        boolean enable;

        public String getKey() {
            return key;
        }

        /**
         * Accepts any key, including a duplicate of another entry's key; nothing here checks
         * uniqueness.
         */
        public void setKey(String key) {
            this.key = key;
        }
    }
}
