/*
 * Offers a software update and, if the user accepts, downloads the APK and launches the installer.
 * updatePkg either runs the caller's continuation at once or shows a confirmation dialog.
 * Accepting swaps that dialog for a progress dialog and starts a thread running mdownApkRunnable,
 * which streams the file to external storage. That thread touches no views directly: it sends
 * DOWN_UPDATE and DOWN_OVER to mHandler, which updates the bar, dismisses the dialog and calls
 * installAPK. The continuation runs instead when the user declines or cancels, or when the
 * download throws.
 */
package com.dorreno.pos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateManager {

    private final Context mContext;

    /* 下载中 */
    private static final int DOWN_UPDATE = 1;
    /* 下载结束 */
    private static final int DOWN_OVER = 2;
    /**
     * Continuation run when the flow ends without installing: update declined, download cancelled
     * or download failed.
     */
    private Runnable outCb;
    private String apkUrl;
    /*保存文件名*/
    private static final String saveFileName = Environment.getExternalStorageDirectory() + "/park_pos_apk.apk";
    /* 进度条 */
    private ProgressBar mProgress;
    /**
     * Percentage written by the download thread and read by mHandler when it handles DOWN_UPDATE.
     */
    private int progress;
    private Thread downLoadThread;
    /**
     * Set by the progress dialog's button. The download loop checks it before each read and, once
     * it is set, stops without sending DOWN_OVER.
     */
    private boolean intercept = false;
    /**
     * Only one dialog is kept, because showMessage dismisses the previous one before showing the
     * next.
     */
    private AlertDialog alert;
    private AlertDialog.Builder builder;

    private final Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // When Constant.USE_SSL is false, a default socket factory built from the
                // platform's default trust managers is installed before connecting.
                if (!Constant.USE_SSL) disableSSLCertificateChecking();
                URL url = new URL(apkUrl);
                HttpURLConnection conn = null;
                InputStream is = null;
                int length;
                // Both branches open, connect and read in the same way; the https branch only
                // casts the connection to HttpsURLConnection.
                if (apkUrl.startsWith("https")) {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.connect();
                    length = conn.getContentLength();
                    is = conn.getInputStream();
                }  else {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    length = conn.getContentLength();
                    is = conn.getInputStream();
                }
                File file = new File(saveFileName);
                FileOutputStream fos = new FileOutputStream(file);
                int count = 0;
                byte[] buf = new byte[1024];
                while (!intercept) {
                    int numRead = is.read(buf);
                    count += numRead;
                    // The float cast stops the division from truncating to 0: 512000 of 1024000
                    // bytes gives 0.5 * 100 = 50.
                    progress = (int) (((float) count / length) * 100);
                    //更新进度
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // read returns -1 at the end of the stream, which ends the loop and asks
                    // mHandler to install.
                    if (numRead <= 0) {
                        //下载完成通知安装
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numRead);
                }
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                // 下载失败：关闭下载框，继续后续流程
                mHandler.post(() -> {
                    dismissMessage();
                    outCb.run();
                });
            }

        }
    };

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs UpdateManager, and that thread must have a looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    dismissMessage();
                    // The progress dialog is closed before the installer starts, and outCb is not
                    // run on this path.
                    installAPK();
                    break;
                default:
                    break;
            }
        }
    };

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    /**
     * cb runs at once when there is nothing to install: null info, update flag off, or a missing
     * or empty URL.
     */
    public void updatePkg(PkgInfo pkgInfo, Runnable cb) {
        if (pkgInfo == null || !pkgInfo.getUpdateFlag() ||pkgInfo.getUrl() == null || pkgInfo.getUrl().isEmpty()) { // 不需要更新
            cb.run();
            return;
        }
        this.outCb = cb;
        this.apkUrl = pkgInfo.getUrl();
        String content = "";
        if (pkgInfo.getDesc() != null && !pkgInfo.getDesc().isEmpty())
            content = "\n主要更新内容：\n" + pkgInfo.getDesc();
        this.showMessage("您有新版本需要更新","版本号：v"+ pkgInfo.getVersion() + content, "立即更新", (dialog, which) -> {
            // showMessage dismisses the confirmation and shows the progress dialog. That dialog's
            // positive button sets intercept and continues with outCb.
            this.showMessage("软件更新","安装包下载中...", "取消", (dialog2, which2) -> {
                this.intercept=true;
                outCb.run();
            },null,null,true); // 下载中
            // The dialog is shown first so that mProgress exists before the download thread sends
            // DOWN_UPDATE.
            this.downloadApk();
        }, "取消", (dialog, which) -> {
            dialog.dismiss();
            outCb.run();
        }, false);
    }

    // 信息框
    private void showMessage(String title,String message,String buttonApplyText,DialogInterface.OnClickListener applyClick, String buttonCancelText, DialogInterface.OnClickListener cancelClick, boolean progressbar) {
        if (alert != null) alert.dismiss();
        builder = new AlertDialog.Builder(mContext);
        // Not cancelable, so the back key and outside taps cannot close a dialog without running
        // one of its listeners.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        // Only the progress dialog inflates the bar and replaces mProgress; other dialogs leave
        // the previous reference in place.
        if (progressbar) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
            mProgress = view.findViewById(R.id.progress);
            builder.setView(view);
        }
        builder.setPositiveButton(buttonApplyText, applyClick);
        builder.setNegativeButton(buttonCancelText, cancelClick);
        alert = builder.create();
        alert.show();
    }

    private void dismissMessage() {
        if (alert != null)   alert.dismiss();
    }

    private void downloadApk() {
        // Reset so that a cancel from an earlier download does not stop this one at once.
        intercept = false;
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    private void disableSSLCertificateChecking() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安装APK
     */
    private void installAPK() {
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            this.dismissMessage();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 24, file URIs passed to other apps are rejected. The APK is therefore offered
        // through a FileProvider content URI, whose authority must match the provider declared for
        // the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(mContext, "com.dorreno.pos.fileprovider", apkfile);
            Log.e("获取到uri",String.valueOf(contentUri));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Each activity that can handle the intent is granted read access to the content URI,
            // so the installer can open the file.
            List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
    }
}
