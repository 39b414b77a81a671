/*
 * Posts system notifications for a successful registration and for news updates through one shared
 * instance. getInstance creates it on the first call and later only swaps the stored Context. Each
 * post first asks for the "MID_CHANNEL_ID" channel, then builds a notification on that channel and
 * posts it under lastId. lastId then goes up by one so notifications do not replace each other.
 */
package ru.selbedex.mid.ui.settings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.selbedex.mid.R;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.news.NewsActivity;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * Static and replaced on every getInstance call, so notifications are built with the Context
     * from the most recent caller.
     */
    private static Context context;

    private static NotificationUtils instance;

    private NotificationManager manager;


    private final static int NOTIFY_ID = 108;
    /**
     * Notification id counter kept in the shared instance; it starts at 0 and is shared by both
     * kinds of notification.
     */
    private int lastId = 0;
    /**
     * Every registration notification uses this same request code and the same intent, so they
     * share one PendingIntent to MainActivity.
     */
    public static int REQUEST_CODE = 1;

    private NotificationUtils(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lazily creates the single instance; later calls keep the existing NotificationManager and
     * only update the static context.
     */
    public static NotificationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtils(context);
        } else {
            NotificationUtils.context = context;
        }
        return instance;
    }


    public void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "MID_CHANNEL_ID";

        // The user-visible name of the channel.
        String name = context.getString(R.string.app_name);

        // Channels exist only from Android O, so on older versions nothing is created. Creating a
        // channel whose id already exists does not add a second one, so calling this before every
        // post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);

            if(notificationManager != null){
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void createOnRegistrationSuccessNotification(String smsText) {
        createNotificationChannel();
        Intent intent = new Intent(context, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                REQUEST_CODE,
                intent, PendingIntent.FLAG_IMMUTABLE);

        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MID_CHANNEL_ID");

        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_world_logo)
                .setTicker(smsText)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.registration))
                .setContentText(smsText);

        Notification notification = builder.build();

        // Posted under the current counter, then the counter moves on; the first notification gets
        // id 0 and the next one 1.
        manager.notify(lastId, notification);
        lastId++;
    }

    /**
     * Create notification
     *
     * @param message notification text
     * @param newsId  News ID. Using when implementation the onClick() listener
     */
    public void createInfoNotification(String message, Integer newsId) {
        createNotificationChannel();
        String title = context.getString(R.string.notification_update_title);
        Intent notificationIntent = new Intent(context, NewsActivity.class);
        notificationIntent.putExtra("newsItemId", newsId);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The NewsActivity intent carries the news id. CLEAR_TOP reuses an open NewsActivity
        // instead of stacking another one. The request code is the notification's id, so each
        // notification keeps its own news id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, lastId, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, "MID_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_world_logo)
                .setAutoCancel(true)
                .setTicker(message)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();
        // Shares lastId with registration notifications, so ids increase across both kinds.
        manager.notify(lastId, notification);
        lastId++;
    }

}
