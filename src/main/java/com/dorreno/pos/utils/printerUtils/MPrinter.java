/*
 * Routes ticket printing to one of several printer backends chosen by a type string ("MID", "UBX",
 * "SUNMI" or "CENTERM"). The constructor fetches only the matching backend, and each method
 * forwards through a switch on printType. printTicket checks its inputs, makes sure the backend
 * exists and is initialised, then walks the configured key items in order. For each item it reads
 * the value from the PosTicket and dispatches it by key to a formatting helper, and it calls
 * endPrint at the end. For CENTERM, text entries are queued until a flush, while bitmaps and QR
 * codes print at once. A type string that matches no case leaves every switch without effect.
 */
package com.dorreno.pos.utils.printerUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.utils.printerUtils.bean.PosTicket;
import com.dorreno.pos.utils.printerUtils.bean.PrinterListener;

import java.util.ArrayList;

public class MPrinter {

    private static MPrinter instance;
    /**
     * Fixed at construction; it selects the branch in every switch below.
     */
    private final String printType;

    private MidPrinter midPrinter;

    private UbxPrinter ubxPrinter;

    private SunmiPrinter sunmiPrinter;

    private CentermPrinter centermPrinter;

    /**
     * The type is used only on the first call; later calls return that same instance even when
     * they pass a different type.
     */
    public static MPrinter getInstance(String printType) {
        if(instance == null) {
            instance = new MPrinter(printType);
        }
        return instance;
    }

    /**
     * Only the field for the matching type is set; the other backend fields stay null, and an
     * unmatched type sets none.
     */
    public MPrinter(String printType) {
        this.printType = printType;
        switch (printType) {
            case "MID":
                midPrinter = MidPrinter.getInstance();
                break;
            case "UBX":
                ubxPrinter = UbxPrinter.getInstance();
                break;
            case "SUNMI":
                sunmiPrinter = SunmiPrinter.getInstance();
                break;
            case "CENTERM":
                centermPrinter = CentermPrinter.getInstance();
                break;
        }
    }

    /**
     * UBX has no case here, so connecting does nothing for it; the same holds for
     * disconnectPrinterService.
     */
    public void connectPrinterService(Context context) {
        switch (printType) {
            case "MID":
                midPrinter.connectPrinterService(context);
                break;
            case "SUNMI":
                sunmiPrinter.connectPrinterService(context);
                break;
            case "CENTERM":
                centermPrinter.connectPrinterService(context);
                break;
        }
    }

    public void disconnectPrinterService(Context context) {
        switch (printType) {
            case "MID":
                midPrinter.disconnectPrinterService(context);
                break;
            case "SUNMI":
                sunmiPrinter.disconnectPrinterService(context);
                break;
            case "CENTERM":
                centermPrinter.disconnectPrinterService();
                break;
        }
    }

    /**
     * Sends the title in each backend's own style. MID and CENTERM get an addTitle entry. UBX
     * prints centred bold size-36 text between two printAndClear calls, and SUNMI prints bold
     * size-36 text between two printNLine calls.
     */
    private void printTicketTitle(String v) {
        switch (printType) {
            case "MID":
                midPrinter.addTitle(v);
                break;
            case "UBX":
                ubxPrinter.printAndClear();
                ubxPrinter.printText_Center(v, 36, true);
                ubxPrinter.printAndClear();
                break;

            case "SUNMI":
                sunmiPrinter.printNLine();
                sunmiPrinter.printText(v, 36, true);
                sunmiPrinter.printNLine();
                break;
            case "CENTERM":
                centermPrinter.addTitle(v);
                break;
        }
    }


/**
 * Fetches the shared backend instance when its field is still null for the given type. The init
 * and dispatch calls that follow in printTicket, setGrayLevel and getGrayLevel then have a
 * non-null target.
 */
private void checkPrinter(String printType2check){
    if (printType2check.equals("SUNMI") && sunmiPrinter == null) {
            sunmiPrinter = SunmiPrinter.getInstance();
        }
        if (printType2check.equals("UBX") && ubxPrinter == null) {
            ubxPrinter = UbxPrinter.getInstance();
        }
        if (printType2check.equals("CENTERM") && centermPrinter == null) {
            centermPrinter = CentermPrinter.getInstance();
        }
        if (printType2check.equals("MID") && midPrinter == null) {
            midPrinter = MidPrinter.getInstance();
        }
}

    private void printParkType(String v) {

        // Null or empty values print nothing; every helper has this guard except printCommon.
        if (v == null || v.isEmpty()) {
            return;
        }

        switch (printType) {
            case "MID":
                midPrinter.addText(v, true, false);
                break;
            case "UBX":
                ubxPrinter.printAndClear();
                ubxPrinter.printText(v, 32, false);
                ubxPrinter.printAndClear();
                break;
            case "SUNMI":
                sunmiPrinter.printText(v, 30, true);
                break;
            case "CENTERM":
                centermPrinter.addText(v, true);
                break;
        }

    }

    private void printChargeCodeTitle(String v) {
        if (v == null || v.isEmpty()) {
            return;
        }

        switch (printType) {
            case "MID":
                midPrinter.addText(v, true, false);
                break;
            case "UBX":
                ubxPrinter.printTextEx(v, 36, false);
                break;
            case "SUNMI":
                sunmiPrinter.printText(v, 36, true);
                break;
            case "CENTERM":
                centermPrinter.addText(v, true);
                break;
        }
    }

    /**
     * Both chargeCode and officialCode end up here.
     */
    private void printQRCode(String v) {
        if (v == null || v.isEmpty()) {
            return;
        }

        switch (printType) {
            case "MID":
                midPrinter.addQRCode(v);
                break;
            case "UBX":
                ubxPrinter.printAndClear();
                ubxPrinter.clearPrinter(null);
                ubxPrinter.printQR(v, null);
                ubxPrinter.clearPrinter(null);
                break;
            case "SUNMI":
                // QR size drops for longer content: 49 characters gives size 8, and 50 or more
                // gives 6.
                int size= 8;
                if(v.length() < 50){
                  size = 8;
                }
                else
                    size = 6;
                sunmiPrinter.printQR(v, size, 3);
                break;
            case "CENTERM":
                // CentermPrinter.printQR prints at once, so queued text is flushed first. Without
                // the flush, the QR code would come out ahead of lines queued before it;
                // printBitmap does the same for CENTERM.
                centermPrinter.printAndClear();
                centermPrinter.printQR(v);
                break;
        }
    }

    private void printBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        switch (printType) {
            case "MID":
                midPrinter.addImage(bitmap);
                break;
            case "UBX":
                ubxPrinter.printAndClear();
                ubxPrinter.clearPrinter(null);
                ubxPrinter.printImage(bitmap, null);
                ubxPrinter.clearPrinter(null);
                break;
            case "SUNMI":
                sunmiPrinter.printBitmap(bitmap);
                break;
            case "CENTERM":
                centermPrinter.printAndClear();
                centermPrinter.printBitmap(bitmap);
                break;
        }

    }

    private void printOfficialText(String v) {
        if (v == null || v.isEmpty()) {
            return;
        }

        switch (printType) {
            case "MID":
                midPrinter.addText(v, false, false);
                break;
            case "UBX":
                ubxPrinter.printTextEx(v, 26, false);
                break;
            case "SUNMI":
                sunmiPrinter.printText(v, 30, true);
                break;
            case "CENTERM":
                centermPrinter.addText(v, false);
                break;
        }
    }

    /**
     * Frames the title and value between dash lines; an empty value skips the whole block, title
     * included. MID joins the four parts into one multi-line text, while CENTERM queues them as
     * four separate lines.
     */
    private void printDisclaimer(String title, String v) {

        if (v == null || v.isEmpty()) {
            return;
        }

        switch (printType) {
            case "MID":
                String content = "-------------------------------\n" +
                        title + "：" +
                        v +
                        "\n-------------------------------";
                midPrinter.addText(content, false, false);
                break;
            case "UBX":
                ubxPrinter.printAndClear();
                ubxPrinter.addText("------------------------------------------");
                ubxPrinter.addText(title + "：");
                ubxPrinter.addText(v);
                ubxPrinter.addText("------------------------------------------");
                ubxPrinter.printAndClear(22, true);
                break;
            case "SUNMI":
                sunmiPrinter.printNLine();
                sunmiPrinter.printText("-----------------------------", 25, true);
                sunmiPrinter.printText(title, 20, false);
                sunmiPrinter.printText(v, 20, false);
                sunmiPrinter.printText("-----------------------------", 25, true);
                break;
            case "CENTERM":
                centermPrinter.addText("------------------------------", false);
                centermPrinter.addText(title + "：", false);
                centermPrinter.addText(v, false);
                centermPrinter.addText("------------------------------", false);
                break;
        }
    }

    /**
     * Has no empty check, so an empty value still prints the title followed by the full-width
     * colon.
     */
    private void printCommon(String title, String v) {
        switch (printType) {
            case "MID":
                midPrinter.addText(title + "：" + v, false, false);
                break;
            case "UBX":
                ubxPrinter.addText(title, v);
                break;
            case "SUNMI":
                sunmiPrinter.printText(title + "：" + v, 25, false);
                break;
            case "CENTERM":
                centermPrinter.addText(title + "：" + v, false);
                break;
        }
    }

    /**
     * The listener goes to every backend except MID, whose endPrint takes none; printTicket hands
     * it to MID's initPrinter instead. UBX first adds four newlines and flushes before its final
     * clear call.
     */
    public void endPrint(PrinterListener printerListener){
        switch (printType) {
            case "MID":
                midPrinter.endPrint();
                break;
            case "UBX":
                ubxPrinter.addText("\n\n\n\n");
                ubxPrinter.printAndClear();
                ubxPrinter.clearPrinter(printerListener, true);
                break;
            case "SUNMI":
                sunmiPrinter.printNLine(3, printerListener);
                break;
            case "CENTERM":
                centermPrinter.endPrint(printerListener);
                break;
        }
    }

    /**
     * A missing type or ticket is reported through the listener, if one is given, and nothing
     * prints.
     */
    public void printTicket(PosTicket posTicket, ArrayList<Ticket.PrintKeyItem> printKeyItems, PrinterListener printerListener){

        if (printType == null || printType.isEmpty()) {
            if (printerListener != null) {
                printerListener.handleError("未找到打印设备");
            }
            return;
        }
        if (posTicket == null) {
            if (printerListener != null) {
                printerListener.handleError("无法获取小票数据");
            }
            return;
        }

        // SUNMI gets no init call. The result of CentermPrinter.initPrinter is not checked here,
        // since each CENTERM print method checks its printer handle again itself.
        checkPrinter(this.printType);
        if (this.printType.equals("UBX")){
           ubxPrinter.initPrinter();
        }
        if (this.printType.equals("CENTERM")){
            centermPrinter.initPrinter();
        }
        if (this.printType.equals("MID")){
            midPrinter.initPrinter(printerListener);
        }
        // Items print in list order, and disabled items are skipped, so printKeyItems decides both
        // what appears and where.
        for (Ticket.PrintKeyItem item : printKeyItems) {
            if (!item.isEnable()){
                continue;
            }
            String k = item.getKey();
            String title = item.getTitle();
            String v = posTicket.getKeyValue(k);
            // headerTitle and logoUrl ignore v and read the ticketTitle value and the logo bitmap
            // instead. Any key not matched below falls through to a plain title-and-value line.
            if (k.equals("headerTitle")) {
                if (!posTicket.getKeyValue("ticketTitle").isEmpty()) {
                    printTicketTitle(posTicket.getKeyValue("ticketTitle"));
                }
            } else if (k.equals("logoUrl")) {
                if (posTicket.getLogo() != null) {
                    printBitmap(posTicket.getLogo());
                }

            } else if (k.equals("parkType")) {
                printParkType(v);
            } else if (k.equals("chargeCodeTitle")) {
                printChargeCodeTitle(v);
            } else if (k.equals("chargeCode")) {
                printQRCode(v);
            } else if (k.equals("officialCode")) {
                printQRCode(v);
            } else if (k.equals("officialText")) {
                printOfficialText(v);
            } else if (k.equals("disclaimer")) {
                printDisclaimer(title, v);
            } else {
                printCommon(title, v);
            }
        }
        endPrint(printerListener);
    }


    /**
     * SUNMI has an empty case, so the level is ignored for it, and CENTERM clamps it into 1..4.
     * Unlike printTicket, this method does not initialise MID before the call.
     */
    public void setGrayLevel(int grayLevel) {
        if (printType == null || printType.isEmpty()) {
            return;
        }
        checkPrinter(this.printType);
        if (this.printType.equals("UBX")){
            ubxPrinter.initPrinter();
        }
        if (this.printType.equals("CENTERM")){
            centermPrinter.initPrinter();
        }
        Log.d("MPrinter", "setGrayLevel: " + grayLevel);
         switch (printType) {
             case "MID":
                 midPrinter.setGrayLevel(grayLevel);
                 break;
             case "UBX":
                 ubxPrinter.setGrayLevel(grayLevel);
                 break;
             case "SUNMI":
                 break;
             case "CENTERM":
                 centermPrinter.setGrayLevel(grayLevel);
                 break;

         }
    }

    /**
     * Returns -99 when no type is set or the type matches no backend. UBX and CENTERM are
     * initialised before their level is read.
     */
    public int getGrayLevel() {
        if (printType == null || printType.isEmpty()) {
            return -99;
        }
        checkPrinter(this.printType);
        if (this.printType.equals("UBX")){
            ubxPrinter.initPrinter();
        }
        if (this.printType.equals("CENTERM")){
            centermPrinter.initPrinter();
        }
        switch (printType) {
            case "MID":
                return midPrinter.getGrayLevel();
            case "UBX":
                return ubxPrinter.getGrayLevel();
            case "SUNMI":
                return sunmiPrinter.getGrayLevel();
            case "CENTERM":
                return centermPrinter.getGrayLevel();
        }
        return -99;
    }
}
