// Stand-in for the Sunmi printer service itself: a local IWoyouService.Stub that prints nothing
// but records every call, in order, where tests can read them:
//   CALLS     every call as "text:<text>", "qr:<data>", "bitmap:<width>x<height>",
//             "lineWrap:<n>", "raw:<bytes as hex>", "align:<alignment>"
//   TEXTS     the texts given to printTextWithFont
//   QR_CODES  the data given to printQRCode
//   BITMAPS   the bitmaps given to printBitmap
// reset() empties them. Each print call answers a given callback with onRunResult(true) and
// onPrintResult(0, ""), synchronously on the calling thread.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterServiceStandIn extends IWoyouService.Stub {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> TEXTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> QR_CODES = Collections.synchronizedList(new ArrayList<>());
    public static final List<Bitmap> BITMAPS = Collections.synchronizedList(new ArrayList<>());

    /** The density reported by getPrinterDensity. */
    private static final int DENSITY = 100;

    public static void reset() {
        CALLS.clear();
        TEXTS.clear();
        QR_CODES.clear();
        BITMAPS.clear();
    }

    private static void done(ICallback callback) throws RemoteException {
        if (callback != null) {
            callback.onRunResult(true);
            callback.onPrintResult(0, "");
        }
    }

    @Override
    public int getPrinterDensity() {
        return DENSITY;
    }

    @Override
    public void lineWrap(int n, ICallback callback) throws RemoteException {
        CALLS.add("lineWrap:" + n);
        done(callback);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        CALLS.add("bitmap:" + (bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight()));
        BITMAPS.add(bitmap);
        done(callback);
    }

    @Override
    public void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) throws RemoteException {
        CALLS.add("qr:" + data);
        QR_CODES.add(data);
        done(callback);
    }

    @Override
    public void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) throws RemoteException {
        CALLS.add("text:" + text);
        TEXTS.add(text);
        done(callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        StringBuilder hex = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                hex.append(String.format("%02x", b));
            }
        }
        CALLS.add("raw:" + hex);
        done(callback);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        CALLS.add("align:" + alignment);
        done(callback);
    }
}
