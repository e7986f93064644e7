// Stand-in for the Kernal plate recognition engine (com.kernal.plateid.controller.ImportPicRecog).
// The engine is licence-bound and there is no licence here, so it always refuses: recogPicResults
// answers onResult(null, "未授权") on the calling thread.
package com.kernal.plateid.controller;

import android.content.Context;

public class ImportPicRecog {

    private static ImportPicRecog instance;

    public static synchronized ImportPicRecog getInstance(Context context) {
        if (instance == null) {
            instance = new ImportPicRecog();
        }
        return instance;
    }

    public void recogPicResults(String path, RecogCallback callback) {
        callback.onResult(null, "未授权");
    }

    public void releaseService() {
    }

    public interface RecogCallback {
        void onResult(String[] result, String errmsg);
    }
}
