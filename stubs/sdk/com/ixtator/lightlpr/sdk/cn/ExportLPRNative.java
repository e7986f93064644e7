// Stand-in for the Ixtator plate recognition engine (com.ixtator.lightlpr.sdk.cn.ExportLPRNative).
// The engine is licence-bound and there is no licence here, so it always refuses: init answers -1
// (not registered) whatever key is given, and recognizedBitmap finds nothing ("").
package com.ixtator.lightlpr.sdk.cn;

import android.content.Context;
import android.graphics.Bitmap;

public class ExportLPRNative {

    private static final int NOT_REGISTERED = -1;

    public int init(Context context, String licenseKey, String deviceId) {
        return NOT_REGISTERED;
    }

    public String recognizedBitmap(Bitmap bitmap) {
        return "";
    }
}
