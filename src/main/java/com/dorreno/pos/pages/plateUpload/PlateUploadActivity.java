/*
 * Shows a captured plate image and drives a presenter to upload it, recognize the plate or mark
 * the parking spot empty, then returns the outcome to its caller through setResult. Intent extras
 * choose the flow: hideUpload recognizes only, and isEnd uploads and then empties the spot instead
 * of recognizing. Constant.PLATE_OCR_MODE and Constant.MVB_REMOTE_OCR pick the recognition engine
 * and the upload call. recognizeSuccess, emptySuccess and onFailed finish with result codes 2, 5
 * and 4. uploadSuccess either chains the next presenter step or finishes with 4.
 */
package com.dorreno.pos.pages.plateUpload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoView;
import com.kernal.plateid.controller.ImportPicRecog;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.utils.CarPlateTypeUtil;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.PlateColorMapUtil;
import com.ixtator.lightlpr.sdk.cn.ExportLPRNative;

public class PlateUploadActivity extends AppCompatActivity implements PlateUploadContract.View {

    private String TAG = "PlateUploadActivity";
    /**
     * Created only in EPARK mode in initView and released in onDestroy, so getRecogClient returns
     * null in every other mode.
     */
    private ImportPicRecog myPicRecog;
    PlateUploadPresenter presenter;
    private String path;
    private String recordId;
    private String spotId;
    private String cutPath;
    /**
     * Cleared in initView when isEnd is set. It controls the recognize bit in autoUpload and
     * whether uploadSuccess starts recognition.
     */
    private boolean ifRecognizeImage = true;
    /**
     * When true, autoUpload recognizes directly, and recognizeSuccess returns only number, color
     * and carPlateType.
     */
    private boolean hideUpload = false;
    private String id;
    private Bitmap loadBitmap;
    private AlertDialog.Builder alertDialog;
    /**
     * When true, uploadSuccess empties the spot with the uploaded URL instead of recognizing.
     */
    private boolean isEnd = false;
    /**
     * Stays empty when the pn extra is missing, and is echoed back unchanged on failure or
     * upload-only results.
     */
    private String pn = "";
    /**
     * Set by uploadSuccess. Result intents add it only when it is non-empty, so a failure before
     * any upload returns no URL.
     */
    private String imageUrl;
    /**
     * Replaced by the vehicleType extra, which defaults to -1 when absent, and later by the type
     * mapped in recognizeSuccess.
     */
    private int vehicleType = 0;
    /**
     * The caller's color, returned as plateColor separately from the recognized color extra.
     */
    private int plateColor = 1;
    private String carPlateType = "ord";
    private LoadingDialog loadingDialog;
    private final int RECOGNITION_FAILED = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_upload);

        Toolbar toolbar = findViewById(R.id.upload_plate_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView title = findViewById(R.id.tv_upload_plate_title);
        title.setText("图片预览/上传");

        presenter = new PlateUploadPresenter();
        presenter.attachView(this);
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        // Baidu recognition needs its access token, so it is requested before initView starts
        // uploading or recognizing.
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.BAIDU) {
            presenter.initOcrAccessToken();
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        if (myPicRecog != null) {
            myPicRecog.releaseService();
        }
        super.onDestroy();
    }

    @Override
    public void tokenExpired() {
        // Posted to the UI thread so the presenter can report expiry from any thread. The dialog
        // cannot be cancelled, and confirming starts LoginActivity in a new, cleared task.
        runOnUiThread(() -> alertDialog.setCancelable(false)
                .setTitle("警告")
                .setMessage("登录已过期，请重新登录")
                .setPositiveButton("确定", (dialogInterface, i) -> {
                    Intent intent = new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }).show());
    }

    @Override
    public void initView() {
        PhotoView imageView = findViewById(R.id.pv_plate_preview);
        Intent intent = getIntent();
        if (intent != null) {
            recordId = intent.getStringExtra("recordId");
            id = intent.getStringExtra("id");
            spotId = intent.getStringExtra("spotId");
            path = intent.getStringExtra("path");
            cutPath = intent.getStringExtra("cutPath");
            // The cropped image is preferred when one is given. This bitmap feeds Baidu and
            // Ixtator recognition, while uploads send the full image at path.
            loadBitmap = BitmapFactory.decodeFile(cutPath == null ? path : cutPath);
            imageView.setImageBitmap(loadBitmap);
            hideUpload = intent.getBooleanExtra("hideUpload", false);
            isEnd = intent.getBooleanExtra("isEnd", false);
            String number = intent.getStringExtra("pn");
            plateColor = intent.getIntExtra("plateColor", 1);
            if (number != null) {
                pn = number;
            }
            vehicleType = intent.getIntExtra("vehicleType", -1);
            // carPlateType becomes null when this extra is absent.
            carPlateType = intent.getStringExtra("carPlateType");
        }
        // Only isEnd changes anything here: ending a session uploads but never recognizes, while
        // hideUpload leaves recognition on.
        if (isEnd || hideUpload) {
            if (isEnd) {
                ifRecognizeImage = false;
            }
        }
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.EPARK) {
            myPicRecog = ImportPicRecog.getInstance(this);
        }
        autoUpload();
    }

    private void autoUpload() {
        // bit 0: upload the image, bit 1: recognize the plate
        int flag;
        // Examples: default extras give upload plus recognize, isEnd gives upload only, and
        // hideUpload gives recognize only.
        flag = !hideUpload ? RecogResultUtils.LPRUpload_UP : 0x0;
        if (ifRecognizeImage) {
            flag |= RecogResultUtils.LPRUpload_OCR;
        }
        // With hideUpload set, the engine chosen by the mode is called directly. EPARK reads the
        // cropped file path, Baidu and Ixtator use the decoded bitmap, and local MVB_LPR sends the
        // full image with only the recognize bit and an empty recordId.
        if (hideUpload) {
            if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.EPARK) {
                presenter.eparkingRecognizePlate(cutPath);
                return;
            }
            if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.BAIDU) {
                presenter.recognizeLicensePlate(loadBitmap);
                return;
            }
            if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.IXTATOR) {
                presenter.ixtatorRecognizePlate(loadBitmap);
                return;
            }
            if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.MVB_LPR && !Constant.MVB_REMOTE_OCR) {
                presenter.lprUploadImage(path, RecogResultUtils.LPRUpload_OCR, "");
                return;
            }
        }
        // Reached when hideUpload is false, or when no branch above matched, such as MVB_LPR with
        // remote OCR. Remote OCR uploads first and recognizes later in uploadSuccess; otherwise a
        // single lprUploadImage call carries the flag.
        if (Constant.MVB_REMOTE_OCR) {
            presenter.uploadPlateImage(recordId, path);
        } else {
            presenter.lprUploadImage(path, flag, recordId);
        }
    }

    @Override
    public void onFailed(String err, int code) {
        Intent data = new Intent();
        data.putExtra("recordId", recordId);
        data.putExtra("spotId", spotId);
        data.putExtra("id", id);
        if (!(imageUrl == null || imageUrl.isEmpty())) {
            data.putExtra("imageUrl", imageUrl);
        }
        data.putExtra("number", pn);
        data.putExtra("vehicleType", vehicleType);
        data.putExtra("plateColor", plateColor);
        data.putExtra("carPlateType", carPlateType);
        data.putExtra("errMsg", err);
        data.putExtra("code", code);
        setResult(4, data);
        finish();
    }

    @Override
    public void recognizeSuccess(String res, String plateColor, String type) {
        // The engine's type string is mapped to a vehicle type code, replacing the value from the
        // intent.
        vehicleType = RecogResultUtils.getInstance().mapEparkingType(type);
        int color;
        // An 8-character result ignores the engine's color string: it gets color 3 if it contains
        // 应急, otherwise 5. Any other length, or a null result, maps the color string through
        // PlateColorMapUtil.mapColor.
        if (res != null && res.length() == 8) {
            if (res.contains("应急")) {
                color = 3;
            } else {
                color = 5;
            }
        } else {
            color = PlateColorMapUtil.mapColor(plateColor);
        }
        String plateType = CarPlateTypeUtil.getCarPlateType(res);
        // Recognition-only callers get just number, color and plate type. Otherwise the record
        // identifiers, vehicle type, the caller's plateColor and any uploaded URL are added, all
        // under result code 2.
        if (hideUpload) {
            Intent data = new Intent();
            data.putExtra("number", res);
            data.putExtra("color", color);
            data.putExtra("carPlateType", plateType);
            setResult(2, data);
            finish();
        } else {
            Intent data = new Intent();
            data.putExtra("number", res);
            data.putExtra("color", color);
            data.putExtra("recordId", recordId);
            data.putExtra("spotId", spotId);
            data.putExtra("id", id);
            data.putExtra("vehicleType", vehicleType);
            data.putExtra("plateColor", this.plateColor);
            data.putExtra("carPlateType", plateType);
            if (!(imageUrl == null || imageUrl.isEmpty())) {
                data.putExtra("imageUrl", imageUrl);
            }
            setResult(2, data);
            finish();
        }
    }

    @Override
    public void uploadSuccess(String url) {
        imageUrl = url;
        // After an upload, isEnd empties the spot using the new URL. Otherwise recognition starts
        // with the engine the mode selects, or, if recognition is off, the upload-only result is
        // returned.
        if (!isEnd) {
            if (ifRecognizeImage) {
                if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.EPARK) {
                    presenter.eparkingRecognizePlate(cutPath);
                } else if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.BAIDU) {
                    presenter.recognizeLicensePlate(loadBitmap);
                } else if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.IXTATOR) {
                    presenter.ixtatorRecognizePlate(loadBitmap);
                } else if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.MVB_LPR) {
                    // In MVB_LPR mode without remote OCR, no call is made here.
                    if (Constant.MVB_REMOTE_OCR) {
                        presenter.mvbRecognizePlate(imageUrl);
                    }
                }
            } else {
                Intent data = new Intent();
                data.putExtra("recordId", recordId);
                data.putExtra("spotId", spotId);
                data.putExtra("id", id);
                if (!(imageUrl == null || imageUrl.isEmpty())) {
                    data.putExtra("imageUrl", imageUrl);
                }
                data.putExtra("number", pn);
                data.putExtra("vehicleType", this.vehicleType);
                data.putExtra("plateColor", plateColor);
                data.putExtra("carPlateType", carPlateType);
                setResult(4, data);
                finish();
            }
        } else {
            // A successful empty leads to emptySuccess, which finishes with result code 5 and no
            // extras.
            presenter.changeSpotToEmpty(recordId, url);
        }
    }

    @Override
    public void emptySuccess(String recordId, String spotId) {
        Intent data = new Intent();
        setResult(5, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so any menu item counts as handled, while only the home
        // arrow closes the screen.
        return true;
    }

    @Override
    public ImportPicRecog getRecogClient() {
        return myPicRecog;
    }

    @Override
    public ExportLPRNative getExportLPRNative() {
        // The Ixtator native engine is held by the application object, not by this screen.
        BaseApp app = (BaseApp) getApplication();
        return app.getExportLPRNative();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            // The isShowing checks keep repeated calls from showing or dismissing the dialog
            // twice.
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("请求中，请稍后");
                loadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        });
    }
}
