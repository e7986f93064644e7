package com.dorreno.pos.utils.sunmiUtils;

import com.dorreno.pos.utils.printerUtils.SunmiPrinter;

/**
 * Printing on a Sunmi device, through the printer service that BaseApp binds via SunmiPrinter.
 */
public class AidlUtil {

    private static final AidlUtil instance = new AidlUtil();

    public static AidlUtil getInstance() {
        return instance;
    }

    public void printNLine(int n) {
        SunmiPrinter.getInstance().printNLine(n);
    }

    public void printQr(String data, int size, int errorLevel) {
        SunmiPrinter.getInstance().printQR(data, size, errorLevel);
    }

    /**
     * Left aligned.
     */
    public void printText(String content, float size, boolean isBold, boolean isUnderLine) {
        printText(content, size, isBold, isUnderLine, 0);
    }

    /**
     * align: 0 left, 1 centre, 2 right; bold and underline are sent as ESC/POS commands.
     */
    public void printText(String content, float size, boolean isBold, boolean isUnderLine, int align) {
        SunmiPrinter.getInstance().printText(content, size, isBold, isUnderLine, align);
    }
}
