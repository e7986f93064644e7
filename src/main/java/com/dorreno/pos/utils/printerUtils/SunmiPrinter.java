/*
 * Drives a printer exposed by a bound Android service through its IWoyouService interface.
 * connectPrinterService starts and binds the service; the connection callback then stores the
 * interface. Every print method checks for that interface first and shows a toast and returns when
 * it is absent. Otherwise the method sends its commands to the service together with a callback
 * from generateCB, which logs results and, when a listener is given, reports success or raised
 * exceptions. One instance holds the context and the service interface for all callers.
 */
package com.dorreno.pos.utils.printerUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dorreno.pos.utils.printerUtils.bean.PrinterListener;
import com.dorreno.pos.utils.sunmiUtils.ESCUtil;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * 商米打印机调用
 */
public class SunmiPrinter {

    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static SunmiPrinter instance;
    private Context context;
    private IWoyouService woyouService;
    /**
     * Binding completes asynchronously, so woyouService stays null until onServiceConnected runs,
     * and print calls made before then take the toast path.
     */
    private final ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    private SunmiPrinter() {
    }

    public static SunmiPrinter getInstance() {
        if (instance == null)
            instance = new SunmiPrinter();

        return instance;
    }

    public void connectPrinterService(Context context) {
        this.context = context;
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE);
        intent.setAction(SERVICE_ACTION);
        // The service is started as well as bound. Both calls use the application context, so the
        // binding is not tied to the lifetime of the screen that was passed in.
        context.getApplicationContext().startService(intent);
        context.getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    public void disconnectPrinterService(Context context) {
        // Unbinds only while an interface is held, then clears it so later print calls fall back
        // to the toast path.
        if (woyouService != null) {
            context.getApplicationContext().unbindService(connService);
            woyouService = null;
        }
    }

    /**
     * The listener hears of success and of exceptions raised by the printer. Print results are
     * only logged.
     */
    public ICallback generateCB(final PrinterListener printerListener) {
        // Each call creates a new callback object, so a listener hears only about the command it
        // was passed with.
        return new ICallback.Stub() {
            //执行是否成功
            @Override
            public void onRunResult(boolean isSuccess) {
                Log.d(SunmiPrinter.class.getSimpleName(), "onRunResult isSuccess: " + isSuccess);
                // A false run result is only logged, and the listener hears nothing about it.
                if (printerListener != null && isSuccess) {
                    printerListener.handleSuccess();
                }
            }

            @Override
            public void onReturnString(String result) {
                Log.d(SunmiPrinter.class.getSimpleName(), "onReturnString result: " + result);
            }

            @Override
            public void onRaiseException(int code, String msg) {
                Log.e(SunmiPrinter.class.getSimpleName(), "onRaiseException code: " +
                        code + " msg: " + msg);
                if (printerListener != null) {
                    printerListener.handleError(msg);
                }
            }

            @Override
            public void onPrintResult(int code, String msg) {
                Log.d(SunmiPrinter.class.getSimpleName(), "onPrintResult code: " + code + " msg: " + msg);
            }
        };
    }

    public void printNLine(int n) {
        printNLine(n, null);
    }

    /**
     * Unlike the other print methods, a failed remote call here is also passed to the listener, as
     * the exception's text.
     */
    public void printNLine(int n, PrinterListener printerListener) {
        if (woyouService == null) {
            if (context != null) Toast.makeText(context, "请先连接打印服务", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            woyouService.lineWrap(n, generateCB(printerListener));
        } catch (Exception e) {
            e.printStackTrace();
            if (printerListener != null) {
                printerListener.handleError(e.toString());
            }
        }
    }

    public void printNLine() {
        printNLine(1);
    }

    /**
     * 打印文字
     *
     * @param txtContent  印出內容
     * @param size        字體大小
     * @param isBold      是否粗體
     * @param isUnderLine 是否底線
     * @param align       對齊方式
     */
    public void printText(String txtContent, float size, boolean isBold, boolean isUnderLine, int align) {
        if (woyouService == null) {
            if (context != null) Toast.makeText(context, "请先连接打印服务", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Alignment, bold and underline are sent as separate commands with no callback, so
            // only the text command reports through generateCB. With no listener, that report is
            // only logged, and any exception is printed rather than reported.
            woyouService.setAlignment(align, null);
            woyouService.sendRAWData(ESCUtil.bold(isBold), null);
            woyouService.sendRAWData(ESCUtil.underline(isUnderLine), null);
            woyouService.printTextWithFont(txtContent, null, size, generateCB(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printText(String txtContent, float size, boolean isBold) {
        // Appends a newline and prints with underline off and alignment 0.
        printText(txtContent + '\n', size, isBold, false, 0);
    }

    public void printQR(String qrUrl, int moduleSize, int errorLevel) {
        if (woyouService == null) {
            if (context != null) Toast.makeText(context, "请先连接打印服务", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // printNLine does its own connection check and catches its own errors, so a blank line
            // is fed before and after the code.
            printNLine();
            woyouService.setAlignment(1, null);
            woyouService.printQRCode(qrUrl, moduleSize, errorLevel, generateCB(null));
            printNLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printBitmap(Bitmap bitmap) {
        if (woyouService == null) {
            if (context != null) Toast.makeText(context, "请先连接打印服务", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            woyouService.setAlignment(1, null);
            woyouService.printBitmap(bitmap, generateCB(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getGrayLevel() {
        if (woyouService == null) {
            if (context != null) Toast.makeText(context, "请先连接打印服务", Toast.LENGTH_SHORT).show();
            // Two separate values mark the failure cases: -2 when no service is bound and -3 when
            // the density call throws.
            return -2;
        }
        try {
            return woyouService.getPrinterDensity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -3;
    }

}
