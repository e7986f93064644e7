/*
 * Shows a Camera2 preview, takes one still photo on request, stamps it with time, lot, spot and
 * coordinates, saves it, and passes the file paths and the incoming extras on to
 * PlateUploadActivity. Surface creation drives the camera: surfaceCreated starts a handler thread,
 * an ImageReader and the camera open. onOpened then builds a session holding both the preview
 * surface and the reader surface, and takePicture sends a still request to the reader. The reader
 * listener closes the camera as soon as a frame arrives, so each visit yields one photo. The
 * upload screen's result code is mapped for this screen's caller, and the screen then finishes.
 */
package com.dorreno.pos.pages.platePhotoTake;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.kernal.plateid.controller.CommonTools;
import com.kernal.plateid.view.ViewfinderView;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.pages.plateUpload.PlateUploadActivity;
import com.dorreno.pos.utils.BitmapUtil;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.LocationHandler;
import com.dorreno.pos.utils.RawLocationHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PlatePhotoTakeActivity extends AppCompatActivity implements
        PlatePhotoTakeContract.View, View.OnClickListener {
    /**
     * Read from the launching intent and forwarded unchanged to PlateUploadActivity; spotId is
     * also drawn into the watermark.
     */
    private String recordId = "";
    private String id = "";
    private String spotId = "";
    private String lotName = "";
    /**
     * Overwritten in onCreate: vehicleType becomes -1 and carPlateType null when their extras are
     * missing, while pn keeps "" because a null extra is skipped.
     */
    private int vehicleType = 0;
    private int plateColor = 1;
    private String carPlateType = "ord";
    private String pn = "";
    /**
     * When true the saved photo gets no watermark; the flag is also forwarded to the upload
     * screen.
     */
    private boolean hideUpload = false;
    private boolean isEnd = false;
    /**
     * Coordinate text for the watermark: "-" at first, then the last known fix from onCreate, then
     * each update from locationHandler.
     */
    private String location = "-";
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Upload-screen result code that onActivityResult turns into result 0 for this screen's
     * caller.
     */
    private final int RECOGNITION_FAILED = 3;
    /**
     * Degrees from BaseApp, written into JPEG_ORIENTATION of every still capture.
     */
    private int imageRotation = 0;

    private LoadingDialog loadingDialog;

    PlatePhotoTakePresenter presenter;
    private AlertDialog.Builder alertDialog;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private Point srcPoint;

    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    /**
     * childHandler runs the capture-session callbacks on handlerThread; mainHandler receives
     * camera open events and the reader's image callback, so decoding, watermarking and file
     * writes run on the main thread.
     */
    private Handler childHandler;
    private Handler mainHandler;
    private String mCameraID;//摄像头Id 0 为后  1 为前
    private CameraManager mCameraManager;//摄像头管理器
    private SurfaceView surfaceView;
    private RawLocationHelper rawLocationHelper;
    private SurfaceHolder surfaceHolder;
    /**
     * Null until onConfigured; takePicture does nothing while it or cameraDevice is null.
     */
    private CameraCaptureSession cameraCaptureSession;
    HandlerThread handlerThread;

    private final LocationHandler locationHandler = new LocationHandler() {

        @Override
        public void onTimeout() {
        }

        @Override
        public void onSuccess(Location l) {
            // Six decimals, longitude first, e.g. longitude 1.5 and latitude 2.25 give
            // "1.500000,2.250000".
            location = String.format(Locale.CHINESE, "%.6f,%.6f", l.getLongitude(), l.getLatitude());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plate_photo_take);
        if (getIntent() != null) {
            recordId = getIntent().getStringExtra("recordId");
            id = getIntent().getStringExtra("id");
            spotId = getIntent().getStringExtra("spotId");
            hideUpload = getIntent().getBooleanExtra("hideUpload", false);
            isEnd = getIntent().getBooleanExtra("isEnd", false);

            String pnIntent = getIntent().getStringExtra("pn");
            if (pnIntent != null) {
                pn = pnIntent;
            }
            vehicleType = getIntent().getIntExtra("vehicleType", -1);
            plateColor = getIntent().getIntExtra("plateColor", 1);
            carPlateType = getIntent().getStringExtra("carPlateType");
        }
        imageRotation = ((BaseApp) getApplication()).getImageRotate();
        presenter = new PlatePhotoTakePresenter();
        presenter.attachView(this);
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        srcPoint = new CommonTools().getScreenSize(this);
        rawLocationHelper = new RawLocationHelper(this);
        location = rawLocationHelper.getLastLocationFmt();
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps upload results: 3 becomes 0, 2 and 4 become 2, 5 stays 5; any other code sets no
        // result. The screen finishes in every case, whatever the request code.
        if (resultCode == RECOGNITION_FAILED) {
            Log.e("识别失败返回", "RECOGNITION_FAILED");
            setResult(0, data);
        } else if (resultCode == 2 || resultCode == 4) {
            Log.e("识别成功返回", String.valueOf(resultCode));
            setResult(2, data);
        } else if (resultCode == 5) {
            Log.e("空车成功返回", String.valueOf(resultCode));
            setResult(5, data);
        }
        finish();
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.setTitleText("请求中，请稍后");
                loadingDialog.show();
            }
        });
    }

    @Override
    public void dismissLoading() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        });
    }

    @Override
    public void tokenExpired() {
        alertDialog.setCancelable(false).setTitle("警告").setMessage("登录已过期，请重新登录").setPositiveButton("确定",
                (dialog, which) -> {
                    // CLEAR_TASK with NEW_TASK empties the back stack, so back cannot return here
                    // from the login screen.
                    Intent intent = new Intent(getContext(), LoginActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
        ).show();
    }

    @Override
    public void initView() {
        LinearLayout llRecognitionTip = findViewById(R.id.ll_recognition_tip);
        // The scan-frame overlay and tip appear only in OCR modes other than BAIDU and MVB_LPR;
        // the image listener uses the same test to decide whether to crop a plate image.
        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.BAIDU || Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.MVB_LPR) {
            llRecognitionTip.setVisibility(View.GONE);
        } else {
            llRecognitionTip.setVisibility(View.VISIBLE);
            addContentView(new ViewfinderView(this, srcPoint, true), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        Button btPlateEdit = findViewById(R.id.bt_plate_edit);
        if (isEnd) {
            btPlateEdit.setVisibility(View.GONE);
        }

        // Updates start here and again, with an extra argument, on every surface creation;
        // onDestroy stops them.
        rawLocationHelper.startLocationUpdates(locationHandler);
        lotName = getSharedPreferences("lot", Context.MODE_PRIVATE).getString("lotName", "");
        initCamera();
    }

    private void initCamera() {
        surfaceView = findViewById(R.id.surface_view_plate_photo_activity);
        surfaceView.setOnClickListener(this);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setKeepScreenOn(true);
        // Same 1280x960 size as the ImageReader created in initCamera2.
        surfaceHolder.setFixedSize(1280, 960);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The camera opens only once a surface exists, because the session and preview
                // request need surfaceHolder.getSurface().
                initCamera2();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The reader and thread go with the camera; surfaceCreated makes new ones.
                if (null != cameraDevice) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                // Cleared so that takePicture refuses to capture until a new session is
                // configured.
                cameraCaptureSession = null;
                if (imageReader != null) imageReader.close();
                handlerThread.quit();
            }
        });

    }

    private void takePreview() {
        try {
            final CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surfaceHolder.getSurface());//向CaptureRequest中添加Surface
            // Every output must be declared when the session is created; the repeating preview
            // request targets only the screen, while takePicture targets only the reader.
            cameraDevice.createCaptureSession(Arrays.asList(surfaceHolder.getSurface(), imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {

                    // The camera may have been closed, for example in surfaceDestroyed, before
                    // configuration finished; returning here keeps a closed device unused.
                    if (cameraDevice == null) return;
                    PlatePhotoTakeActivity.this.cameraCaptureSession = cameraCaptureSession;
                    try {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);//设置连续对焦模式
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);//自动曝光并自动闪光
                        CaptureRequest previewRequest = previewRequestBuilder.build();
                        cameraCaptureSession.setRepeatingRequest(previewRequest, null, childHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(PlatePhotoTakeActivity.this, "配置失败", Toast.LENGTH_SHORT).show();
                }
            }, childHandler);
        } catch (CameraAccessException e) {
            Log.e("配置失败", e.getMessage());
            e.printStackTrace();
        }
    }

    private void initCamera2() {
        rawLocationHelper.startLocationUpdates(locationHandler, 2);
        // A new thread, handlers and reader are made on each surface creation, replacing the ones
        // released in surfaceDestroyed.
        handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(getMainLooper());
        mCameraID = "0";
        // With maxImages 1, each image must be closed before the next one can be acquired.
        imageReader = ImageReader.newInstance(1280, 960, ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(reader -> {
            // Closing the camera first stops the preview and any further captures, so only this
            // one frame is processed.
            if (cameraDevice != null) cameraDevice.close();
            surfaceView.setVisibility(View.GONE);
            Image image = reader.acquireNextImage();
            // A JPEG image has one plane holding the compressed bytes; they are copied out so the
            // image can be closed before decoding.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // If the bytes cannot be decoded, nothing is saved and no upload screen starts.
            if (bitmap == null) {
                return;
            }
            Bitmap savedBitmap = hideUpload ? bitmap : addWatermark(bitmap);
            String path = BitmapUtil.bitmap2File(savedBitmap, "licensePlate");

            // 车牌区域从未加水印的原图中截取
            String cutPath = path;
            // In BAIDU and MVB_LPR modes no crop is made and cutPath stays equal to path.
            if (Constant.PLATE_OCR_MODE != Constant.PLATE_OCR.BAIDU && Constant.PLATE_OCR_MODE != Constant.PLATE_OCR.MVB_LPR) {
                cutPath = BitmapUtil.bitmap2File(getPlateRegion(bitmap), "cutPlate");
            }
            Intent intent = new Intent(this, PlateUploadActivity.class);
            intent.putExtra("cutPath", cutPath);
            intent.putExtra("path", path);
            intent.putExtra("recordId", recordId);
            intent.putExtra("id", id);
            intent.putExtra("spotId", spotId);
            intent.putExtra("hideUpload", hideUpload);
            intent.putExtra("isEnd", isEnd);
            intent.putExtra("pn", pn);
            intent.putExtra("vehicleType", vehicleType);
            intent.putExtra("plateColor", plateColor);
            intent.putExtra("carPlateType", carPlateType);

            // onActivityResult ignores request code 1 and finishes on any returning result.
            startActivityForResult(intent, 1);
        }, mainHandler);

        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // The permission is not requested here; the thread and reader made above stay until
            // surfaceDestroyed or onDestroy releases them.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 无相机权限时不打开相机
                return;
            }
            // Open events reach stateCallback on mainHandler, and its onOpened starts the preview.
            mCameraManager.openCamera(mCameraID, stateCallback, mainHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        //进行拍照
        if (cameraDevice == null || cameraCaptureSession == null) return;
        try {
            CaptureRequest.Builder captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(imageReader.getSurface());
            //设置自动对焦模式
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            // Camera2 exposure time is in nanoseconds, so 10000000 is 10 ms.
            captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10000000L);
            Log.e("imageRotation ===> PPT", String.valueOf(imageRotation));
            //按配置的旋转角度设置照片方向
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, imageRotation);
            CaptureRequest mCaptureRequest = captureRequestBuilder.build();//拍照请求
            // The frame lands in imageReader, whose listener does all further work.
            cameraCaptureSession.capture(mCaptureRequest, null, childHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onFailed(String title, String errMsg) {
        // The single builder is reused, so title, message and both buttons replace any set by an
        // earlier call.
        alertDialog.setCancelable(false).setTitle(title);
        alertDialog.setMessage(errMsg);
        alertDialog.setPositiveButton("确定", (dialog, which) -> {
            // Restarts this screen with the same intent, so every extra is read again and the
            // camera reopens.
            finish();
            startActivity(getIntent());
        });
        alertDialog.setNegativeButton("取消", (dialog, which) -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();

        });
        alertDialog.show();
    }

    //获取车牌区域
    private Bitmap getPlateRegion(Bitmap originBitmap) {
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();

        // For a 1280x960 photo: cropX 98, cropY 240, width 1097, height 384, covering x 98 to 1195
        // and y 240 to 624; since 1/13 + 6/7 is below 1, the crop stays inside any size.
        int cropX = width / 13;
        int cropY = height / 4;
        int cropWidth = width * 6 / 7;
        int cropHeight = height * 2 / 5;
        return Bitmap.createBitmap(originBitmap, cropX, cropY, cropWidth, cropHeight);
    }

    /**
     * 给图片添加水印
     */
    private Bitmap addWatermark(Bitmap originBitmap) {
        // Draws onto a new same-size ARGB_8888 bitmap, so the decoded original stays unmarked for
        // cropping.
        Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(originBitmap, 0f, 0f, null);

        Paint textPaint = new Paint();
        String date = Constant.SDF_SHORT.format(new Date());
        textPaint.setColor(0xFFFF0000);
        // Three red 40px lines at x 10 with baselines 50, 100 and 150: time, lot name with spot
        // id, then coordinates.
        textPaint.setTextSize(40);
        canvas.drawText("拍摄时间：" + date, 10f, 50f, textPaint);
        canvas.drawText("拍摄地点：" + lotName + " - " + spotId, 10f, 100f, textPaint);
        canvas.drawText("拍摄坐标：" + location, 10f, 150f, textPaint);
        canvas.save();
        canvas.restore();
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
        dismissLoading();
        // Every release is null-checked because the surface may never have been created, leaving
        // the camera, reader and thread unset.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (handlerThread != null) handlerThread.quit();
        if (rawLocationHelper != null) rawLocationHelper.stopLocationUpdates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so none falls through to default handling.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_plate_edit) {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
        } else if (id == R.id.bt_plate_camera) {
            takePicture();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Stored before takePreview, which reads cameraDevice to build the preview request and
            // session.
            cameraDevice = camera;
            takePreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Toast.makeText(PlatePhotoTakeActivity.this, "摄像头开启失败", Toast.LENGTH_SHORT).show();
            // Closes the device passed in, because cameraDevice may not yet be set when opening
            // fails.
            camera.close();
            cameraDevice = null;
        }
    };

}
