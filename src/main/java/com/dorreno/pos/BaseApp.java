/*
 * Acts as the application object that holds process-wide state: device serial, printer,
 * text-to-speech, the current ticket, spot icons and the plate-recognition engine. Setup runs once
 * through baseInit. onCreate calls it only after a stored agreement flag is true, and it picks the
 * printer type from the manufacturer, reads settings, creates the notification channel and builds
 * the MQTT config. getMessageClient builds the MQTT client from that config on first use, and each
 * received message goes to pushNotify, which speaks it if enabled and posts a notification that
 * opens the space detail screen. The recognition engine is initialized on a background
 * HandlerThread, and mLockUIRender stays true while that work is pending.
 */
package com.dorreno.pos;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorreno.pos.bean.PkgInfo;
import com.dorreno.pos.bean.SpotIcon;
import com.dorreno.pos.bean.Ticket;
import com.dorreno.pos.pages.spaceDetail.SpaceDetailActivity;
import com.dorreno.pos.utils.Constant;
import com.dorreno.pos.utils.Logger;
import com.dorreno.pos.utils.SystemTTS.SystemTTS;
import com.dorreno.pos.utils.SystemTTS.TTSConfig;
import com.dorreno.pos.utils.printerUtils.MPrinter;
import com.ixtator.lightlpr.sdk.cn.ExportLPRNative;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseApp extends Application {

    /**
     * Cleared in baseInit when the manufacturer matches none of the four known printer types;
     * otherwise it stays true.
     */
    private boolean isAidl = true;
    /// 'SUNMI','UBX','CENTERM','MID'，其他机型为空
    private String printType = "";

    private final String MQTT_BROKER_URL = "ws://203.0.113.1:13036/mqtt";
    /**
     * Default client id, replaced by setMqttClientID. mqttInit appends SN when it builds the
     * config, but setMessageClient later sets the config's id to this value as is.
     */
    private String mqttClientID = "mcqtt_pos";
    private final String MQTT_USER = "YOUR_MQTT_USERNAME";
    private final String MQTT_PASS = "YOUR_MQTT_PASSWORD";
    /**
     * Built by mqttInit during baseInit. setMessageClient dereferences it, so the message client
     * can only be created after baseInit has run.
     */
    private MqttConfig config;

    private MessageClient messageClient;

    /**
     * Replaced in baseInit by querySN, which falls back to a timestamp string when no serial can
     * be read.
     */
    private String SN = "any";
    private String preFixTop = "charge/notify/pos/";

    private ExportLPRNative exportLPRNative;

    private NotificationManager notificationManager;
    private final String CHANNEL_ID = "parking_charge_pos_end";
    /**
     * Request code for each PendingIntent, advanced per notification so intents for different
     * spots don't overwrite one another under FLAG_UPDATE_CURRENT. It wraps to zero at
     * Integer.MAX_VALUE.
     */
    private int notifyRequest = 0;

    private int imageRotate = 0;

    private SystemTTS systemTTS;
    private MPrinter mPrinter;
    private Ticket ticket;

    private SpotIcon spotIcon = new SpotIcon(63);
    private PkgInfo pkgInfo;

    /**
     * Guards baseInit so that repeated calls do nothing.
     */
    private boolean inited = false;

    /**
     * True from the moment an engine init is queued until prepareModel finishes.
     * getExportLPRNative checks it so it keeps the engine while init is still pending.
     */
    AtomicBoolean mLockUIRender = new AtomicBoolean(false);
    
    /**
     * Set true once prepareModel completes, whatever its result.
     */
    AtomicBoolean apiLoaded = new AtomicBoolean(false);

    /**
     * Result of the last engine init. 0 means success, -1 to -4 map to specific messages in
     * mapIxtatorInit, and -10 is the value before any init has finished.
     */
    int ixtatorInitRes = -10;

    /**
     * Passed to the engine init. It is loaded from settings in baseInit only in IXTATOR mode, or
     * set through setXhlicenseKey.
     */
    private String xhlicenseKey = "";

    /**
     * Title patterns for the two notification kinds, formatted with the arrival time of each
     * message in pushNotify.
     */
    private SimpleDateFormat IN_OUT_NOTIFY_TITLE_PATTERN = new SimpleDateFormat("车辆进出通知 [yyyy-MM-dd HH:mm]", Locale.CHINA);
    private SimpleDateFormat OUT_TIME_NOTIFY_TITLE_PATTERN = new SimpleDateFormat("录单超时通知 [yyyy-MM-dd HH:mm]", Locale.CHINA);

    /**
     * Cached speech flag: read in baseInit and refreshed from settings on every received message.
     */
    private boolean ifTTS = false;

    /**
     * Base context captured in onCreate; prepareModel uses it for the engine init and the
     * ANDROID_ID lookup.
     */
    Context mContext;

    public int getImageRotate() {
        return imageRotate;
    }

    public void setImageRotate(int imageRotate) {
        this.imageRotate = imageRotate;
    }

    public PkgInfo getPkgInfo() {
        return pkgInfo;
    }

    public void setPkgInfo(PkgInfo pkgInfo) {
        this.pkgInfo = pkgInfo;
    }

    public SpotIcon getSpotIcon() {
        return spotIcon;
    }

    public void setSpotIcon(SpotIcon spotIcon) {
        this.spotIcon = spotIcon;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public boolean isAidl() {
        return isAidl;
    }

    public String getSN() {
        return SN;
    }

    public String getPrintType() {
        return printType;
    }

    public String getPreFixTop() {
        return preFixTop;
    }

    public void setPreFixTop(String prefix) {
        preFixTop = prefix;
    }

    /**
     * Example: SN "ABC" and job number "07" give "mcqttposABC_07". The new id only affects clients
     * created after this call, because setMessageClient reads the field.
     */
    public void setMqttClientID(String jobNo) {
        mqttClientID = "mcqttpos" + SN + "_" + jobNo;
    }

    /**
     * Reads the ifPush setting (default true) on every call. When push is off, the existing client
     * is disconnected and null is returned, so callers must handle null. Synchronized so that two
     * callers don't both create a client.
     */
    public synchronized MessageClient getMessageClient() {
        SharedPreferences sp = getSharedPreferences("system_setting", Context.MODE_PRIVATE);
        boolean ifPush = sp.getBoolean("ifPush", true);
        if (!ifPush) {
            releaseMessageClient();
            return null;
        } else {
            if (messageClient == null) {
                messageClient = setMessageClient();
            }
            return messageClient;
        }
    }

    /**
     * Creates a new client on each call and stores it in the field; getMessageClient calls it only
     * when the field is null.
     */
    public MessageClient setMessageClient() {
        config.setClientId(mqttClientID);
        messageClient = new MessageClient(config, (message) -> {
            System.out.println("回调里面接收消息" + message);
            // ifTTS is re-read for each message, so toggling speech in settings takes effect
            // without rebuilding the client. The assignment also updates the cached field.
            pushNotify(message, ifTTS = getSharedPreferences("system_setting", Context.MODE_PRIVATE).getBoolean("ifTTS", false));
        });
        return messageClient;
    }

    /**
     * Dropping the reference makes the next getMessageClient call with push enabled build a fresh
     * client.
     */
    public synchronized void releaseMessageClient() {
        if (messageClient != null) {
            messageClient.disConnect();
            messageClient = null;
        }
    }

    /**
     * Runs the one-time setup. printType must be chosen before the printer is created, and
     * mqttInit must run here before any getMessageClient call.
     */
    public void baseInit() {
        if (inited) return;
        String manufacturer = Build.MANUFACTURER;
        Log.e("系统厂商", manufacturer);
        SN = querySN();
        // The manufacturer match ignores case. Any other value leaves printType empty, so no
        // printer is created and isAidl becomes false.
        if ("SUNMI".equalsIgnoreCase(manufacturer)) {
            this.printType = "SUNMI";
        } else if ("UBX".equalsIgnoreCase(manufacturer)) {
            this.printType = "UBX";
        } else if ("CENTERM".equalsIgnoreCase(manufacturer)) {
            this.printType = "CENTERM";
        } else if ("MID".equalsIgnoreCase(manufacturer)) {
            this.printType = "MID";
        } else {
            isAidl = false;
        }
        if (printType != null && !printType.isEmpty()) {
            mPrinter = new MPrinter(printType);
        }
        // Devices reporting MID get a printer object but skip the service connection.
        if (mPrinter != null && !this.printType.equalsIgnoreCase("MID")) {
            mPrinter.connectPrinterService(this);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("system_setting", Context.MODE_PRIVATE);
        // Defaults to 90 when no value has been saved.
        imageRotate = sharedPreferences.getInt("imageRotate", 90);
        ifTTS = sharedPreferences.getBoolean("ifTTS", false);

        if (Constant.PLATE_OCR_MODE == Constant.PLATE_OCR.IXTATOR) {
            xhlicenseKey = sharedPreferences.getString("xhlicenseKey", "");
        }
        Constant.updateFirst(sharedPreferences.getString("province", "浙江"));
        createNotificationChannel();
        mqttInit();
        // Speech is prepared up front only when enabled; otherwise initSystemTTS(String) or
        // checkSystemTTSValid creates it on demand.
        if (this.ifTTS) initSystemTTS();
        this.ticket = new Ticket();
        this.inited = true;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getBaseContext();
        SharedPreferences sd = getSharedPreferences("user", Context.MODE_PRIVATE);
        Boolean isAgree = sd.getBoolean("isAgree", false);

        // Setup is skipped until the user has agreed. In that case baseInit must be called later,
        // and until then config is null and SN is "any".
        if (isAgree) this.baseInit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // mPrinter is only set in baseInit, so it is null when setup never ran or the device type
        // is unrecognized.
        if (mPrinter != null) {
            mPrinter.disconnectPrinterService(this);
        }
    }

    public void releaseLPRNative() {
    }

    /**
     * Stores the new key and restarts engine init even when an engine already exists, so a newly
     * entered code is applied. Any earlier worker thread is quit safely before a new one is
     * started.
     */
    public void setXhlicenseKey(String key) {
        xhlicenseKey = key;
        if (exportLPRNative == null) {
            exportLPRNative = new ExportLPRNative();
        }
        // Set before posting, so getExportLPRNative keeps the engine while prepareModel is still
        // queued.
        mLockUIRender.set(true);
        if (mThread != null) mThread.quitSafely();
        mThread = new HandlerThread("lpr");
         mThread.start();
        mHandle = new Handler(mThread.getLooper());
        mHandle.post(this::prepareModel);
    }

    public int getIxtatorInitRes() {
        return ixtatorInitRes;
    }

    /**
     * Starts engine init only when no engine exists yet; an existing engine is left alone,
     * whatever its init result.
     */
    public void setExportLPRNative() {
        if (exportLPRNative == null) {
            exportLPRNative = new ExportLPRNative();
            mLockUIRender.set(true);
            if (mThread != null) mThread.quitSafely();
            mThread = new HandlerThread("lpr");
            mThread.start();
            mHandle = new Handler(mThread.getLooper());
            mHandle.post(this::prepareModel);
        }
    }

    /**
     * Returns the engine only after a successful init. While init is pending or has failed, it
     * shows a toast and returns null. On a failure with no init pending, it drops the engine so
     * that the next call creates it again and retries. Example: on the first call the engine is
     * created and init is posted, ixtatorInitRes is still -10 and the lock is true, so the engine
     * is kept, the generic message shows and null is returned.
     */
    public ExportLPRNative getExportLPRNative() {
        if (exportLPRNative == null) {
            exportLPRNative = new ExportLPRNative();
            mLockUIRender.set(true);
            if (mThread != null) mThread.quitSafely();
            mThread = new HandlerThread("lpr");
            mThread.start();
            mHandle = new Handler(mThread.getLooper());
            mHandle.post(this::prepareModel);
        }
        if (ixtatorInitRes != 0) {
            // 初始化尚在进行时保留引擎，供排队中的 prepareModel 使用
            if (!mLockUIRender.get()) exportLPRNative = null;
            Toast.makeText(this, mapIxtatorInit(ixtatorInitRes), Toast.LENGTH_LONG).show();
            return null;
        }
        return exportLPRNative;
    }

    /**
     * Maps an init result to user text. Any code outside -1..-4, including -10 before init
     * finishes, gets the generic try-later message.
     */
    private String mapIxtatorInit(int initRes) {
        switch (initRes) {
            case -4:
                return "当前使用授权信息错误，请重新输入合法的激活码";
            case -3:
                return "车牌识别授权已过期，请重新输入激活码";
            case -2:
                return "设备异常，车牌识别无法使用";
            case -1:
                return "车牌识别未注册，无法使用";
            default:
                return "车牌识别暂时无法使用，请稍后再试";
        }
    }

    Handler mHandle;

    HandlerThread mThread;

    /**
     * Runs on the lpr HandlerThread. Below API 29 the third init argument is an empty string; from
     * API 29 on it is the ANDROID_ID. The lock is released and the result stored whether init
     * succeeds or fails.
     */
    private void prepareModel() {
        int ret;
        if (Build.VERSION.SDK_INT < 29) {
            ret = exportLPRNative.init(mContext, xhlicenseKey, "");
        } else {
            String androidId = Settings.System.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            ret = exportLPRNative
                    .init(mContext, xhlicenseKey, androidId);
        }
        apiLoaded.getAndSet(true);
        mLockUIRender.set(false);
        this.ixtatorInitRes = ret;
        // A success toast is the only feedback shown here; failures reach the user through
        // getExportLPRNative.
        if (ret == 0) {
            Toast.makeText(this, "激活成功！", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Chooses the serial source by API level: getSerial from 28, the Build.SERIAL field for 25 to
     * 27, and the ro.serialno system property read by reflection below that. Any exception, such
     * as getSerial throwing without permission, is logged and treated like an empty result.
     */
    private String querySN() {
        String serial = "";
        try {
            // 获取序列号
            if (Build.VERSION.SDK_INT >= 28) {
                serial = Build.getSerial();
            } else if (Build.VERSION.SDK_INT > 24) {
                serial = Build.SERIAL;
            } else {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                //noinspection JavaReflectionInvocation
                serial = (String) get.invoke(c, "ro.serialno");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取序列号", "获取设备序列号失败");
        }
        // A timestamp fallback means SN changes on every launch where no serial can be read.
        if (serial == null || serial.equals("")) {
            //获取不到的时候用当前时间戳代替
            serial = String.valueOf(new Date().getTime());
        }
        return serial;
    }

    /**
     * Returns null when READ_PHONE_STATE is missing on API 26+, "no_auth" if the lookup throws,
     * and otherwise the IMEI or device id, so callers see three distinct outcomes.
     */
    public String getIMEI(Context context) {
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                deviceId = tm.getImei();
            } else {
                deviceId = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = "no_auth";
        }
        return deviceId;
    }

    /**
     * Fills the config that setMessageClient uses. The pos.mqtt system property, when set,
     * overrides the built-in broker URL.
     */
    private void mqttInit() {
        config = new MqttConfig();
        config.setBrokerUrl(System.getProperty("pos.mqtt", MQTT_BROKER_URL));
        config.setClientId(mqttClientID + SN);
        config.setUsername(MQTT_USER);
        config.setPassword(MQTT_PASS);
        config.setKeepalive(60);
        config.setTimeout(2);
    }

    //初始化系统TTS
    public void initSystemTTS() {
        Log.e("初始化SystemTTS", "initSystemTTS");
        // Creates the engine once; later calls reuse it until releaseSystemTTS clears it.
        if (systemTTS == null) {
            systemTTS = SystemTTS.getInstance(BaseApp.this, new TTSConfig(Locale.CHINA));
        }
    }

    /**
     * Ensures an engine exists, then speaks the text; a null text only logs.
     */
    public void initSystemTTS(String text) {
        if (systemTTS == null) {
            systemTTS = SystemTTS.getInstance(BaseApp.this, new TTSConfig(Locale.CHINA));
        }
        if (systemTTS != null && text != null) {
            systemTTS.playText(text);
        } else Log.e("initSystemTTS", "初始化失败");
    }

    ///是否可以使用系统tts
    public boolean checkSystemTTSValid() {
        // Also creates the engine as a side effect, so a support check leaves speech ready to use.
        Log.e("initSystemTTS", "checkSystemTTSValid");
        if (systemTTS == null) {
            systemTTS = SystemTTS.getInstance(BaseApp.this, new TTSConfig(Locale.CHINA));
        }
        if (systemTTS != null) {
            return systemTTS.checkIfLanguageSupport();
        } else {
            return false;
        }
    }


    /**
     * Stops speech and drops the reference, so the next init builds a new instance through
     * getInstance.
     */
    public void releaseSystemTTS() {
        Log.e("释放SystemTTS", "releaseSystemTTS");
        if (systemTTS != null) {
            systemTTS.stopSpeak();
            systemTTS = null;
        }
    }

    /**
     * Below API 26 no channel is made and notificationManager stays null; pushNotify then posts
     * through NotificationManagerCompat instead.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "parking_charge_pos_end";
            String description = "parking_charge_pos_end";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Takes the spot id from between the first '[' and the first ']'. With no '[' it returns null
     * and no notification is posted. Example: "进场[A12]" gives spotId "A12", and the spoken text
     * replaces it with "A 1 2" so each character is read separately.
     */
    private Intent notifyCarInOut(String message, Boolean ifTTS) {
        int from = message.indexOf('[');
        int to = message.indexOf(']');
        if (from == -1) {
            return null;
        }
        String spotId = message.substring(from + 1, to);
        Logger.e("打印截取到的spotId", spotId);
        if (ifTTS) {
            String spotIdForVoice = String.join(" ", spotId.split(""));
            if (systemTTS != null) {
                systemTTS.playText(message.replace(spotId, spotIdForVoice));
            } else {
                initSystemTTS(message.replace(spotId, spotIdForVoice));
            }
        }
        Intent intent = new Intent(this, SpaceDetailActivity.class);
        intent.putExtra("spotId", spotId);
        intent.putExtra("id", "");
        return intent;
    }

    /**
     * Uses the same spot extraction as notifyCarInOut, but speaks a fixed prompt built around the
     * spaced-out spot id instead of the message itself.
     */
    private Intent notifyOutTime(String message, Boolean ifTTS) {
        int from = message.indexOf('[');
        int to = message.indexOf(']');
        if (from == -1) {
            return null;
        }
        String spotId = message.substring(from + 1, to);
        if (ifTTS) {
            String message2Send = "泊位".concat(String.join(" ", spotId.split(""))).concat("当前订单已达收费时间，请及时录入");
            if (systemTTS != null) {
                systemTTS.playText(message2Send);
            } else {
                initSystemTTS(message2Send);
            }
        }
        Intent intent = new Intent(this, SpaceDetailActivity.class);
        intent.putExtra("spotId", spotId);
        intent.putExtra("id", "");
        return intent;
    }

    /**
     * Builds and posts one notification per message. Messages containing 超时 use the timeout title
     * and drop the "超时：" prefix from the body; all others are treated as in/out notices. Nothing
     * is posted when the message has no '['. Every exception is caught and printed, so one bad
     * message cannot break the callback.
     */
    private void pushNotify(String message, Boolean ifTTS) {
        try {
            if (notificationManager == null) {
                createNotificationChannel();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);

            Log.e("推送消息", message);

            Date now = new Date();

            Intent intent;
            String time_pre;


            if (message.contains("超时")) {
                intent = notifyOutTime(message, ifTTS);
                time_pre = OUT_TIME_NOTIFY_TITLE_PATTERN.format(now);
                message = message.replace("超时：", "");
            } else {
                intent = notifyCarInOut(message, ifTTS);
                time_pre = IN_OUT_NOTIFY_TITLE_PATTERN.format(now);
            }
            builder.setContentTitle(time_pre);

            builder.setContentText(message);
            if (intent == null) return;

            // A distinct request code per call keeps each notification's tap target tied to its
            // own spot.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyRequest, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (notifyRequest < Integer.MAX_VALUE) {
                notifyRequest++;
            } else notifyRequest = 0;
            builder.setContentIntent(pendingIntent);
            // The current time in milliseconds, truncated to int, serves as the id, so separate
            // messages normally get separate notifications rather than replacing one another.
            int notificationId = (int) System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.notify(notificationId, builder.build());
            } else {
                NotificationManagerCompat.from(this).notify(notificationId, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a license file exists at a fixed external storage path; any error is logged
     * and gives false.
     */
    public boolean checkEparkingAuth() {
        try {
            return new File("/storage/emulated/0/AndroidWT/wt.lsc").exists();
        } catch (Exception e) {
            Log.e("checkEparkingAuth", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the given work on a new plain thread each call; no reference is kept to join or stop
     * it.
     */
    public void startMQTTClientInit(Runnable actions) {
        new Thread(actions).start();
    }

}
