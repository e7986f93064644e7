/*
 * Collects a print job for the uc.pdasdk printer and sends it in one call. connectPrinterService
 * must run first: it connects the SDK, shows toasts for connection state and registers the single
 * print callback, which turns each result into a listener success or an error message built by
 * zhResult. initPrinter starts a fresh batch and sets the listener. The add methods append items
 * stamped with the current gray level, and endPrint sends the batch. Every caller shares one
 * instance, so the batch, the listener and the gray level are shared state.
 */
package com.dorreno.pos.utils.printerUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorreno.pos.utils.printerUtils.bean.PrinterListener;
import com.dorreno.pos.utils.sunmiUtils.BitmapUtil;
import com.uc.pdasdk.print.BitmapData;
import com.uc.pdasdk.print.MixedData;
import com.uc.pdasdk.print.OnPrintListener;
import com.uc.pdasdk.print.Printer;
import com.uc.pdasdk.print.TextData;

/**
 * @description: 巨象汇通印表機定義
 */


/**
 * 巨象汇通印表机调用
 */
public class MidPrinter {
    /**
     * Pending print items: each add method appends here and endPrint sends them all together.
     * Nothing here empties the batch after sending, so only initPrinter starts a new job.
     */
    private MixedData mixedData;
    private static MidPrinter midPrinter;
    private Context context;
    /**
     * Each item takes this density at the moment it is added, so changing the level later leaves
     * items already queued unchanged.
     */
    private int grayLevel = 8;
    /**
     * The print callback reads this field when a result arrives, so a listener set by initPrinter
     * after connecting still receives results.
     */
    private PrinterListener printerListener;

    private MidPrinter() {
        mixedData = new MixedData();
    }

    public static MidPrinter getInstance() {
        if (midPrinter == null) {
            midPrinter = new MidPrinter();
        }
        return midPrinter;
    }

    /**
     * 印表機初始化
     */
    public void initPrinter(PrinterListener pl) {
        // Replacing the batch drops anything queued by earlier add calls that was never sent.
        mixedData = new MixedData();

        // 获取监听器对象
        this.printerListener = pl;
    }

    /**
     * 获取印表機灰度值
     *
     * @return 获取设置的灰度值
     */
    public int getGrayLevel() {
        return this.grayLevel;
    }

    /**
     * 设置印表機灰度值
     *
     * @param level 灰度值(傳入最大值為20)
     */
    public void setGrayLevel(int level) {
        // Clamps to 1..20: 0 or -5 become 1, 25 becomes 20, and 8 stays 8.
        this.grayLevel = Math.max(level, 1);

        if (level > 20) {
            this.grayLevel = 20;
        }
    }

    /**
     * 巨象汇通印表机接口回调 回调内容多为status 该状态属于 OnPrintListener中的PrintResult
     */
    public String zhResult(OnPrintListener.PrintResult result, String feedbackBytes) {
        // Each case maps to a fixed message, and the two FAILED cases also append feedbackBytes.
        // Any result not listed falls through to the unknown-error text, which also carries
        // feedbackBytes.
        switch (result) {
            case NO_CONTENT:
                return "打印内容为空";
            case PRINTER_CLOSED:
                return "打印机已关闭";
            case SEND_DATA_FAILED:
                return "发送数据失败";
            case NO_PAPER:
                return "缺纸";
            case PRINT_FAILED:
                return "打印失败，错误码：" + feedbackBytes;
            case PRINT_OK:
                return "打印成功";
            case BLACK_FLAG_NOT_FOUND:
                return "缺少黑标";
            case PREPARE_LABEL_PRINTER_CLOSED:
                return "准备打标签，打印机已关闭！";
            case PREPARE_LABEL_SEND_DATA_FAILED:
                return "准备打标签，发送数据失败！";
            case PREPARE_LABEL_NO_PAPER:
                return "准备打标签，缺纸！";
            case PREPARE_LABEL_BLACK_FLAG_NOT_FOUND:
                return "准备打标签，缺少黑标！";
            case PREPARE_LABEL_FAILED:
                return "准备打标签失败！错误码：" + feedbackBytes;
            case PREPARE_LABEL_OK:
                return "准备打标签成功！";
        }
        return "未知错误，错误码：" + feedbackBytes;
    }

    /**
     * 连接并初始化打印机服务
     *
     * @param context 当前界面
     */
    public void connectPrinterService(Context context) {
        Log.d("打印机连接", "开始连接");
        this.context = context;
        // The handler runs on the main looper so it can show toasts. Codes 101, 102 and 103 show
        // the connected, failed and closed toasts; any other code is only logged.
        Printer.connect(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d("打印机连接状态", "what=" + msg.what);
                switch (msg.what) {
                    case 101:
                        Toast.makeText(context, "连接成功", Toast.LENGTH_SHORT).show();
                        break;
                    case 102:
                        Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
                        break;
                    case 103:
                        Toast.makeText(context, "连接关闭", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, (result, feedbackBytes, flag) -> {
            // Every result other than PRINT_OK is sent to handleError, including PREPARE_LABEL_OK.
            // Without a listener, results are only logged.
            Log.d("打印机反馈", "result=" + result + ", feedbackBytes=" + feedbackBytes + ", flag=" + flag);
            if (printerListener != null) {
                if (result != OnPrintListener.PrintResult.PRINT_OK) {
                    printerListener.handleError(zhResult(result, feedbackBytes));
                } else {
                    printerListener.handleSuccess();
                }
            }
        });
    }

    /**
     * 需用完内置打印机注销服务
     *
     * @param context
     */
    public void disconnectPrinterService(Context context) {
        // An already stored context is kept, but the close call always uses the context passed in.
        if (this.context == null) {
            this.context = context;
        }
        Printer.close(context);
    }

    /**
     * 加入文字型
     *
     * @param text         印資料
     * @param isBold       是否粗體
     * @param isUnderLine  是否底線
     */
    public void addText(String text, boolean isBold, boolean isUnderLine) {
        TextData textData = new TextData(text + "\n", this.grayLevel, 0, 0,
                isBold, false, false, isUnderLine);
        mixedData.add(textData);
    }

    /**
     * 加入標題
     *
     * @param title 標題印資料
     */
    public void addTitle(String title) {
        // Titles take no styling options; the bold argument is fixed to true.
        TextData titleData = new TextData(title + "\n", this.grayLevel, 1,
                0, true, true, false, false);
        mixedData.add(titleData);
    }

    /**
     * 加入QRCode
     *
     * @param text 資料
     */
    public void addQRCode(String text) {
        // Null or empty text, or a failed bitmap generation, adds nothing to the batch.
        if (text == null || text.isEmpty()) {
            return;
        }

        Bitmap qr = BitmapUtil.generateBitmap(text, 9, 384, 384);
        if (qr == null) {
            return;
        }
        BitmapData bmdQRcode = new BitmapData(qr, this.grayLevel, true);
        mixedData.add(bmdQRcode);
    }

    /**
     * 加入圖片
     *
     * @param bitmap 圖片檔案
     */
    public void addImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        BitmapData bmdImage = new BitmapData(bitmap, this.grayLevel, true);
        mixedData.add(bmdImage);
    }

    /**
     * 送印資料
     */
    public void endPrint() {
        // 在結束列印動作時加入一行空白
        TextData blankLine = new TextData("\n", this.grayLevel, 1,
                0, false, false, false, false);
        mixedData.add(blankLine);

        // The outcome does not come back as a return value; it arrives later through the callback
        // registered in connectPrinterService.
        Printer.print(mixedData, 20, 80, "->", false);
    }
}
