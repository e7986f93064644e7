/*
 * Robolectric tests of push handling. Each test starts the host and signs in during setUp, then
 * publishes plain text to the lot topic through the embedded broker. It then reads the single
 * posted notification and opens the detail screen that the notification's content intent would
 * start. The backend reference lets a test check spot state after acting on that screen. tearDown
 * shuts the host down after every test, so subscriptions, notifications and the client connection
 * start fresh each time. Other cases cover switching push off and back on in settings, and the
 * client rejoining after repeated broker drops.
 */
package com.dorreno.pos;

import static com.dorreno.pos.pages.attendance.AttendanceJobsTest.notifications;
import static com.dorreno.pos.pages.attendance.AttendanceJobsTest.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.dorreno.pos.pages.attendance.AttendanceJobsTest;
import com.dorreno.pos.pages.home.HomeActivity;
import com.dorreno.pos.pages.inputPlateNo.InputPlateNoActivity;
import com.dorreno.pos.pages.parkingOrder.ParkingOrderActivity;
import com.dorreno.pos.pages.spaceDetail.SpaceDetailActivity;
import com.dorreno.pos.pages.systemSetting.SystemSettingListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/** J11: a message on the lot topic shows a notification; tapping it opens the spot's detail. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The topic the tests publish to; its last segment is a lot id. Notifications appear only if
     * the session signed in during setUp subscribed to this lot, which it does with no location
     * fix set.
     */
    private static final String TOPIC = "charge/notify/pos/owner-1/lot-1";
    /**
     * Kept so a test can read a spot's status on the backend after confirming an action in the
     * app.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The host must be up before login, because sign-in talks to the backend and the
        // subscription made on sign-in needs the broker.
        backend = AppHost.up();
        AttendanceJobsTest.signIn(AppHost.login());
    }

    @After
    public void tearDown() {
        AppHost.down();
    }

    /**
     * Waits for at least one notification, then demands exactly one. If a message that should post
     * nothing had posted, the count would be two and the test would fail.
     */
    private static Notification next() {
        AppHost.waitFor("notification", () -> shadowOf(notifications()).size() > 0);
        assertEquals(1, shadowOf(notifications()).size());
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    /**
     * Builds the activity from the intent saved inside the notification's PendingIntent, which
     * reproduces a tap without any notification UI.
     */
    private static SpaceDetailActivity tap(Notification n) {
        return Robolectric.buildActivity(SpaceDetailActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void carInNotificationOpensSpotWhoseOrdersUseItsId() {
        // This message lacks the car-in form and the bracketed spot code. next() then requires it
        // to have posted nothing, since only the second message may count.
        publish(TOPIC, "系统维护通知");
        publish(TOPIC, "A002 车辆进场 [A002]");
        Notification n = next();
        // Only the title's prefix is checked; the text after the bracket is not fixed by this
        // test.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("车辆进出通知 ["));
        assertEquals("A002 车辆进场 [A002]", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        SpaceDetailActivity d = tap(n);
        AppHost.waitFor("detail", () -> d.findViewById(R.id.ll_status_recorded).getVisibility() == View.VISIBLE);
        // The orders screen must receive the spot's id, s1-02, rather than its code A002 from the
        // message.
        d.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_parking_orders));
        assertEquals("s1-02", AppHost.nextIntent(d, ParkingOrderActivity.class).getStringExtra("id"));
    }

    @Test
    public void timeoutNotificationIsSpokenAndMarkingPresentUsesSpotId() {
        // Speech is enabled before the message arrives. commit() writes synchronously, so the
        // receiver already sees the flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("system_setting", 0).edit().putBoolean("ifTTS", true).commit();
        // Without an available Chinese locale the shadow would refuse the language, and nothing
        // would be spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        publish(TOPIC, "超时：A001 车辆停放已超时 [A001]");
        Notification n = next();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("录单超时通知 ["));
        assertEquals("A001 车辆停放已超时 [A001]", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls onInit by itself, so the test reports SUCCESS to release the
        // pending speech. The spot code is spoken character by character, as A 0 0 1.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("泊位A 0 0 1当前订单已达收费时间，请及时录入", shadowOf(tts).getLastSpokenText());

        SpaceDetailActivity d = tap(n);
        AppHost.waitFor("detail", () -> d.findViewById(R.id.ll_status_free).getVisibility() == View.VISIBLE);
        // Starting parking opens a confirm dialog. Only its positive button sends the request that
        // changes the spot's status on the backend.
        d.findViewById(R.id.bt_start_parking).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("present", () -> backend.spot("A001").optInt("status") != 0);
        assertEquals("s1-01", AppHost.nextIntent(d, InputPlateNoActivity.class).getStringExtra("id"));
    }

    @Test
    public void homeSubscribesTheLotWhenPushIsSwitchedBackOn() {
        // Two clicks on the switch turn push off and then on again. A fresh home screen must then
        // subscribe again for the publish to reach the app.
        SystemSettingListActivity settings = Robolectric.buildActivity(SystemSettingListActivity.class).setup().get();
        settings.findViewById(R.id.sw_setting_push).performClick();
        settings.findViewById(R.id.sw_setting_push).performClick();
        AppHost.connected(Robolectric.buildActivity(HomeActivity.class).setup().get());
        publish(TOPIC, "A002 车辆进场 [A002]");
        assertEquals("A002 车辆进场 [A002]", next().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void clientComesBackAfterEveryDrop() throws Exception {
        // Counts reconnects: the callback's flag is true on a loss and false when the connection
        // is back.
        MessageClient client = ((BaseApp) RuntimeEnvironment.getApplication()).getMessageClient();
        AtomicInteger up = new AtomicInteger();
        client.setNotifyCallback(lost -> {
            if (!lost) up.incrementAndGet();
        });
        // The client id is read from the client's private config field so the broker can drop
        // exactly that connection.
        String id = ((MqttConfig) ReflectionHelpers.getField(client, "config")).getClientId();
        for (int i = 1; i <= 12; i++) {
            // the broker drops the app's connection (a second one under its id would race the broker's takeover)
            assertTrue(AppHost.broker().disconnectClient(id));
            // Each round waits until the count reaches i. A new drop therefore never hits a
            // connection that is still rejoining; after 12 rounds the count is at least 12.
            int n = i;
            AppHost.waitFor("reconnect " + i, () -> up.get() >= n);
        }
        // The last publish shows the topic subscription survived all the drops, not just the
        // connection.
        publish(TOPIC, "A002 车辆进场 [A002]");
        next();
    }
}
