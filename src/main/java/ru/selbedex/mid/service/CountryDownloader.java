/*
 * A foreground intent service that reads a JSON string of countries from a DataHolder extra, saves
 * each country, downloads its gallery images and videos, and shows progress in a notification.
 * setProgressStep divides 100 by the total count of countries plus media items. Each country and
 * each media item then adds one step to the bar. When done, the service sends a message with arg1
 * = -1 to the Messenger passed under EXTRA_MESSENGER and posts a completion notification under a
 * separate id. It then leaves the foreground and stops for the start id of that intent.
 */
package ru.selbedex.mid.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.CountryInfo;
import ru.selbedex.mid.helper.FileDownloader;
import ru.selbedex.mid.ui.information.InformationCountryActivity;
import ru.selbedex.mid.ui.settings.NotificationUtils;
import ru.selbedex.mid.utils.DataHolder;

public class CountryDownloader extends IntentService {

    public static final String LOAD_DATA = "LOAD_DATA";
    private static final String START_ID = "START_ID";
    public static final Integer NOTIFICATION_ID = 1;

    /**
     * Set once in onCreate and used for all notifications and downloads.
     */
    private Context context;
    private NotificationManager manager;
    /**
     * Replaced by a new builder on every setNotificationInfo call.
     */
    private NotificationCompat.Builder notificationBuilder;
    /*Прогресс загрузки в процентах*/
    private Integer progress = 1;
    /**
     * Whole percent added per item. It stays 0 until setProgressStep sees a non-empty array.
     */
    private Integer progressStep = 0;

    public CountryDownloader() {
        super("CountryDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start id goes with its intent: stopping after it leaves later intents to be handled.
        super.onStartCommand(intent.putExtra(START_ID, startId), flags, startId);
        Log.e("myLogs", "onStartCommand");
        // The system will not recreate this service after killing it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("myLogs", "onCreate");

        context = getApplicationContext();
        manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        setNotificationInfo("Загрузка стран");
        notificationBuilder.setProgress(100, this.progress, false);

        // The service goes foreground in onCreate, so the notification shows before any intent is
        // handled.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The LOAD_DATA extra must be a DataHolder holding a String. An empty string returns at
        // once, skipping the reply message, the completion notification and stopSelf.
        final String countryInfoJson = (String) ((DataHolder) intent.getParcelableExtra(LOAD_DATA)).getData();
        if (TextUtils.isEmpty(countryInfoJson)) {
            return;
        }

        JSONArray dataArr = null;
        try {
            JSONObject jsonObject = new JSONObject(countryInfoJson);
            // Expects {"data":{"list":[...]}}. A JSONException anywhere ends the loop for the
            // remaining countries, but the reply and completion steps below still run.
            dataArr = jsonObject.getJSONObject("data").getJSONArray("list");
            // The step must be computed before the loop, because every increaseProgress call
            // multiplies by it.
            setProgressStep(dataArr);
            for(int i=0;i<dataArr.length();i++)
            {
                // Each country object must hold "gallery" and "video" arrays. If either is
                // missing, a JSONException is thrown and the loop ends.
                JSONObject countryJson = dataArr.getJSONObject(i);
                CountryInfo countryInfo = new CountryInfo(countryJson);
                Log.e("myLogs", String.valueOf(countryInfo.getCountryId()));
                // Each call builds a new builder without progress. increaseProgress sets the bar
                // again right after.
                setNotificationInfo("Загрузка страны");
                increaseProgress();
                CountryInfo.saveCountryDownload(countryInfo);
                FileDownloader.downloadGallery(countryJson.getJSONArray("gallery"), "country", "image", context);
                increaseProgress(countryJson.getJSONArray("gallery").length());
                FileDownloader.downloadGallery(countryJson.getJSONArray("video"), "country", "video", context);
                increaseProgress(countryJson.getJSONArray("video").length());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (intent.getExtras() != null) {
            Message msg = Message.obtain();
            // arg1 = -1 is the completion signal sent to the caller's Messenger, if one was
            // supplied.
            msg.arg1 = -1;
            try {
                Messenger messenger = (Messenger) intent.getExtras().get(CountryDownloader.EXTRA_MESSENGER);
                if (messenger != null) {
                    messenger.send(msg);
                }
            } catch (RemoteException e1) {
                Log.w(getClass().getName(), "Exception sending message", e1);
            }
        }

        setNotificationInfo("Загрузка стран завершена");
        notificationBuilder.setProgress(0, 0, false);
        // The completion notification uses NOTIFICATION_ID + 1, so it stays on screen after
        // stopForeground(true) removes the notification under NOTIFICATION_ID.
        manager.notify(NOTIFICATION_ID + 1, notificationBuilder.build());
        stopForeground(true);
        stopSelf(intent.getIntExtra(START_ID, 0));
    }

    /*Для увеличения прогресса на 1*/
    private void increaseProgress() { increaseProgress(1); }

    /*Для увеличения прогресса на count*/
    private void increaseProgress(int count) {
        // Integer steps with no clamping. With step 0, for example after an empty list, the bar
        // stays at 1.
        this.progress += (this.progressStep * count);
        notificationBuilder.setProgress(100, this.progress, false);
        manager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /*Создание информации для уведомлений
    * text - текст в уведомлении*/
    public void setNotificationInfo(String text) {

        // Null or empty text falls back to the default title.
        if (TextUtils.isEmpty(text)) {
            text = "Загрузка стран";
        }

        Log.e("myLogs", "setNotificationInfo");
        NotificationUtils.getInstance(this).createNotificationChannel();

        Intent serviceIntent = new Intent(context, InformationCountryActivity.class);

        // Tapping the notification opens InformationCountryActivity. FLAG_CANCEL_CURRENT replaces
        // any earlier PendingIntent for it.
        notificationBuilder = new NotificationCompat.Builder(context, "MID_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_world_logo)
                .setAutoCancel(true)
                .setTicker(text)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_LIGHTS);
    }

    /*Расчет шага для прогресс бара
    * dataArr - мссив стран с описаниями, галереями и видео*/
    public void setProgressStep(JSONArray dataArr) {
        // An empty array leaves progressStep unchanged.
        if (dataArr.length() > 0) {
            Integer progressCount = dataArr.length();
            for (int i = 0; i < dataArr.length(); i++) {
                try {
                    // If either array is missing for a country, the exception is caught and
                    // nothing is added for that country.
                    progressCount += (dataArr.getJSONObject(i).getJSONArray("gallery").length()
                            + dataArr.getJSONObject(i).getJSONArray("video").length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Integer division. Example: 2 countries with 3 and 1 gallery items and no videos give
            // 2 + 4 = 6 items and a step of 100 / 6 = 16, so the bar ends at 1 + 16 × 6 = 97.
            progressStep = (100 / progressCount);
        }
    }

    /**
     * Extra key under which a caller passes the Messenger that receives the completion message.
     */
    public static final String EXTRA_MESSENGER = "ru.selbedex.mid.Service.EXTRA_MESSENGER";
}
