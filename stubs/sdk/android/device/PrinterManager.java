// Stand-in for the handheld built-in printer API used by UbxPrinter (android.device.PrinterManager),
// which is not part of the Android SDK. Nothing is printed on the host; what was drawn is recorded
// where tests can read it:
//   TEXTS    every text given to drawText / drawTextEx, in order
//   BITMAPS  every bitmap given to drawBitmap, in order
//   PAGES    the number of printPage calls
// reset() clears them. printPage answers 0 (OK). The draw calls answer the height they used:
// one line of fontSize pixels per text line for text, the bitmap's height for a bitmap.
package android.device;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterManager {

    public static final List<String> TEXTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Bitmap> BITMAPS = Collections.synchronizedList(new ArrayList<>());
    public static int PAGES;

    public static void reset() {
        TEXTS.clear();
        BITMAPS.clear();
        PAGES = 0;
    }

    public PrinterManager() {
    }

    public void setGrayLevel(int level) {
    }

    public void setupPage(int width, int height) {
    }

    public int drawText(String text, int x, int y, String fontName, int fontSize, boolean bold, boolean italic, int rotate) {
        TEXTS.add(text);
        return lines(text) * fontSize;
    }

    public int drawTextEx(String text, int x, int y, int width, int height, String fontName, int fontSize, int rotate, int style, int format) {
        TEXTS.add(text);
        return lines(text) * fontSize;
    }

    public int drawBitmap(Bitmap bmp, int x, int y) {
        BITMAPS.add(bmp);
        return bmp == null ? 0 : bmp.getHeight();
    }

    public int printPage(int rotate) {
        PAGES++;
        return 0;
    }

    private static int lines(String text) {
        if (text == null) {
            return 0;
        }
        return text.split("\n", -1).length;
    }
}
