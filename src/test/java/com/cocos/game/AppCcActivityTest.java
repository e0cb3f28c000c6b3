/*
 * Robolectric tests that drive AppCcActivity and the FCM service the way the script and Android
 * would. Before each test, the activity is launched and a listener on every name in
 * JsbCallbackTask.EVENTS records the latest answer in heard. Requests go in through
 * JsbBridgeWrapper.dispatchEventToNative, and answers often arrive only after the main looper is
 * idled, which is why ask polls. FCM messages are fed directly to MyFirebaseMessagingService, and
 * posted notifications are read back through the shadow NotificationManager.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.cocos.lib.JsbBridgeWrapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppCcActivityTest {
    /**
     * The tap JSON expected for message("Sale", "{\"push_id\":12}"): push_id comes from the
     * payload, jump and body come from the message data, and keys follow keepIntent's order.
     */
    private static final String TAP = "{\"push_id\":12,\"jump\":\"shop\",\"title\":\"Sale\",\"body\":\"Half price\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final JsbBridgeWrapper script = JsbBridgeWrapper.getInstance();
    /** The last data the script side heard, by event. */
    private final Map<String, String> heard = new HashMap<>();
    private ActivityController<AppCcActivity> game;

    /** Android launches the app from its launch intent; the script side listens. */
    @Before
    public void launch() {
        for (String name : JsbCallbackTask.EVENTS) {
            script.addNativeEventListener(name, arg -> heard.put(name, arg));
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible; a second launch builds a new
        // activity, which takes over AppCcActivity.instance.
        game = Robolectric.buildActivity(AppCcActivity.class, intent).setup();
    }

    /** The script sends event; answers what it hears back as callback, also from work off the main thread. */
    private String ask(String event, String callback) throws InterruptedException {
        // Removing the key first stops a stale answer from an earlier ask from counting as the new
        // one.
        heard.remove(callback);
        script.dispatchEventToNative(event, "");
        // Waits up to 200 rounds of 10 ms, about 2 s: each idle runs callbacks posted to the main
        // looper, and each sleep gives worker threads such as the advertising-id lookup time to
        // post. Returns null on timeout, which fails the caller's assertEquals.
        for (int i = 0; i < 200 && !heard.containsKey(callback); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard.get(callback);
    }

    private static RemoteMessage message(String title, String payload) {
        // The gcm.n.* keys make RemoteMessage report a notification with this title and body, as
        // FCM does for notification messages; jump and payload stay plain data.
        return new RemoteMessage.Builder("game").addData("gcm.n.e", "1").addData("gcm.n.title", title)
                .addData("gcm.n.body", "Half price").addData("jump", "shop").addData("payload", payload).build();
    }

    private static void receive(RemoteMessage message) {
        // Each call sets up a fresh service; idling afterwards delivers anything the service
        // posted to the main looper.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id, String key) {
        // Throws if no notification has this id, which fails the test instead of comparing against
        // null.
        return shadowOf(notifications).getNotification(id).extras.getCharSequence(key).toString();
    }

    @Test
    public void launchAsksForNotificationsAndAnswersPackageName() throws Exception {
        // The request happens only at API 33 or above without the permission granted, so this
        // depends on Robolectric running at such an SDK level.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(game.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("com.cocos.game", ask("GetPkgPackNameFun", "GetPkgNameCallBack"));
    }

    @Test
    public void deviceId() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        assertEquals("device-7", ask("GetDeviceIDFun", "GetDeviceIDCallBack"));
    }

    @Test
    public void deepLinkThatOpenedOrLastReachedTheApp() throws Exception {
        // The plain launch intent has no data, so deepLink is null and the answer is "".
        assertEquals("", ask("GetdeepLinkStrFun", "GetdeepLinkIDCallBack"));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cocos.game://open?deep_link_value=level9&pid=ads")));
        // The event is named GetDeepLinkIDStrFun, unlike the method; both requests share
        // GetdeepLinkIDCallBack, which is why ask waits for each answer before the next request.
        assertEquals("level9", ask("GetDeepLinkIDStrFun", "GetdeepLinkIDCallBack"));
        assertEquals("com.cocos.game://open?deep_link_value=level9&pid=ads", ask("GetdeepLinkStrFun", "GetdeepLinkIDCallBack"));
        // The link arrives through onNewIntent; without deep_link_value the id becomes "", while
        // the full string updates.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.cocos.game://open?pid=mail")));
        assertEquals("", ask("GetDeepLinkIDStrFun", "GetdeepLinkIDCallBack"));
        assertEquals("com.cocos.game://open?pid=mail", ask("GetdeepLinkStrFun", "GetdeepLinkIDCallBack"));
    }

    @Test
    public void appsFlyerId() throws Exception {
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(game.get()), ask("GetAFIDStrFun", "GetAFIDCallBack"));
    }

    @Test
    public void advertisingIdIsReadOffTheMainThread() throws Exception {
        // The stub keeps its id in preferences, so this direct call and the activity's worker
        // thread get the same value.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game.get()).getId(), ask("GetGIDStrFun", "GetGIDCallBack"));
    }

    @Test
    public void mediaVolume() throws Exception {
        // Flags 0 show no volume UI; 6 must lie within the stream's maximum for the read to return
        // "6".
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        assertEquals("6", ask("GetMediaVolume", "GetMediaVolumeCallBack"));
    }

    @Test
    public void orientationFollowsLandscapeAndPortraitOnly() {
        // Asserted without idling, so this path must reach setRequestedOrientation during the
        // dispatch itself.
        script.dispatchEventToNative("SetOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.get().getRequestedOrientation());
        script.dispatchEventToNative("SetOrientation", "sideways");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.get().getRequestedOrientation());
        script.dispatchEventToNative("SetOrientation", "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.get().getRequestedOrientation());
    }

    @Test
    public void pictureGoesToTheGalleryAndAMissingOneIsLogged() throws Exception {
        script.dispatchEventToNative("SavePic", "/no/such/shot.png");
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        // get(0) assumes nothing else logged under this tag earlier in the test.
        assertEquals("savePicture: no picture at /no/such/shot.png", ShadowLog.getLogsForTag("AppCcActivity").get(0).msg);
        File picture = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 4×4 PNG, so BitmapFactory has something to decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        script.dispatchEventToNative("SavePic", picture.getPath());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void fcmTokenIsEmptyUntilGivenThenOutlivesARestart() throws Exception {
        assertEquals("", ask("GetFCMToken", "GetFCMTokenCallBack"));
        // The token is given to the service and must still be readable from a newly built
        // activity.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // This repeats the @Before setup, adding a second set of listeners that write the same
        // values into heard.
        launch();
        assertEquals("token-1", ask("GetFCMToken", "GetFCMTokenCallBack"));
    }

    @Test
    public void messageIsShownUnderItsPushIdAndPayloadPassedOn() {
        // The notification id is the payload's push_id, and the payload string reaches the script
        // unchanged.
        receive(message("Sale", "{\"push_id\":12}"));
        assertEquals("{\"push_id\":12}", heard.get("MessageReceivedCallBack"));
        assertEquals("Sale", text(12, Notification.EXTRA_TITLE));
        assertEquals("Half price", text(12, Notification.EXTRA_TEXT));
        assertEquals("Game messages", notifications.getNotificationChannels().get(0).getName());
    }

    @Test
    public void messageTitleAndBodyBranches() {
        // An empty title falls back to "Cocos Game", and with no payload the id is 0.
        receive(message("", null));
        assertEquals("Cocos Game", text(0, Notification.EXTRA_TITLE));
        // A message with only a "notice" JSON takes its title and body from it; without a jump,
        // FCMJump is "".
        receive(new RemoteMessage.Builder("game").addData("notice", "{\"title\":\"News\",\"body\":\"Level 10\"}").build());
        assertEquals("News", text(0, Notification.EXTRA_TITLE));
        assertEquals("Level 10", text(0, Notification.EXTRA_TEXT));
        assertEquals("", shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getStringExtra("FCMJump"));
        // An unreadable payload still shows the message under id 0, keeping its own title.
        receive(message("Sale", "{push_id"));
        assertEquals("Sale", text(0, Notification.EXTRA_TITLE));
        // An unreadable notice falls back to the default title.
        receive(new RemoteMessage.Builder("game").addData("notice", "{title").build());
        assertEquals("Cocos Game", text(0, Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationTapReachesTheScriptAndIsKept() throws Exception {
        assertEquals("", ask("GetNotifyPushId", "TapedNotifyCallBack"));
        receive(message("Sale", "{\"push_id\":12}"));
        // The intent that tapping the notification would deliver.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(12).contentIntent).getSavedIntent();
        // A tap reaching the running activity is pushed without any ask, once the looper is idled.
        game.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TAP, heard.get("TapedNotifyCallBack"));
        assertEquals(TAP, ask("GetNotifyPushId", "TapedNotifyCallBack"));
        // A cold start from the same tap is only stored, so here the script has to ask.
        launch(tap);
        assertEquals(TAP, ask("GetNotifyPushId", "TapedNotifyCallBack"));
    }

    @Test
    public void restartSetsAnAlarmOnTheLaunchIntentThenExits() {
        // Turns System.exit into a SecurityException, while the empty checkPermission allows
        // everything else, including removing this manager later; this needs a JVM that still
        // permits installing a SecurityManager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception escaping the dispatch shows that exit was called.
            assertThrows(SecurityException.class, () -> script.dispatchEventToNative("RestartApp", ""));
        } finally {
            // Restored even on failure so later tests can run normally.
            System.setSecurityManager(null);
        }
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(AppCcActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Android 12 and above require PendingIntents to declare mutability, and this one is
        // immutable.
        assertNotEquals(0, shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void crashReportReachesTheScript() {
        script.addNativeEventListener("crash", arg -> heard.put("crash", arg));
        // Delivered by a post to the main looper, hence the idle before the check.
        JsbBridge.crashReport("crash", "NullPointerException");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NullPointerException", heard.get("crash"));
    }
}
