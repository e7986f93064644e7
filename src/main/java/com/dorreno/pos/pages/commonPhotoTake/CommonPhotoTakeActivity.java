/*
 * Camera2 capture screen: it previews camera "0" on a SurfaceView, takes one JPEG still, and
 * stamps it with the capture time, the latest coordinates and caller-supplied lines. It shows the
 * photo for review and can upload it through the presenter, finishing with result code 6 and the
 * returned URL. Control runs surfaceCreated → initCamera2, which opens the camera →
 * stateCallback.onOpened → takePreview, which builds a session over the preview and ImageReader
 * surfaces → a shutter tap → takePicture → the ImageReader listener, which decodes, watermarks,
 * saves and displays the frame. Location updates started in onCreate keep the location field
 * current until onDestroy stops them.
 */
package com.dorreno.pos.pages.commonPhotoTake;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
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
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.dorreno.pos.BaseApp;
import com.dorreno.pos.R;
import com.dorreno.pos.common.widget.dialog.LoadingDialog;
import com.dorreno.pos.pages.login.LoginActivity;
import com.dorreno.pos.utils.BitmapUtil;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.LocationHandler;
import com.dorreno.pos.utils.RawLocationHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class CommonPhotoTakeActivity extends AppCompatActivity implements View.OnClickListener, CommonPhotoTakeContract.View {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private AlertDialog.Builder alertDialog;
    private ImageReader imageReader;
    private CameraCaptureSession cameraCaptureSession;
    private CameraDevice cameraDevice;
    private Handler childHandler;
    /**
     * Longitude,latitude text printed in the watermark; replaced by the last known fix in onCreate
     * and by each later update.
     */
    private String location = "-";

    private ArrayList<String> waterMarks;
    private CommonPhotoPresenter presenter;
    private LoadingDialog loadingDialog;
    /**
     * Only the value "spaceDetail" lets the upload button do anything.
     */
    private String uploadFlag;
    /**
     * Degrees written into JPEG_ORIENTATION as they are; read from the application object in
     * onCreate.
     */
    private int imageRotation = 0;
    private RawLocationHelper rawLocationHelper;
    Button bt_take_photo; // 拍照按钮
    Button bt_cancel;
    Button bt_upload;
    PhotoView pv_photo_preview;

    LinearLayout ll_upload_view;
    /**
     * Set by showPhoto; stays null until a photo has been taken, so an earlier upload tap does
     * nothing.
     */
    String imagePath;

    String recordId;

    /**
     * Created anew in each initCamera2 to carry camera session callbacks and requests; quit in
     * surfaceDestroyed and again in onDestroy.
     */
    HandlerThread handlerThread;

    private final LocationHandler locationHandler = new LocationHandler() {
        @Override
        public void onSuccess(Location currentLocation) {
            // Longitude comes first, with six decimals each, giving text such as
            // "120.123456,30.654321"; Locale.CHINESE keeps a dot as the decimal separator.
            location = String.format(Locale.CHINESE, "%.6f,%.6f", currentLocation.getLongitude(), currentLocation.getLatitude());
        }

        @Override
        public void onTimeout() { /* ignore */ }
    };
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);  // 处理 rotation=0 的角度转换
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_photo_take);
        Intent intent = getIntent();
        if (intent != null) {
            uploadFlag = intent.getStringExtra("uploadFlag");
            waterMarks = intent.getStringArrayListExtra("waterMarks");
            recordId = intent.getStringExtra("recordId");
        }
        presenter = new CommonPhotoPresenter();
        presenter.attachView(this);
        alertDialog = new AlertDialog.Builder(this);
        loadingDialog = new LoadingDialog(this);
        rawLocationHelper = new RawLocationHelper(this);
        // Seeds the watermark with the last known fix, so a photo taken before any new update
        // still carries coordinates.
        location = rawLocationHelper.getLastLocationFmt();
        rawLocationHelper.startLocationUpdates(locationHandler);
        imageRotation = ((BaseApp) getApplication()).getImageRotate();
        initView();
    }

    @Override
    public void initView() {
        bt_take_photo = findViewById(R.id.bt_take_photo);
        ll_upload_view = findViewById(R.id.ll_upload_view);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_upload = findViewById(R.id.bt_upload);
        surfaceView = findViewById(R.id.sv_common_camera);
        surfaceView.setVisibility(View.VISIBLE);
        surfaceView.setOnClickListener(this);
        ll_upload_view.setClickable(true);
        ll_upload_view.setOnClickListener(this);
        pv_photo_preview = findViewById(R.id.pv_photo_preview);
        bt_take_photo.setVisibility(View.VISIBLE);
        bt_upload.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        bt_take_photo.setOnClickListener(this);
        ll_upload_view.setVisibility(View.GONE);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setKeepScreenOn(true);
        // Matches the 1280×960 size given to the ImageReader.
        surfaceHolder.setFixedSize(1280, 960);  // 设置分辨率
        // 监听surfaceHolder
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                initCamera2();// 初始化摄像头
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                // nothing
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Closing here when the surface goes away stops capture. onDestroy does not close
                // the camera. The reader and thread go too; surfaceCreated makes new ones.
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                cameraCaptureSession = null;
                // Both are always set here, because initCamera2 creates them before its permission
                // check can return early.
                imageReader.close();
                handlerThread.quit();
            }
        });
    }

    @Override
    public void onFailed(String actionType, String errorMsg) {
        // Posted to the UI thread since callers may be off it. The shared builder keeps its
        // settings, so each call overwrites the previous title and message.
        runOnUiThread(() ->
                alertDialog.setCancelable(false).setTitle(actionType).setMessage(errorMsg).setPositiveButton("确定", null).show());


    }

    @Override
    public void uploadSuccess(String resUrl) {
        Intent intent = new Intent();
        intent.putExtra("commonUrl", resUrl);
        // The caller receives result code 6 with the URL under "commonUrl"; cancel leaves the
        // default result.
        setResult(6, intent);
        finish();
    }

    private void initCamera2() {
        // Asks for location updates again, with a second argument of 2, each time the surface is
        // created.
        rawLocationHelper.startLocationUpdates(locationHandler, 2);
        handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper());
        Handler mainHandler = new Handler(getMainLooper());
        // imageReader介绍：ImageReader类允许直接访问渲染到Surface中的图像数据， 一旦创建成功，就可以通过 getSurface 获取一个 Surface ，然后把它传给相机用来拍照或者 获取视频帧。当拍照完成或者视频帧准备完毕后，这个ImageReader的OnImageAvailableListener 接口会被回调，然后通过这个接口回调获取图片数据。
        imageReader = ImageReader.newInstance(1280, 960, ImageFormat.JPEG, 1);
        // 监听ImageReader的事件,当有图像流数据可用时会回调onImageAvailable方法，它的参数就是预览帧数据，可以对这帧数据进行处理
        imageReader.setOnImageAvailableListener(reader -> {
            // The first delivered frame closes the camera, ending preview and session, so the
            // screen yields one photo; cameraDevice still holds the closed object.
            if (cameraDevice != null) cameraDevice.close();
            surfaceView.setVisibility(View.GONE); // 预览区域不可见
            Image image = reader.acquireNextImage();
            // For JPEG output the whole compressed file sits in plane 0; copying it out first lets
            // the Image be closed before decoding.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);// 由缓冲区存入字节数组
            image.close();
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // If decoding fails nothing is shown, and the preview stays hidden.
            if (bitmap != null) {
                showPhoto(addWatermark(bitmap, waterMarks));
            }
        }, mainHandler);
        //获取摄像头管理
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {//打开摄像头
            // Without camera permission the method returns quietly and no preview starts; the
            // permission is not requested here.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Open callbacks go to the main thread, so onOpened and takePreview run there.
            cameraManager.openCamera("0", stateCallback, mainHandler); // 传入mainHandler：回调方法在主线程上执行
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the session with both the SurfaceView and ImageReader surfaces, so a later still
     * capture can target the reader without reconfiguring. The repeating preview request targets
     * the SurfaceView only.
     */
    private void takePreview() {
        try {
            // 创建预览需要的CaptureRequest.Builder
            final CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // 将SurfaceView的surface作为CaptureRequest.Builder的目标
            previewRequestBuilder.addTarget(surfaceHolder.getSurface());
            // 创建CameraCaptureSession，该对象负责管理处理预览请求和拍照请求
            cameraDevice.createCaptureSession(Arrays.asList(surfaceHolder.getSurface(), imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    // The camera may have been closed by a disconnect or error before
                    // configuration completed.
                    if (null == cameraDevice) {
                        return;
                    }
                    // 当摄像头已经准备好时，开始显示预览
                    CommonPhotoTakeActivity.this.cameraCaptureSession = cameraCaptureSession;
                    try {
                        // 自动对焦
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // 自动闪光
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        // 显示预览
                        CaptureRequest previewRequest = previewRequestBuilder.build();
                        // Repeats the preview request until the session or camera closes; its
                        // results are not observed.
                        CommonPhotoTakeActivity.this.cameraCaptureSession.setRepeatingRequest(previewRequest, null, childHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    Toast.makeText(CommonPhotoTakeActivity.this, "配置失败", Toast.LENGTH_SHORT).show();
                }
            }, childHandler);
        } catch (CameraAccessException e) {
            Log.e("配置失败", e.getMessage());
            e.printStackTrace();
        }
    }

    private void takePicture() {
        // Guards against taps before the session is configured or after a disconnect.
        if (cameraDevice == null || cameraCaptureSession == null) return;
        // 创建拍照需要的CaptureRequest.Builder
        final CaptureRequest.Builder captureRequestBuilder;
        try { // 创建拍照需要的CaptureRequest.Builder
            // A single still request aimed only at the ImageReader; its frame reaches the listener
            // set up in initCamera2.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // 将imageReader的surface作为CaptureRequest.Builder的目标
            captureRequestBuilder.addTarget(imageReader.getSurface());
            // 自动对焦
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            Log.e("设置相机参数", "设置相机参数");
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);  //曝光偏移
            // Exposure time is in nanoseconds: 10 * 1000 * 1000 = 10,000,000 ns, or 10 ms.
            captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 10 * 1000 * 1000L);  //曝光时间
            Log.e("imageRotation ===> CPT", String.valueOf(imageRotation));
            // Rotation in degrees from the application setting; for example, 90 marks the JPEG as
            // turned a quarter-turn. It does not follow the device's current orientation.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, imageRotation);
            // 拍照
            CaptureRequest mCaptureRequest = captureRequestBuilder.build();
            // Capture result metadata is ignored; the image arrives via the ImageReader listener
            // on the main thread.
            this.cameraCaptureSession.capture(mCaptureRequest, null, childHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // 相机的预览是循环请求的，每一次请求都需要一个CaptureRequest。它提供了包括输出Surface、感光度、闪光灯等相机运行的所有参数。
    }

    //相机状态改变监听
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        //打开摄像头
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Stored before takePreview because takePreview and its session callback both read the
            // field.
            cameraDevice = camera;
            takePreview();
        }

        //关闭摄像头
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Closing and clearing the field makes takePicture's guard reject later taps.
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        //发生错误
        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Toast.makeText(CommonPhotoTakeActivity.this, "摄像头开启失败", Toast.LENGTH_SHORT).show();
            // Closes the device passed in and clears the field so takePicture's guard rejects
            // later taps.
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Draws the photo into a new ARGB_8888 bitmap and writes red 40px text at x=10. The time goes
     * at y=50 and the coordinates at y=100, then each extra line sits 50px lower, so two marks
     * land at y=150 and y=200. The source bitmap is not modified, and lines below the bottom edge
     * are clipped.
     */
    private Bitmap addWatermark(Bitmap bitmap, ArrayList<String> waterMarks) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Paint paint = new Paint();
        int startX = 10;
        String timeStr = Constant.SDF_SHORT.format(new Date());
        paint.setColor(Color.RED);
        paint.setTextSize(40);
        canvas.drawText("拍摄时间：" + timeStr, startX, 50, paint);
        canvas.drawText("拍摄坐标：" + location, startX, 100, paint);
        int startY = 100;
        if (waterMarks != null && !waterMarks.isEmpty())
            for (String mark :
                    waterMarks) {
                startY += 50;
                canvas.drawText(mark, startX, startY, paint);
            }
        canvas.save();
        canvas.restore();
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handlerThread is null if the surface was never created.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (rawLocationHelper != null) {
            rawLocationHelper.stopLocationUpdates();
        }
    }

    /**
     * Writes the stamped bitmap to a local file through BitmapUtil and keeps the returned path for
     * upload, then swaps the preview for the review panel.
     */
    private void showPhoto(Bitmap photo) {      // 展示拍摄的图片
        imagePath = BitmapUtil.bitmap2File(photo, "spotImage");  // 存储到本地的文件
        surfaceView.setVisibility(View.GONE); // 预览区域不可见
        bt_take_photo.setVisibility(View.GONE); // 拍摄按钮不可见
        ll_upload_view.setVisibility(View.VISIBLE);
        pv_photo_preview.setImageBitmap(photo);

    }

    /**
     * Cancel finishes without a result. Upload needs the "spaceDetail" flag, a saved photo and a
     * record id, and otherwise does nothing.
     */
    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        Log.e("触发点击", "点击" + viewId);
        if (viewId == R.id.bt_take_photo) {
            takePicture();  // 获取图像流信息
        }
        else if (viewId == R.id.bt_cancel) {
            finish();
        }
        else if (viewId == R.id.bt_upload) {
            Log.e("点击了", "点击了上传按钮");
            if (Objects.equals(uploadFlag, "spaceDetail")) {

                if (imagePath != null && recordId != null) {
                    presenter.uploadSpotImage(recordId, imagePath);
                }
            }
        }
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            // The isShowing checks here and in dismissLoading keep repeated calls from showing or
            // dismissing twice.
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

    @Override
    public void tokenExpired() {
        runOnUiThread(() -> {
            // The OK button starts LoginActivity with NEW_TASK and CLEAR_TASK, removing this
            // screen and the rest of the task's back stack.
            alertDialog.setCancelable(false)
                    .setTitle("警告")
                    .setMessage("登录已过期，请重新登录")
                    .setPositiveButton("确定", (dialog, which) ->
                            startActivity(new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                    .show();
        });
    }

    /**
     * The presenter reads the cookie from SharedPreferences through this context.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
