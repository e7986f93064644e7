package com.dorreno.pos.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorreno.pos.common.net.CallBackUtil;
import com.dorreno.pos.common.net.OkHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Bitmap to file and URL to bitmap.
 */
public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * Saves bitmap as JPEG "name.jpg" in the temporary directory (on Android the app's cache
     * directory), replacing an earlier file of that name, and returns its absolute path; null on
     * failure.
     */
    public static String bitmap2File(Bitmap bitmap, String name) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(System.getProperty("java.io.tmpdir"), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Downloads and decodes an image, on the caller's thread; null on any failure.
     */
    public static Bitmap url2Bitmap(String url) {
        final Bitmap[] result = new Bitmap[1];
        try {
            OkHttp.okHttpGet(url, null, null, new CallBackUtil.CallBackDefault() {
                @Override
                public void onFailure(Call call, Exception e) {
                    Logger.e(TAG, e.toString());
                }

                @Override
                public void onResponse(Response response) {
                    if (response.isSuccessful() && response.body() != null) {
                        result[0] = BitmapFactory.decodeStream(response.body().byteStream());
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
        return result[0];
    }
}
