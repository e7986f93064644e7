// Stand-in for the handheld printer SDK's entry point (com.uc.pdasdk.print.Printer). That printer
// is not present on the host: connect answers the handler with message 102 (connection failed),
// and print answers the listener with PRINTER_CLOSED. What was sent is still recorded where tests
// can read it:
//   SENT_TEXTS    the text of every TextData of every job given to print, in order
//   SENT_BITMAPS  the bitmap of every BitmapData given to print, in order
// reset() clears them.
package com.uc.pdasdk.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Printer {

    public static final List<String> SENT_TEXTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Bitmap> SENT_BITMAPS = Collections.synchronizedList(new ArrayList<>());

    private static final int MSG_CONNECT_FAILED = 102;

    private static OnPrintListener listener;

    public static void reset() {
        SENT_TEXTS.clear();
        SENT_BITMAPS.clear();
    }

    public static void connect(Context context, Handler handler, OnPrintListener printListener) {
        listener = printListener;
        if (handler != null) {
            handler.obtainMessage(MSG_CONNECT_FAILED).sendToTarget();
        }
    }

    public static void close(Context context) {
        listener = null;
    }

    public static void print(MixedData data, int a, int b, String c, boolean e) {
        if (data != null) {
            for (Object item : data.getItems()) {
                if (item instanceof TextData) {
                    SENT_TEXTS.add(((TextData) item).getText());
                } else if (item instanceof BitmapData) {
                    SENT_BITMAPS.add(((BitmapData) item).getBitmap());
                }
            }
        }
        if (listener != null) {
            listener.onPrint(OnPrintListener.PrintResult.PRINTER_CLOSED, "", 0);
        }
    }
}
