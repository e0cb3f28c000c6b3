/*
 * Hosts the game and answers the script's requests through JsbBridge. onCreate records the
 * activity in a static field, starts JsbBridge, and keeps any deep link or notification tap that
 * the launching intent carries; onNewIntent does the same for each later intent. Each public
 * method reads one value, such as the device id, a deep link, the advertising id, the volume or
 * the FCM token, and passes it to a JsbBridge callback, or it acts on the device. Kept values live
 * in fields, so a request answers the latest one seen, while the FCM token lives in the "fcm"
 * preferences and outlasts the activity.
 */
package com.cocos.game;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.utils.handle.RestartApp;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The game's activity: starts the script bridge and answers its requests through JsbBridge.
 */
public class AppCcActivity extends CocosActivity {
    private static final String TAG = "AppCcActivity";
    /**
     * Set only in onCreate, so it is null until the first creation and afterwards points at the
     * most recently created activity; BaseEventListener reaches the activity through it.
     */
    private static AppCcActivity instance;

    /** The deep link that opened or last reached the app. */
    private Uri deepLink;
    /** The notification tap that opened or last reached the app, as JSON; "" when none. */
    private String notifyPushId = "";

    public static AppCcActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        JsbBridge.start(this);
        JsbBridgeWrapper.getInstance().addScriptEventListener("RestartApp", new RestartApp());
        // The return value is ignored here: a cold start from a tap is only stored, and the script
        // must ask for it with GetNotifyPushId.
        keepIntent(getIntent());
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // devices are never asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the launch intent.
        setIntent(intent);
        // Only a tap is pushed at once; a new deep link is just stored until the script asks for
        // it.
        if (keepIntent(intent)) {
            JsbBridge.TapedNotifyCallBack(notifyPushId);
        }
    }

    /** Keeps the deep link or notification tap that the intent carries; answers whether it is a tap. */
    private boolean keepIntent(Intent intent) {
        // An intent without data leaves the earlier link in place, so a later tap does not erase
        // it.
        if (intent.getData() != null) {
            deepLink = intent.getData();
        }
        // A missing extra gives null, which fails equals, so intents that are not taps leave
        // notifyPushId unchanged.
        if (!"Notification".equals(intent.getStringExtra("FCMNotificationSource"))) {
            return false;
        }
        // Insertion order fixes the JSON key order, e.g.
        // {"push_id":12,"jump":"shop","title":"Sale","body":"Half price"}; a missing FCMPushId
        // becomes 0.
        Map<String, Object> tap = new LinkedHashMap<>();
        tap.put("push_id", intent.getIntExtra("FCMPushId", 0));
        tap.put("jump", intent.getStringExtra("FCMJump"));
        tap.put("title", intent.getStringExtra("FCMTitle"));
        tap.put("body", intent.getStringExtra("FCMBody"));
        notifyPushId = new JSONObject(tap).toString();
        return true;
    }

    public void GetDeviceIDFun() {
        JsbBridge.GetDeviceIDCallBack(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void GetPkgPackNameFun() {
        JsbBridge.GetPkgNameCallBack(getPackageName());
    }

    public void GetdeepLinkIDFun() {
        // getQueryParameter throws on opaque URIs such as "mailto:x", so those answer "". For
        // example, "...?deep_link_value=level9&pid=ads" gives "level9", while "...?pid=mail" gives
        // null and so "".
        String id = deepLink != null && deepLink.isHierarchical() ? deepLink.getQueryParameter("deep_link_value") : null;
        JsbBridge.GetdeepLinkIDCallBack(id == null ? "" : id);
    }

    public void GetdeepLinkStrFun() {
        // This answers on the same callback as GetdeepLinkIDFun, so the script can tell the two
        // answers apart only by which one it asked for.
        JsbBridge.GetdeepLinkIDCallBack(deepLink == null ? "" : deepLink.toString());
    }

    public void GetAppflyerIDFun() {
        JsbBridge.GetAFIDCallBack(AppsFlyerLib.getInstance().getAppsFlyerUID(this));
    }

    /** Play services must not be asked on the main thread. */
    public void GetGIDFun() {
        new Thread(() -> {
            String id = "";
            try {
                id = AdvertisingIdClient.getAdvertisingIdInfo(this).getId();
            } catch (Exception e) {
                Log.e(TAG, "GetGIDFun", e);
            }
            // Runs on the worker thread; a failed lookup is logged and leaves "", so the script
            // always gets an answer.
            JsbBridge.GetGIDCallBack(id);
        }).start();
    }

    public void GetNotifyPushId() {
        // The value is not cleared after reading, so repeated asks return the same tap until a
        // newer one arrives.
        JsbBridge.TapedNotifyCallBack(notifyPushId);
    }

    public void savePicture(String path) {
        File file = new File(path);
        // A missing path or a directory is logged and nothing is inserted.
        if (!file.isFile()) {
            Log.e(TAG, "savePicture: no picture at " + path);
            return;
        }
        MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeFile(path), file.getName(), null);
    }

    public void setOrientation(String orientation) {
        // Any other value, such as "sideways", keeps the current orientation; the SENSOR variants
        // let the device turn to either side of the chosen orientation.
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public void onVolumeChanged() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The value is the raw stream index within the device's range, not a percentage; for
        // example, 6 becomes "6".
        JsbBridge.GetMediaVolumeCallBack(String.valueOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)));
    }

    private SharedPreferences fcm() {
        return getSharedPreferences("fcm", MODE_PRIVATE);
    }

    public void setFCMToken(String token) {
        // apply updates the in-memory preferences at once, so a GetFCMToken right afterwards
        // already sees the new token.
        fcm().edit().putString("token", token).apply();
    }

    public void GetFCMToken() {
        // Returns "" until a token has been stored.
        JsbBridge.GetFCMTokenCallBack(fcm().getString("token", ""));
    }
}
