package com.dorreno.pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;

/**
 * The host the app runs on, for the start and the tests: the backend stand-in and the MQTT broker on
 * 127.0.0.1 (the app pointed at them by pos.server and pos.mqtt), and the device under Robolectric:
 * a SUNMI terminal whose printer service is bound, a location fix, a camera whose shutter delivers a
 * JPEG plate photo, and the app's permissions granted.
 */
public final class AppHost {
    public static final String ACCOUNT = "zhangsan";
    public static final String PASSWORD = "123456";

    private static Server broker;
    private static BackendServer backend;
    /** The app's screens on top, which pause at the end of the test. */
    private static final java.util.Set<Activity> resumed = new java.util.LinkedHashSet<>();
    /** The device's external storage, one for the JVM, as paths the app keeps in statics point into it. */
    private static java.nio.file.Path sdcard;
    /** What the camera delivers at the next shutter. */
    public static byte[] photo;

    private AppHost() {
    }

    /** A fresh backend (seed state) for this run, and the broker, shared by every run in the JVM. */
    public static BackendServer services() throws Exception {
        if (backend != null) backend.stop();
        backend = new BackendServer(0);
        backend.start();
        System.setProperty("pos.server", "http://127.0.0.1:" + backend.port());
        if (broker == null) {
            int port = freePort();
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(freePort()));
            p.setProperty("websocket_port", String.valueOf(port));
            p.setProperty("websocket_path", "/mqtt");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            broker = new Server();
            broker.startServer(new MemoryConfig(p));
            System.setProperty("pos.mqtt", "ws://127.0.0.1:" + port + "/mqtt");
        }
        return backend;
    }

    public static Server broker() {
        return broker;
    }

    /** Sets up the device: maker, printer service, location, camera, permissions. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        resumed.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, android.os.Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { resumed.add(a); }
            @Override public void onActivityPaused(Activity a) { resumed.remove(a); }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        ShadowBuild.setManufacturer("SUNMI");
        // a device of its own each run, so a broker connection left by a run before never shares this app's client id
        ShadowBuild.setSerial("T" + System.nanoTime());
        try {
            if (sdcard == null) sdcard = java.nio.file.Files.createTempDirectory("sdcard");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET, Manifest.permission.REQUEST_INSTALL_PACKAGES,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.QUERY_ALL_PACKAGES,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.POST_NOTIFICATIONS);
        Intent printer = new Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        PrinterServiceStandIn.reset();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(printer,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.PrinterService"), new PrinterServiceStandIn());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLongitude(113.264385);
            fix.setLatitude(23.129112);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
        CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        photo = platePhoto();
    }

    /** Services and device: the host as the start and every test have it. */
    public static BackendServer up() throws Exception {
        BackendServer server = services();
        device();
        return server;
    }

    /**
     * The end of every test, so that no post of the app's threads runs in the next test's set-up: the app's requests
     * are waited for while its screens are shown (a late answer would start a paused detail's duration timer again);
     * then its broker connection and speech end and the screens pause, as when the user leaves the app; the threads
     * left, as the duration timers that a pause ends, are waited for; and the main looper runs once more.
     */
    public static void down() {
        waitFor("the app's requests to finish", () -> atWork("com.dorreno.pos.", "").stream().allMatch(AppHost::asleep)
                && shadowOf(Looper.getMainLooper()).isIdle());
        BaseApp app = (BaseApp) RuntimeEnvironment.getApplication();
        app.releaseMessageClient();
        app.releaseSystemTTS();
        for (Activity shown : new java.util.ArrayList<>(resumed)) {
            try {
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(shown, "performPause");
            } catch (RuntimeException ignored) {
                // a screen in a state that cannot pause is left as it is
            }
        }
        resumed.clear();
        waitFor("the app's threads to finish", () -> atWork("com.dorreno.pos.", "").isEmpty());
        ShadowLooper.idleMainLooper();
    }

    /** Whether the thread of this stack sleeps, as a duration timer does between its ticks. */
    private static boolean asleep(StackTraceElement[] stack) {
        return stack.length > 0 && stack[0].getClassName().equals(Thread.class.getName()) && stack[0].getMethodName().startsWith("sleep");
    }

    /** A JPEG of a plate photo: a blue plate on a grey street. */
    public static byte[] platePhoto() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(30, 80, 162));
        canvas.drawRect(220, 300, 420, 360, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(36);
        canvas.drawText("B12345", 250, 345, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (the app's network calls run on worker threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The next activity of the given class that the current one started, set up as the app would. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextIntent(from, cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, nextIntent(from, cls)).setup();
    }

    /** Waits for the current activity to start one of the given class (its answer may still be on its way). */
    public static Intent nextIntent(Activity from, Class<?> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " started from " + from.getClass().getSimpleName(), () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Logs in from the launcher screen as a user does (agree, account, password, 登录) and opens Home. */
    public static com.dorreno.pos.pages.home.HomeActivity login() {
        com.dorreno.pos.pages.login.LoginActivity login = Robolectric.buildActivity(com.dorreno.pos.pages.login.LoginActivity.class).setup().get();
        ((android.widget.CheckBox) login.findViewById(R.id.cb_agree_protocol)).setChecked(true);
        ((android.widget.EditText) login.findViewById(R.id.et_account)).setText(ACCOUNT);
        ((android.widget.EditText) login.findViewById(R.id.et_passWord)).setText(PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        Intent home = nextIntent(login, com.dorreno.pos.pages.home.HomeActivity.class);
        return Robolectric.buildActivity(com.dorreno.pos.pages.home.HomeActivity.class, home).setup().get();
    }

    /** Logs in, punches in on the attendance screen (duty needs it) and comes back to Home. */
    public static com.dorreno.pos.pages.home.HomeActivity signedHome() {
        com.dorreno.pos.pages.home.HomeActivity home = login();
        home.findViewById(R.id.ll_attendance).performClick();
        Activity att = next(home, com.dorreno.pos.pages.attendance.StaffAttendanceActivity.class);
        att.findViewById(R.id.bt_logout).performClick();
        waitFor("punch", () -> "signIn".equals(att.getSharedPreferences("user", Context.MODE_PRIVATE).getString("signStatus", "")));
        com.dorreno.pos.pages.home.HomeActivity signed = Robolectric.buildActivity(com.dorreno.pos.pages.home.HomeActivity.class).setup().get();
        connected(signed);
        return signed;
    }

    public static final String CONNECTING = "正在连接消息服务器，请稍后...";

    /**
     * Waits until the message-server threads that a Home started on resume are done, the signed-in one's connecting
     * notice shown and dismissed on that Home. Else their posts could run in the next test's set-up.
     */
    public static void connected(Activity home) {
        waitFor("the connecting notice shown and dismissed", () -> {
            android.app.Dialog notice = dialogWith(CONNECTING);
            // a thread that a Home started on an earlier resume may find the user signed in by now
            if (!atWork(com.dorreno.pos.pages.home.HomeActivity.class.getName(), "checkSystemInit").isEmpty() || notice == null || notice.isShowing()) return false;
            Context owner = notice.getContext();
            while (owner != home && owner instanceof android.content.ContextWrapper) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            return owner == home;
        });
        ShadowLooper.idleMainLooper();
    }

    /** The stacks of the other threads that run a method, its name containing the given part, of a class whose name starts with the prefix. */
    private static java.util.List<StackTraceElement[]> atWork(String classPrefix, String method) {
        java.util.List<StackTraceElement[]> found = new java.util.ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(classPrefix) && frame.getMethodName().contains(method)) {
                    found.add(thread.getValue());
                    break;
                }
            }
        }
        return found;
    }

    /** The text of the dialog on top, or null. */
    public static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        android.widget.TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** The last dialog shown with this message, showing or not, or null. */
    public static android.app.Dialog dialogWith(String message) {
        android.app.Dialog found = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.widget.TextView m = d.findViewById(android.R.id.message);
            if (m != null && message.contentEquals(m.getText())) found = d;
        }
        return found;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The camera's image reader: the JPEG that the shutter delivered. */
    @Implements(ImageReader.class)
    public static class CameraReader extends ShadowImageReader {
        static ImageReader last;
        @RealObject
        ImageReader reader;

        @Implementation
        protected Surface nativeGetSurface() {
            last = reader;
            return super.nativeGetSurface();
        }

        @Implementation
        public Image acquireNextImage() {
            return new JpegImage(photo);
        }
    }

    /** The capture session: a still capture delivers the photo to the reader, as a shutter does. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class CameraSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            ImageReader reader = CameraReader.last;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Method post = ImageReader.class.getDeclaredMethod("postEventFromNative", Object.class);
                    post.setAccessible(true);
                    post.invoke(null, new WeakReference<>(reader));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            return 1;
        }
    }

    static class JpegImage extends Image {
        private final byte[] jpeg;

        JpegImage(byte[] jpeg) {
            this.jpeg = jpeg;
        }

        @Override public int getFormat() { return android.graphics.ImageFormat.JPEG; }
        @Override public int getWidth() { return 640; }
        @Override public int getHeight() { return 480; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    /** The camera's preview surface comes up, the camera opens, and the shutter is pressed. */
    public static void shoot(Activity screen, int surface, int shutter) {
        surfaceUp(screen, surface);
        for (int round = 0; round < 3; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper l : cameraLoopers()) shadowOf(l).idle();
        }
        screen.findViewById(shutter).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The camera's preview surface comes up, so the screen opens its camera. */
    public static void surfaceUp(Activity screen, int surface) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((android.view.SurfaceView) screen.findViewById(surface)).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback c : h.getCallbacks()) c.surfaceCreated(h);
    }

    /** The loopers of the live camera threads, where the camera opens and configures its session. */
    public static java.util.List<Looper> cameraLoopers() {
        java.util.List<Looper> camera = new java.util.ArrayList<>();
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("Camera2") && l.getThread().isAlive()) camera.add(l);
        }
        return camera;
    }

    /** Writes the activity's screen to target/screens/NAME.png (native graphics). */
    public static File screenshot(Activity activity, String name) throws Exception {
        android.view.View root = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
