/*
 * Describes one printable element (a text line, QR code, blank line or bitmap) as text plus a font
 * size and x/y offsets. The text constructors all go through setCurrLine. Its switch on
 * BTPrintType picks the font size and fills in a default vertical spacing when the given yOffset
 * is 0.
 */
package com.dorreno.pos.bean;

import android.graphics.Bitmap;

public class BluetoothPrintItem {
    //字体大小
    private int fontSize = 1;
    /**
     * Y轴偏移量
     */
    private int yOffset = 0;
    /**
     * X轴偏移量
     */
    private int xOffset = 0;
    private String text;
    /**
     * Set only by the QRCODE branch, and nothing resets it to false afterwards.
     */
    private boolean ifCode = false;
    private boolean isBp = false;
    private Bitmap bp;

    /**
     * A null bitmap throws NullPointerException at getHeight(). yOffset becomes the bitmap's
     * height plus 20, so a 100-pixel bitmap gives 120.
     */
    public BluetoothPrintItem(Bitmap bp) {
        this.bp = bp;
        isBp = true;
        xOffset = 0;
        fontSize = -1;
        yOffset = bp.getHeight() + 20;
    }

    public BluetoothPrintItem(String text, BTPrintType type) {
        setCurrLine(text, type);
    }

    public BluetoothPrintItem(String text, BTPrintType type, int xOffset) {
        setCurrLine(text, type, xOffset, 0);
    }

    public BluetoothPrintItem(String text, BTPrintType type, int xOffset, int yOffset) {
        setCurrLine(text, type, xOffset, yOffset);
    }

    public String getText() {
        return text;
    }

    public boolean isCode() {
        return ifCode;
    }

    public boolean isBp() {
        return isBp;
    }

    public void setCurrLine(String text, BTPrintType type, int xOffset, int yOffset) {
        this.text = text;
        this.xOffset = xOffset;
        switch (type) {
            case TITLE:
                fontSize = 3;
                this.yOffset = yOffset == 0 ? 38 : yOffset;
                break;
            case EXTRA:
                fontSize = 1;
                this.yOffset = yOffset == 0 ? 19 : yOffset;
                break;
            case LINE:
                this.text = "";
                this.xOffset = 0;
                fontSize = -1;
                this.yOffset = yOffset == 0 ? 20 : yOffset;
                break;
            case QRCODE:
                fontSize = 0;
                ifCode = true;
                this.yOffset = yOffset;
                // Here the yOffset argument serves as the code size: 200 gives xOffset (384 - 200)
                // / 2 - 10 = 82, and then a yOffset of 220.
                this.xOffset = (384 - yOffset) / 2 - 10;//居中
                this.yOffset += 20;
                break;
            default:
                // TEXT, and any type without its own case, ignores the given yOffset and always
                // uses 28.
                fontSize = 2;
                this.yOffset = 28;
                break;
        }
    }

    public void setCurrLine(String text, BTPrintType type) {
        setCurrLine(text, type, 0, 0);
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getYOffset() {
        return yOffset;
    }

    public int getXOffset() {
        return xOffset;
    }

    public Bitmap getBp() {
        return bp;
    }
}
