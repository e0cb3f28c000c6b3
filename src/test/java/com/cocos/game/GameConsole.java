/*
 * Runs the app as a console under Robolectric. It launches the activity once, sets up one FCM
 * service and listens on every callback name, then treats each non-blank line of the events file
 * as a command word plus an optional argument. After each line it settles the looper, prints what
 * the script heard and prints every newly shown notification, remembering the newest so that tap
 * can use it.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.cocos.lib.JsbBridgeWrapper;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The start, not a test: Android launches the app, then each line of the file named by -Devents
 * plays the game's script or FCM, and what the script hears and the notifications shown are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Built once, so link and tap lines reach this same activity through onNewIntent.
        ActivityController<AppCcActivity> game = Robolectric.buildActivity(AppCcActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Compared by identity, since Notification does not override equals; an object already
        // printed is skipped.
        List<Notification> shown = new ArrayList<>();
        // Stays null until a notification is shown, so an earlier tap throws NullPointerException,
        // which is caught and printed as "can't read".
        Notification newest = null;
        List<String> heard = new ArrayList<>();
        for (String name : JsbCallbackTask.EVENTS) {
            JsbBridgeWrapper.getInstance().addNativeEventListener(name, arg -> heard.add(name + ": " + arg));
        }
        // Without -Devents the property is null and Paths.get throws, ending the run before any
        // line is read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            if (line.isBlank()) {
                continue;
            }
            // Splits only at the first space so the argument keeps its spaces; for example,
            // "SetOrientation landscape" gives the word "SetOrientation" and "landscape", while
            // "GetFCMToken" gives the argument "".
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            System.out.println("> " + line);
            try {
                switch (words[0]) {
                    case "link":
                        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                        break;
                    case "fcm-token":
                        fcm.onNewToken(arg);
                        break;
                    case "fcm-message":
                        RemoteMessage.Builder message = new RemoteMessage.Builder("game");
                        // The argument must be one JSON object whose entries become message data;
                        // nested JSON such as a notice goes in as a string value.
                        JSONObject data = new JSONObject(arg);
                        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            message.addData(key, data.getString(key));
                        }
                        fcm.onMessageReceived(message.build());
                        break;
                    case "tap":
                        game.newIntent(shadowOf(newest.contentIntent).getSavedIntent());
                        break;
                    default:
                        // Any other word is sent as a script event; a name nobody registered
                        // reaches no listener and prints nothing.
                        JsbBridgeWrapper.getInstance().dispatchEventToNative(words[0], arg);
                }
            } catch (Exception e) {
                // Reports the failure and moves on, so one bad line does not stop the rest.
                System.out.println("  can't read: " + e);
            }
            // Work off the main thread (the advertising id) posts its answer a moment later.
            shadowOf(Looper.getMainLooper()).idle();
            // The first idle runs work already posted, the sleep lets worker threads post their
            // answers, and the second idle delivers them.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : heard) {
                System.out.println("  script <- " + event);
            }
            // Cleared so each line prints only its own answers.
            heard.clear();
            // Lists every notification still shown, so shown filters out those already printed,
            // and newest ends as the last new one in this list's order.
            for (StatusBarNotification posted : notifications.getActiveNotifications()) {
                Notification n = posted.getNotification();
                if (!shown.contains(n)) {
                    shown.add(newest = n);
                    System.out.println("  notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
    }
}
