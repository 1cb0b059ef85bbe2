/*
 * Posts notifications that reopen the app's launcher activity, whose class is named from the
 * package plus ".UnityPlayerActivity" and loaded by name. A single lazily made instance holds the
 * application context, which init sets and notify reads, so init must be called first. From API 26
 * it posts through a high-importance channel; below that it uses NotificationCompat. Any exception
 * inside notify is printed and no notification is posted.
 */
package com.renrotec.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renrotec.cardcore.CoreActivity;

public class Notifier {
  private Context context;
  private static Notifier instance;
  public static Notifier getInstance() {
    if (instance == null) {
      instance = new Notifier();
    }
    return instance;
  }

  public void init(Context c) {
    setContext(c);
  }

  public void notify(int id, String title, String msg) {
    try {
      // For package "com.example.game" this is "com.example.game.UnityPlayerActivity"; if no such
      // class loads, ClassNotFoundException ends notify with nothing posted.
      String mainActName = context.getPackageName() + ".UnityPlayerActivity";
      Intent intent = new Intent(context, context.getClassLoader().loadClass(mainActName));
      // NEW_TASK is needed because the activity is started from a non-activity context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Request code 0 and an equal intent on every call, so all notifications share one
      // PendingIntent.
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      ApplicationInfo applicationInfo = context.getApplicationInfo();
      int iconId = applicationInfo.icon;


      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

          //获取NotificationManager来发送通知
          NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

          String channelId = "channel_id";
          String channelName = "channel_name";
          //创建NotificationChannel
          NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

          if (notificationManager != null)
          notificationManager.createNotificationChannel(channel);

          //创建Notification.Builder
          Notification.Builder builder = new Notification.Builder(context, channelId);
          builder.setSmallIcon(iconId) //设置小图标
              .setWhen(System.currentTimeMillis()) //设置时间
              .setContentTitle(title).setContentText(msg)//设置主标题,设置副标题
              .setAutoCancel(true)  //设置自动取消
              .setContentIntent(contentIntent);

          Log.d("Notifier",msg);

          //发送通知
          notificationManager.notify(id,builder.build());   //构建通知
      } else {
          NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          NotificationCompat.Builder builder = new NotificationCompat.Builder(CoreActivity.instance);

          // 设置通知可以被移除
          builder.setSmallIcon(iconId) //设置小图标
              .setContentTitle(title)
              .setContentText(msg)
              .setAutoCancel(true)
              .setContentIntent(contentIntent);

          Log.d("Notifier",msg);

          notificationManager.notify(id, builder.build());
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the application context, so the singleton keeps no activity or service alive.
   */
  private void setContext(Context c) {
      context = c.getApplicationContext();
  }
}
