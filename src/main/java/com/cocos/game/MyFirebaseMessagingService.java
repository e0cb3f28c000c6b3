/*
 * Receives Firebase Cloud Messaging events and turns each incoming message into a system
 * notification that reopens AppCcActivity when tapped. onMessageReceived reads push_id from the
 * JSON in the data field payload and forwards that raw payload to script through JsbBridge. It
 * then takes title, body and image either from the console notification part or from the JSON in
 * the data field notice. sendNotification builds the notification with a large icon downloaded by
 * getBitmapFromURL and a tap intent from createContentIntent, which carries the push id, jump,
 * title and body as extras.
 */
package com.cocos.game;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * The push id is the PendingIntent request code, so different ids give separate intents. With
     * the same id, the existing PendingIntent takes this message's extras.
     */
    private PendingIntent createContentIntent(int id, String jump,String title,String body) {


        Intent intent = new Intent(this, AppCcActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("name", "FCM");
        // If AppCcActivity is already in the task, CLEAR_TOP finishes the activities above it so
        // that the tap returns to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        intent.putExtra("FCMNotificationSource", "Notification");
        intent.putExtra("FCMPushId", id);
        intent.putExtra("FCMJump", jump);
        intent.putExtra("FCMTitle", title);
        intent.putExtra("FCMBody", body);
        return PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleJob() {
        // Not implemented here
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        // Not implemented here.
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        AppCcActivity.getInstance().setFCMToken(token);
        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        sendRegistrationToServer(token);
    }

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "onNewToken:onDeletedMessages ");
        super.onDeletedMessages();
    }


    private void sendNotification(String title, String body, String imageUrl , int push_id,String jump) {
        // Resource ids are looked up by name at run time, so these string and mipmap names must
        // exist in the package's resources. A null or empty title falls back to the app name
        // string, while the body is used as given, even when it is null.
        String appName = getString(getResources().getIdentifier("default_message_title", "string", getPackageName()));
        if (title == null || title.isEmpty()) {
            title = appName;
        }

        String channelId = getString(getResources().getIdentifier("default_notification_channel_id", "string", getPackageName()));
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 否发配置好的通知栏样式，可以点击会到游戏
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getResources().getIdentifier("ic_stat_ic_notification", "mipmap", getPackageName()))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setLargeIcon(getBitmapFromURL(imageUrl))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(createContentIntent(push_id,jump, title,body));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed. Android 8.0开始请求使用通知渠道，显示消息前必创建NotificationChannel对象
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelNameStr = getString(getResources().getIdentifier("default_notification_channel_name", "string", getPackageName()));
            // This runs on every message; creating a channel whose id already exists does not add
            // a second one.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelNameStr, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The push id is also the notification id, so a later message with the same id replaces
        // the one shown. Messages without a push_id all use 0 and so replace each other.
        notificationManager.notify(push_id, notificationBuilder.build());
    }
    private void showNotification(String title, String body,int push_id) {
        String channelId = getString(getResources().getIdentifier("default_notification_channel_id", "string", getPackageName()));
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(getResources().getIdentifier("ic_stat_ic_notification", "mipmap", getPackageName()));

        // No channel is created here, so on Android 8.0 and later the notification shows only once
        // sendNotification has created the channel.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Log.d(TAG, "showNotification: judge permission");
        // 如果是安卓13 权限不对 直接无法展示
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d(TAG, "showNotification: permission is ok");
        notificationManager.notify(push_id, notificationBuilder.build());
    }
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data;
        RemoteMessage.Notification notification;
        Log.d(TAG, "remoteMessage: " + remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        data = remoteMessage.getData();
        Log.d(TAG, "getData: " + data);
        notification = remoteMessage.getNotification();
        Log.d(TAG, "getNotification: " + notification);
        // push_id stays 0 unless the payload JSON has a push_id that reads as an int. For a
        // payload of {"push_id":42}, both the notification and its intent use id 42.
        int push_id = 0;
        // A malformed payload leaves push_id at 0 and still reaches the script side.
        if(data.get("payload") != null){
            try {
                JSONObject msPayload = new JSONObject(data.get("payload"));
                if (msPayload.has("push_id")) {
                    push_id = msPayload.getInt("push_id");
                }
            } catch (JSONException e) {
                Log.e(TAG, "payload: " + e);
            }
            // The payload is forwarded as the raw string. A message without a payload field sends
            // nothing to script but still produces a notification.
            JsbBridge.MessageReceivedCallBack(data.get("payload"));
        }

        String jump = "";
        if(data.get("jump") !=null){
             jump = data.get("jump");
        }

        if (notification != null) {
            // Handle notification for foreground
            scheduleJob();
        }


        String body = "";
        String title = "";
        String imageUrl = "";

        if(notification!=null){
            // Firebase 控制台的通知
            body = notification.getBody();
            title = notification.getTitle();
            imageUrl = String.valueOf(notification.getImageUrl());
        }else{
            // 使用java api服务端的通知
            String  notice = data.get("notice");
            if (notice != null) {
                try {
                    JSONObject jsonObject = new JSONObject(notice);
                    if (jsonObject.has("title")) {
                         title = jsonObject.getString("title");
                    }
                    if (jsonObject.has("body")) {
                         body = jsonObject.getString("body");
                    }
                    if (jsonObject.has("image")) {
                         imageUrl = jsonObject.getString("image");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "notice: " + e);
                }

            }
        }
        Log.d(TAG, "imageUrl: " + imageUrl);
        Log.d(TAG, "notification body: " + body);
        Log.d(TAG, "notification title: " + title);
        Log.d(TAG, "push_id: " + push_id);
        Log.d(TAG, "jump: " + jump);

            // A notification is posted for every message, including data-only messages with
            // neither a notice nor a notification part. Those get the app name as title and an
            // empty body.
            sendNotification(title, body, imageUrl ,push_id,jump);

    }

    // 只加载 网络 图片
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null for data that is not an image. Try-with-resources
                // closes the stream before the finally block disconnects the connection.
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
