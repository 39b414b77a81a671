/*
 * Polls every 10 seconds to get a user token from the server while none is stored. Each intent
 * cancels any earlier timer and starts a new one. Each tick posts to the handler created in the
 * constructor, which first checks the stored user: if a token exists, it cancels the timer and
 * stops the service. Otherwise, if the app is in the foreground, it asks Service to register, and
 * on success it saves the token to the database and to Service. The failure callbacks do nothing,
 * so the next tick simply tries again.
 */
package ru.selbedex.mid.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.db.model.User;

public class ServiceRegistration extends IntentService {

    public static final String SERVICE_NAME = "ServiceRegistration";
    /**
     * Interval in milliseconds.
     */
    public static final long SEND_INTERVAL = 10000;

    private Handler mHandler;
    private Timer mTimer;
    private SendTask mTask;

    public ServiceRegistration() {
        super(SERVICE_NAME);
        // A Handler created in the constructor binds to the looper of the constructing thread, the
        // main thread for services, so each tick's work runs there rather than on the timer
        // thread.
        mHandler = new Handler();
    }

    /*Запуск таймера, отсчитывающего шаг и повторяющего метод каждые 10 сек*/
    @Override
    protected void onHandleIntent(Intent intent) {
        if (mTimer != null)
            mTimer.cancel();
        // A cancelled timer takes no more tasks, so each intent polls on a new timer and task.
        mTimer = new Timer();
        mTask = new SendTask(mTimer);
        // An initial delay of 0 makes the first attempt run immediately.
        mTimer.scheduleAtFixedRate(mTask, 0, SEND_INTERVAL);
    }

    @Override
    public boolean stopService(Intent name) {
        // mTimer and mTask are set only in onHandleIntent, so this override must not run before an
        // intent has been handled.
        mTimer.cancel();
        mTask.cancel();
        return super.stopService(name);
    }

    private class SendTask extends TimerTask {

        private Timer mTimer;
        /**
         * Holds the data object of the latest reply. It is overwritten on each successful call.
         */
        private JSONObject replyData;

        public SendTask(Timer timer){
            this.mTimer = timer;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    User user = User.getUserInfo();
                    // A stored non-empty token ends the polling.
                    if (user != null && !TextUtils.isEmpty(user.getUserToken())){
                        stopService(new Intent(MyApp.getAppContext(), ServiceRegistration.class));
                        return;
                    }
                    // While the app is in the background, the tick is skipped and the next one
                    // checks again.
                    if (MyApp.isForeground) {
                        regToken();
                    }
                }
            });
        }

        private void regToken() {
            Service service = Service.getInstance(MyApp.getAppContext());
            /*Вызов метода регистрации, в handler проверяется ответ сервера*/
            service.regUserToken(new ServiceHandler() {
                @Override
                public void success(Object data) throws JSONException {
                    // Expects {"data":{"user_token":...}}. A missing field makes getString throw,
                    // the catch below absorbs it, nothing is saved, and the next tick retries.
                    try {
                        /*Передаем данные с сервера в переменную replyData*/
                        replyData = new JSONObject((String) data).getJSONObject("data");

                        /*проверяем, что данные пришли, закидываем их в String token, сохраняем в бд*/
                        if (replyData.getString("user_token") != null){
                            // Once the token is saved, the next tick finds it on the user and
                            // stops the service.
                            String token = replyData.getString("user_token");
                            Log.e("token", "token received");
                            /*Занесение токена в базу данных*/
                            User.saveUserToken(token);
                            /*Передаем токен в сервис*/
                            Service.getInstance(ServiceRegistration.this).setUserToken(token);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                @Override
                public void failed(String error) {}
                @Override
                public void success(Object data, Integer statusCode) throws JSONException {}
                @Override
                public void failed(String error, Integer statusCode) {}
            });
        }
    }
}
