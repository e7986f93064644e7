/*
 * Drives a printer reached through a bound Android service: connectPrinterService binds it, and
 * the connection callback fetches the device manager and the printer handle (printDev) that every
 * other method needs. Text and titles are queued as PrintDataObject entries in mPrintList and sent
 * together in one synchronous call by printAndClear, while QR codes and bitmaps print at once.
 * Each print step overwrites errMsg with a message for its result code. endPrint flushes the
 * queue, feeds paper, reports errMsg to a listener and resets it. connectPrinterService must run
 * first, because initPrinter rebinds with the stored context whenever printDev is still null.
 */
package com.dorreno.pos.utils.printerUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.centerm.cpay.midsdk.dev.DeviceFactory;
import com.centerm.smartpos.aidl.printer.AidlPrinter;
import com.centerm.smartpos.aidl.printer.PrintDataObject;
import com.centerm.smartpos.aidl.sys.AidlDeviceManager;
import com.dorreno.pos.utils.printerUtils.bean.PrinterListener;
import com.dorreno.pos.utils.sunmiUtils.BitmapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class CentermPrinter {
    private static final String SERVICE_PACKAGE = "com.centerm.smartposservice";

    private static final String SERVICE_ACTION = "com.centerm.smartpos.service.MANAGER_SERVICE";

    private static CentermPrinter mInstance;
    private Context mContext;

    public int getGrayLevel() {
        return grayLevel;
    }

    /**
     * Clamps the level into 1..4 before applying it, so 0 becomes 1 and 7 becomes 4. grayLevel
     * changes only when the device call succeeds, and the method returns silently if no printer
     * handle is available yet.
     */
    public void setGrayLevel(int level) {
        if (printDev == null) {
            if (!initPrinter()){
                return;
            }
        }
        if (level < 1) {
            level = 1;
        }
        if (level > 4) {
            level = 4;
        }
        try {
            Log.e("CentermPrinter", "setGrayLevel " + level);
            printDev.setPrinterGray(level);
            grayLevel = level;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the first call and then reused, so every caller shares the queue, errMsg and
     * grayLevel.
     */
    public static CentermPrinter getInstance() {
        if (mInstance == null) {
            mInstance = new CentermPrinter();
        }
        return mInstance;
    }

    private AidlDeviceManager manager = null;
    private AidlPrinter printDev = null;
    private List<PrintDataObject> mPrintList = new ArrayList<>();

    /**
     * Holds the result text of the most recent print step; endPrint counts an empty value or "OK"
     * as success.
     */
    String errMsg = "";

    /**
     * Default level, reapplied to the device by every initPrinter that finds a handle.
     */
    private int grayLevel = 2;

    private final ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            manager = AidlDeviceManager.Stub.asInterface(iBinder);
            if (null != manager) {
                try {
                    // 8195 is the device type of the printer
                    printDev = AidlPrinter.Stub.asInterface(manager.getDevice(8195));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the manager reference is dropped; printDev keeps its value.
            manager = null;
        }
    };

    /**
     * Connect printer service.
     */
    public void connectPrinterService(Context mContext) {
        // The context is kept so initPrinter and disconnectPrinterService can reuse it. Binding is
        // asynchronous, so printDev is set only later, in onServiceConnected.
        this.mContext = mContext;
        Intent service = new Intent();
        service.setPackage(SERVICE_PACKAGE);
        service.setAction(SERVICE_ACTION);
        mContext.bindService(service, connService, Context.BIND_AUTO_CREATE);
    }

    /**
     * Disconnect printer service.
     */
    public void disconnectPrinterService() {
        // release is called on every disconnect, whether or not a service was bound.
        DeviceFactory.getInstance().release();
        // Like the Sunmi printer, this unbinds only once the service has connected.
        if (manager != null) {
            mContext.unbindService(connService);
            manager = null;
            printDev = null;
        }
    }


    /**
     * With no printer handle it starts a new bind and returns false, so the caller skips its print
     * step; a later call can succeed once the service connects. Otherwise it runs device init and
     * the stored gray level on a worker thread and blocks the caller on the latch until that
     * thread finishes. It returns true only if both calls completed without throwing.
     */
    public boolean initPrinter() {
        if (printDev == null) {
            connectPrinterService(mContext);
            return false;
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean initOk = new AtomicBoolean(false);
        new Thread(() -> {
            try {
                printDev.initPrinter();
                printDev.setPrinterGray(grayLevel);
                initOk.set(true);
                countDownLatch.countDown();
            } catch (Exception e) {
                initOk.set(false);
                countDownLatch.countDown();
                e.printStackTrace();
            }
        }).start();
        try {
            // If the wait is interrupted, whatever initOk holds at that moment is returned, which may
            // still be false.
            countDownLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return initOk.get();
    }

    /**
     * Turns a device result code into the message stored in errMsg. Code 0 maps to "OK", which
     * endPrint treats as success, and an unlisted code such as 5 gives the fallback text ending in
     * " ret = 5".
     */
    private String getMessStr(int code) {
        switch (code) {
            case 0:
                return "OK";
            case 4104:
                return "缺纸";
            case 4103:
                return "设备头部过高";
            case 4099:
                return "设备繁忙";
            case 4102:
                return "设备过热";
            case 4115:
                return "设备电量低";
            default:
                return "未知错误 ret = " + code;
        }
    }

    public void addText(String text, boolean bold, PrintDataObject.ALIGN align) {
        addText(text, bold, align, false);
    }

    public void addText(String text, boolean bold) {
        addText(text, bold, PrintDataObject.ALIGN.LEFT);
    }

    /**
     * Only queues the entry; nothing reaches the paper until printAndClear or endPrint sends
     * mPrintList.
     */
    public void addText(String text, boolean bold, PrintDataObject.ALIGN align, boolean underline) {
        PrintDataObject printDataObject = new PrintDataObject(text);
        printDataObject.setBold(bold);
        printDataObject.setAlign(align);
        printDataObject.setUnderline(underline);
        mPrintList.add(printDataObject);
    }

    public void addTitle(String title) {
        PrintDataObject printDataObject = new PrintDataObject(title);
        printDataObject.setAlign(PrintDataObject.ALIGN.CENTER);
        printDataObject.setBold(true);
        printDataObject.setSpacing(PrintDataObject.SPACING.DOUBLE_HIGH);
        mPrintList.add(printDataObject);
    }

    /**
     * The queue is cleared after the send even when the send failed, so a failed batch is not sent
     * again; the outcome stays in errMsg.
     */
    public void printAndClear() {
        if (mPrintList == null || mPrintList.isEmpty()) {
            return;
        }
        printTextList(mPrintList);
        mPrintList.clear();
    }

    /**
     * Prints immediately rather than queueing, which is why MPrinter flushes queued text first.
     * Empty content or a failed bitmap returns early and leaves errMsg unchanged.
     */
    public void printQR(String content) {
        if (content == null || content.isEmpty()) {
            return;
        }
        //生成二维码
        Bitmap mQRBitmap = BitmapUtil.generateBitmap(content, 9, 384, 384);
        if (mQRBitmap == null) {
            return;
        }
        if (printDev == null) {
            if (!initPrinter()){
                return;
            }
        }
        try {
            // The device result code is converted to text and replaces errMsg; an exception stores
            // its own text instead.
            errMsg = getMessStr(printDev.printBmpSync(0, 384, 384, mQRBitmap));
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.toString();
        }
    }

    public void printBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (printDev == null) {
            if (!initPrinter()){
                return;
            }
        }
        try {
            errMsg = getMessStr(printDev.printBmpSync(0, bitmap.getWidth(), bitmap.getHeight(), bitmap));
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.toString();
        }
    }

    /**
     * Flushes any queued text, feeds paper by 100 and reports through the listener. errMsg holds
     * only the latest step's result: a failed QR followed by a successful text batch leaves "OK",
     * which leads to handleSuccess.
     */
    public void endPrint(PrinterListener printerListener) {
        try {
            if (printDev == null) {
                if (!initPrinter()){
                    // When the printer is not ready, the method returns before the listener is
                    // called.
                    return;
                }
            }
            if (mPrintList != null && !mPrintList.isEmpty()) {
                printAndClear();
            }
            goPaper(100);
            if (printerListener != null) {
                if (errMsg != null && !errMsg.isEmpty() && !errMsg.equals("OK")) {
                    printerListener.handleError(errMsg);
                } else {
                    printerListener.handleSuccess();
                }
            }
            errMsg = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printTextList(List<PrintDataObject> printDataObjects) {
        try {
            if (printDev == null) {
                if (!initPrinter()){
                    return;
                }
            }
            errMsg = getMessStr(printDev.printTextSync(printDataObjects));
        } catch(Exception e) {
            e.printStackTrace();
            errMsg = e.toString();
        }
    }

    /**
     * Feeds paper through spitPaper by the given offset. Failures are only logged and leave errMsg
     * unchanged.
     */
    private void goPaper(int offset) {
        try {
            if (printDev == null){
                if (!initPrinter()){
                    return;
                }
            }
            printDev.spitPaper(offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
