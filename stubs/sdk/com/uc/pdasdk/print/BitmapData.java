// Stand-in for the handheld printer SDK's image item (com.uc.pdasdk.print.BitmapData): keeps the
// bitmap; the print settings are accepted and ignored (nothing is printed on the host).
package com.uc.pdasdk.print;

import android.graphics.Bitmap;

public class BitmapData {

    private final Bitmap bitmap;

    public BitmapData(Bitmap bitmap, int align, boolean flag) {
        this.bitmap = bitmap;
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
