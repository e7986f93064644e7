/*
 * Lays out a receipt page on the device PrinterManager and prints it. Text is buffered line by
 * line, drawn as one block by printAndClear, and each draw moves the height cursor down by the
 * height the manager returns. clearPrinter prints the current page, reports an error status
 * through getMessStr and sets up a fresh page. initPrinter must run first to set the gray level,
 * the page and the buffer.
 */
package com.dorreno.pos.utils.printerUtils;

import android.device.PrinterManager;
import android.graphics.Bitmap;

import com.dorreno.pos.utils.printerUtils.bean.PrinterListener;
import com.dorreno.pos.utils.sunmiUtils.BitmapUtil;

public class UbxPrinter {


    private static UbxPrinter instance = null;

    private final PrinterManager printerManager = new PrinterManager();
    /**
     * Vertical position of the next draw on the current page. It goes back to 0 whenever a page is
     * printed or set up.
     */
    private int height = 0;

    private StringBuffer tempSB = new StringBuffer();

    private int grayLevel = 2;

    private UbxPrinter() {

    }

    public int getGrayLevel() {

        return grayLevel;
    }

    public void setGrayLevel(int level) {

        // Clamps to 0..4 and applies the value to the manager at once: -1 becomes 0, and 7 becomes
        // 4.
        if (level < 0) {
            level = 0;
        }
        if (level > 4) {
            level = 4;
        }
        printerManager.setGrayLevel(level);
        grayLevel = level;
    }

    public static UbxPrinter getInstance() {
        if (instance == null) {
            instance = new UbxPrinter();
        }

        return instance;
    }

    public void initPrinter() {
        printerManager.setGrayLevel(grayLevel);
        printerManager.setupPage(384, -1);
        height = 0;
        tempSB = new StringBuffer();
    }

    public void printAndClear() {
        printAndClear(26, false);
    }

    public void printAndClear(int textSize, boolean isEx) {

        if (!tempSB.toString().isEmpty()) {
            // Drops the last character, which is the newline from the final addText, so no empty
            // line follows. For example, lines A and B buffer as A\nB\n and draw as A\nB.
            tempSB.delete(tempSB.length() - 1, tempSB.length());
            printTextEx(tempSB.toString(), textSize, isEx);

            tempSB.delete(0, tempSB.length());
        }
    }

    public void printTextEx(String textData, int textSize, boolean isEx) {

        if (isEx) {
            // Adding the returned height to the cursor makes the next draw start below this block.
            height += printerManager.drawTextEx(textData, 0, height, 384, -1, "arial", textSize, 0, 1, 0);
        } else {
            height += printerManager.drawTextEx(textData, 0, height, 384, -1, "arial", textSize, 0, 0, 0);
        }
    }

    public void printText(String textData, int size, boolean isEx) {
        height += printerManager.drawText(textData, 0, height, "arial", size, isEx, false, 0);
    }

    public void printText_Center(String textData, int size, boolean isEx) {
        // 192 is half of the 384 passed to setupPage, and each character counts as size/2 - 1
        // wide, at least 1. For example, "Total" at size 26 gives 192 - 5 * 12 = 132.
        int x = 192 - (textData.length() * Math.max(((size / 2) - 1), 1));
        height += printerManager.drawText(textData, x, height, "arial", size, isEx, false, 0);
    }

    public void addText(String textFrame, String textData) {
        tempSB.append(textFrame).append(": ").append(textData).append("\n");
    }

    public void addText(String textData) {
        tempSB.append(textData).append("\n");
    }

    public void clearSB() {
        tempSB.delete(0, tempSB.length());
    }

    public interface PRINT_STATUS {
        int PRNSTS_OK = 0;
        int PRNSTS_OUT_OF_PAPER = -1;
        int PRNSTS_OVER_HEAT = -2;
        int PRNSTS_UNDER_VOLTAGE = -3;
        int PRNSTS_BUSY = -4;
        int PRNSTS_ERR = -256;
        int PRNSTS_ERR_DRIVER = -257;
    }

    public String getMessStr(int status) {
        String str;
        switch (status) {
            case PRINT_STATUS.PRNSTS_OK:
                str = "OK";
                break;
            case PRINT_STATUS.PRNSTS_OUT_OF_PAPER:
                str = "缺纸";
                break;
            case PRINT_STATUS.PRNSTS_OVER_HEAT:
                str = "设备过热";
                break;
            case PRINT_STATUS.PRNSTS_UNDER_VOLTAGE:
                str = "设备电量低";
                break;
            case PRINT_STATUS.PRNSTS_BUSY:
                str = "设备繁忙";
                break;
            case PRINT_STATUS.PRNSTS_ERR:
                str = "打印错误";
                break;
            case PRINT_STATUS.PRNSTS_ERR_DRIVER:
                str = "驱动错误";
                break;
            default:
                // Unlisted codes keep their number in the message, so -5 yields 未知错误 status = -5.
                str = "未知错误";
                str += " status = " + status;
                break;
        }
        return str;
    }

    public void clearPrinter(PrinterListener printerListener) {
        clearPrinter(printerListener, false);
    }

    public void clearPrinter(PrinterListener printerListener, boolean showToastOK) {
        height = 0;
        int status = printerManager.printPage(0);
        if (printerListener != null) {
            String msg = getMessStr(status);
            // Success is recognised only by the exact "OK" text from getMessStr. Success is
            // reported only when showToastOK is set, while errors always reach a non-null
            // listener.
            if (msg.equals("OK")) {
                if (showToastOK) {
                    printerListener.handleSuccess();
                }
            } else {
                printerListener.handleError(msg);
            }
        }
        // Setting up a new page after printing makes later draws start on a blank page at height
        // 0.
        printerManager.setupPage(384, -1);
    }

    public void printQR(String txt, PrinterListener printerListener) {
        if (txt == null || txt.isEmpty()) {
            return;
        }

        Bitmap qr = BitmapUtil.generateBitmap(txt, 9, 384, 384);
        if (qr == null) {
            return;
        }
        // The first clearPrinter prints any buffered text above the code. Because two pages are
        // printed, the listener can hear up to two errors.
        printAndClear();
        clearPrinter(printerListener);
        printerManager.drawBitmap(qr, 0, 0);
        clearPrinter(printerListener);
    }

    public void printImage(Bitmap image, PrinterListener printerListener) {
        if (image == null) {
            return;
        }

        printAndClear();
        clearPrinter(printerListener);
        printerManager.drawBitmap(image, 0, 0);
        clearPrinter(printerListener);
    }
}
