/*
 * Handles a registered event by restarting the app: it schedules the package's own launch intent
 * with AlarmManager and then ends the process.
 */
package com.cocos.utils.handle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cocos.game.AppCcActivity;
import com.cocos.utils.base.BaseEventListener;
import com.cocos.utils.base.EventStatus;

/***
 * 注册 event， 重启游戏app
 */

public class RestartApp extends BaseEventListener {
    @Override
    public String handle(Context context, String event) {
        // 关闭并退出Cocos应用程序
        AppCcActivity activity = AppCcActivity.getInstance();

        Intent intent =  activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        // FLAG_CANCEL_CURRENT replaces any restart intent still pending. Android 12 and later require
        // a mutability flag on every PendingIntent.
        PendingIntent restartIntent = PendingIntent.getActivity(activity,0,intent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The system holds the alarm, so it still fires about 1000 ms later, after System.exit has
        // ended this process, and starts the app again. RTC does not wake a sleeping device.
        mgr.set(AlarmManager.RTC,System.currentTimeMillis()+1000,restartIntent);
        System.exit(0);
        System.out.println(TAG + "重启应用:" + event);
        return EventStatus.Finish;
    }
}
