package androidx.core.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Makes the notification channel that MyFirebaseMessagingService posts on. */
public final class p_2 {
    public static void k() {
    }

    public static NotificationChannel B(String id, CharSequence name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }
}
