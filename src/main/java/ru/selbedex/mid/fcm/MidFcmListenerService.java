/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are handed to
 * PushNetwork.checkTokenAndUpdate, and data messages become local notifications through
 * NotificationUtils. A message is dropped unless PrefsHelper already holds a registration id, and
 * a type 0 message also records the registration through RegistrationManager.
 */
package ru.selbedex.mid.fcm;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.remote.PushNetwork;
import ru.selbedex.mid.ui.settings.NotificationUtils;
import ru.selbedex.mid.utils.RegistrationManager;

public class MidFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = MidFcmListenerService.class.getSimpleName();
    /**
     * Codes carried in the payload's "type" field; any other value, including a missing field,
     * falls to the default branch.
     */
    private static final int TYPE_REGISTRATION_COMPLETED = 0;
    private static final int TYPE_NEWS_NOTIFICATION = 1;
    /**
     * Keys looked up in the message data map.
     */
    public static final String PUSH_TYPE = "type";
    public static final String NEWS_ID = "id";

    @Override
    public void onNewToken(String token) {
        // Both tokens are only logged here; comparing them and any update are left to PushNetwork.
        log("new token: " + token);
        log("old token in prefs: " + PrefsHelper.getRegId(MyApp.getAppContext()));
        PushNetwork.checkTokenAndUpdate(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        log("From: " + from);

        // TextUtils.isEmpty treats null and "" alike, so either one skips the notification.
        final String previousRegId = PrefsHelper.getRegId(MyApp.getAppContext());

        if (TextUtils.isEmpty(previousRegId)) {
            return; // на устройстве не зарегистрирован на сервере проекта
        }
        log("token in prefs: " + previousRegId);

        createNotification(message.getData());
    }

    private void createNotification(Map<String, String> data) {
        if (data == null) {
            return;
        }

        try {
            final String typeString = data.get(PUSH_TYPE);
            final String newsIdString = data.get(NEWS_ID);
            // Missing or empty fields become -1. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException, which the catch below swallows, so no notification is shown.
            // Example: {type "1", id "42"} gives an info notification for 42.
            int type = Integer.valueOf(TextUtils.isEmpty(typeString) ? "-1" : typeString);
            int newsId = Integer.valueOf(TextUtils.isEmpty(newsIdString) ? "-1" : newsIdString);
            String appName = MyApp.getAppContext().getString(R.string.app_name);
            switch (type) {
                case TYPE_NEWS_NOTIFICATION:
                    NotificationUtils.getInstance(MidFcmListenerService.this)
                            .createInfoNotification(appName, newsId);
                    break;
                // Type 0 shows the success text first and then persists the registration.
                case TYPE_REGISTRATION_COMPLETED:
                    final String registrationSuccessMessage = getString(R.string.registration_success);
                    NotificationUtils.getInstance(MidFcmListenerService.this)
                            .createOnRegistrationSuccessNotification(registrationSuccessMessage);
                    RegistrationManager.saveRegistration(this);
                    break;
                // The default branch does the same as the news case, so an unknown or missing type
                // still notifies with the parsed id, which may be -1.
                default:
                    NotificationUtils.getInstance(MidFcmListenerService.this)
                            .createInfoNotification(appName, newsId);
                    break;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private static void log(String msg) {
        Log.d(TAG, msg);
    }
}
