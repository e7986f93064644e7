package com.dorreno.pos.utils;

import android.util.Log;

/**
 * Error logging through android.util.Log; a null message is logged as "null".
 */
public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
