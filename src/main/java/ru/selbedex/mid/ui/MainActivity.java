/*
 * Builds the app's home screen and routes the user from it. On create it sends the user on to the
 * review screen when started from a link, to a news item when given its id, or otherwise into the
 * first-run update-settings flow. Each resume asks the server for the news id list to set the
 * unread badge, and checks once for a newer app version, offering the download link. Menu buttons
 * open the feature screens; routes require a confirmed phone number. The update choice is an int
 * kept in shared preferences and read back by checkUpdateSettings.
 */
package ru.selbedex.mid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.NewsNotification;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.helper.VersionHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.call.CallActivity;
import ru.selbedex.mid.ui.information.InformationActivity;
import ru.selbedex.mid.ui.news.NewsActivity;
import ru.selbedex.mid.ui.registration.PhoneNumberRegistrationActivity;
import ru.selbedex.mid.ui.route.RoutesActivity;
import ru.selbedex.mid.ui.settings.SettingsActivity;
import ru.selbedex.mid.ui.settings.SettingsHelpReviewActivity;
import ru.selbedex.mid.utils.RegistrationManager;
import ru.selbedex.mid.utils.Utility;

public class MainActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    public static final String FROM_REG = "fromRegistration";
    public static String UPDATE_LOCATION_INTENT = "Update";
    /**
     * Returned by getUpdateSetting when no choice has been saved; because it is not 0,
     * checkUpdateSettings sends it to checkLastUpdate, not to the countries dialog.
     */
    private static final int NOT_DEFINED_SETTING = -1;
    /**
     * Stays true for 2000 ms after the first back press; a second press in that window exits.
     */
    public Boolean backPressedOnce = false;

    /**
     * Static, so the request outlives a single instance; onCreate clears it after showing the
     * dialog, so it appears once per set.
     */
    private static boolean nShowNumberNotRegisteredDialog = false;
    /**
     * Request code that onActivityResult answers with the active-countries dialog when the result
     * is RESULT_OK.
     */
    private static final int SYNC_ID = 1234;
    /**
     * Set to true by every callback of the version request, so after the first reply later
     * onResume calls skip it.
     */
    private boolean isActiveVersionAppChecked = false;
    /**
     * Filled from the version reply and read later by updateDialogListener when the user agrees to
     * update.
     */
    private String downloadUrl = "";

    public static void setShowNumberNotRegisteredDialog(boolean showNumberNotRegisteredDialog) {
        nShowNumberNotRegisteredDialog = showNumberNotRegisteredDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Новости
        Service.getInstance(this).getNewsCount(new ServiceHandler() {
            @Override
            public void success(Object reply) throws JSONException {
                JSONObject response = new JSONObject((String) reply);
                // A nonzero error_code leaves the badge as it was.
                if (response.getInt("error_code") != 0)
                    return;
                JSONObject data = response.getJSONObject("data");
                JSONArray responseArray = data.getJSONArray("list");
                // The badge is shown only for a positive count; zero hides it.
                int newNotificationCount = getNewNotificationCount(responseArray);
                if (newNotificationCount > 0) {
                    findViewById(R.id.counter).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.counter)).setText(String.valueOf(newNotificationCount));
                } else {
                    findViewById(R.id.counter).setVisibility(View.GONE);
                }
            }

            @Override
            public void success(Object obj, Integer type) throws JSONException {
            }

            @Override
            public void failed(String msg) {

            }

            @Override
            public void failed(String msg, Integer type) {

            }
        });

        // Runs after the news request is sent, without waiting for its reply.
        checkAppActualVersion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // Any launch URI with a non-empty scheme opens the review screen; news ids and the update
        // flow are then skipped.
        Uri data = getIntent().getData();
        String scheme = data != null ? data.getScheme(): null;
        if(scheme != null && !TextUtils.isEmpty(scheme)) {
            startActivity(new Intent(this, SettingsHelpReviewActivity.class));
        } else {
            // A zero or missing newsItemId falls through to the update flow.
            Integer newsItemId = getIntent().getIntExtra("newsItemId", 0);
            if (newsItemId != 0) {
                startActivity(new Intent(this, NewsActivity.class).putExtra("newsItemId", newsItemId));
            } else {
                if (nShowNumberNotRegisteredDialog) {

                    new AlertDialog.Builder(this)
                            .setTitle("Внимание!")
                            .setMessage("Функции вызова ДСКЦ, обратного звонка, отправления информации о ЧС и маршрутов недоступны до регистрации номера телефона.")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(true)
                            .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    checkUpdate();
                                }
                            })
                            .show();
                    // Cleared as soon as the dialog is shown, so checkUpdate runs only after the
                    // user presses OK.
                    nShowNumberNotRegisteredDialog = false;
                } else {
                    checkUpdate();
                }
            }
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_default);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        mAq = new AQuery(this);
        mAq.id(R.id.btnMainNews).clicked(this);
        mAq.id(R.id.btnMainInformation).clicked(this);
        mAq.id(R.id.btnMainCall).clicked(this);
        mAq.id(R.id.btnMainSettings).clicked(this);
        mAq.id(R.id.btnMainRegistration).clicked(this);
    }

    private void checkUpdate() {
        // The counter is 0 only on the first pass, so the settings dialog is asked once; later
        // passes act on the saved choice.
        int launchCounter = MySharedPreferences.getMainActivityLaunchCounter(this);
        if (launchCounter == 0) {
            showUpdateSettingsDialog();
        } else {
            checkUpdateSettings();
        }
        // The counter is saved before any dialog button is pressed, so leaving the app while the
        // dialog is open still counts as the first launch.
        launchCounter++;
        MySharedPreferences.setMainActivityLaunchCounter(MainActivity.this, launchCounter);
    }

    private void checkUpdateSettings() {
        // Setting 0 shows the active-countries dialog; 1, 2 and the unset -1 all go to
        // checkLastUpdate.
        switch (getUpdateSetting()) {
            case 0:
                Utility.showActiveCountriesDialog(MainActivity.this);
                break;
            default:
                checkLastUpdate();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, and only for SYNC_ID; other codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SYNC_ID:
                    Utility.showActiveCountriesDialog(MainActivity.this);
                    break;
            }
        }
    }

    private void showUpdateSettingsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.update_dialog_title));
        alertDialogBuilder.setMessage(getString(R.string.update_dialog_text));
        // Not cancelable, so the user must pick a button: positive saves 2, neutral 1, negative 0,
        // and each one then calls checkUpdateSettings with the new value.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.update_dialog_auto), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setUpdateSettings(2);
                checkUpdateSettings();
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNeutralButton(getString(R.string.update_dialog_wifi), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setUpdateSettings(1);
                checkUpdateSettings();
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.update_dialog_disable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setUpdateSettings(0);
                checkUpdateSettings();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnMainNews:
                startActivity(new Intent(MainActivity.this, NewsActivity.class));
                break;
            case R.id.btnMainInformation:
                startActivity(new Intent(MainActivity.this, InformationActivity.class));
                break;
            case R.id.btnMainCall:
                startActivity(new Intent(MainActivity.this, CallActivity.class));
                break;
            case R.id.btnMainRegistration:
                // With at least one confirmed number the routes screen opens; otherwise a dialog
                // explains that registration is needed.
                if (MySharedPreferences.getAtLeastOneNumberConfirmed(this)) {
                    startActivity(new Intent(MainActivity.this, RoutesActivity.class));
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.RegistrationNeededAlertDialogTitle))
                            .setMessage(getResources().getString(R.string.RegistrationNeededAlertDialogMessage))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK opens registration only when RegistrationManager still
                                    // reports it as needed; otherwise the dialog just closes.
                                    if (RegistrationManager.isRegistrationNeeded(MainActivity.this)) {
                                        startActivity(new Intent(MainActivity.this, PhoneNumberRegistrationActivity.class));
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
                break;
            case R.id.btnMainSettings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed and only shows the exit toast, and the 2000 ms timer
        // then clears the flag.
        if (!backPressedOnce && keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(this, getResources().getString(R.string.exitMessage), Toast.LENGTH_LONG).show();
            backPressedOnce = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
            return true;
        }
        // A back press inside the 2000 ms window, or any other key, goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void success(Object obj) throws JSONException {

    }

    @Override
    public void failed(String msg) {

    }

    private void setUpdateSettings(int setting) {
        // Same preference file and key that getUpdateSetting reads.
        SharedPreferences.Editor editor = getSharedPreferences("ru.selbedex.mid.Prefs", MODE_PRIVATE).edit();
        editor.putInt("TypeConnection", setting);
        editor.apply();
        ToastHelper.showToast("Сохранено");
    }

    private int getUpdateSetting() {
        SharedPreferences preferences = getSharedPreferences("ru.selbedex.mid.Prefs", MODE_PRIVATE);
        return preferences.getInt("TypeConnection", NOT_DEFINED_SETTING);
    }

    /**
     * Counts unread news as the union of server ids not yet viewed and the locally stored new ids.
     * Example: server [5,6,7], viewed [5], stored new [7,9] gives 6 and 7 from the server, then 9
     * is added and 7 skipped as a duplicate, so the count is 3.
     */
    private int getNewNotificationCount(JSONArray idArray) throws JSONException {

        // массив новостей, которые пока не прочитаны
        List<Integer> notReadNews = new ArrayList<>();
        // массив id из ответа сервера
        List<Integer> serverIds = new ArrayList<>();

        // если массив id новостей, полученный от сервера, пустой,
        // то количество новых уведомлений = количеству уведомлений в базе
        if (idArray == null || idArray.length() == 0) {
            // An empty or null server list falls back to the local notification count.
            return (int)NewsNotification.getNumberOfNewsNotifications();
        } else {
            // формирование массива id новостей из JSON
            for (int i = 0; i < idArray.length(); i++) {
                serverIds.add(idArray.getInt(i));
            }
        }

        List<Integer> viewedNewsIds = NewsNotification.getOldNews();
        List<Integer> newNewsIds = NewsNotification.getNewNews();

        // проверка на наличие новых новостей
        for (int i = 0; i < serverIds.size(); i++) {
            int serverId = serverIds.get(i);
            // A null viewed list means nothing counts as read, so every server id is added.
            if (viewedNewsIds == null) {
                notReadNews.add(serverId);
            } else if (!viewedNewsIds.contains(serverId)) {
                notReadNews.add(serverId);
            }
        }

        // Duplicates are skipped here, so an id both from the server and stored as new is counted
        // once.
        if (newNewsIds != null && newNewsIds.size() > 0) {
            for (int i = 0; i < newNewsIds.size(); i++) {
                int value = newNewsIds.get(i);
                if (!notReadNews.contains(value)) {
                    notReadNews.add(value);
                }
            }
        }

        return notReadNews.size();
    }

    @Override
    public void failed(String msg, Integer type) {

    }

    @Override
    public void success(Object obj, Integer type) throws JSONException {

    }

    private void checkAppActualVersion() {
        // Returns without a request once any reply has come back, or when the saved update mode is
        // "2".
        if (isActiveVersionAppChecked) return;
        if (MySharedPreferences.getAppUpdateMode(MainActivity.this).equals("2")) return;

        // Проверка актуальной версии приложения
        Service.getInstance(getApplicationContext()).getActualAppVersion(new ServiceHandler() {
            @Override
            public void success(Object arg) {
                // Set before parsing, so a reply that fails to parse still stops further checks.
                isActiveVersionAppChecked = true;
                try {
                    showAlertNewAppVersion(arg);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            @Override
            public void success(Object arg, Integer type) {
                isActiveVersionAppChecked = true;
            }

            @Override
            public void failed(String msg) {
                isActiveVersionAppChecked = true;
            }

            @Override
            public void failed(String msg, Integer type) {
                isActiveVersionAppChecked = true;
            }
        });
    }

    private void showAlertNewAppVersion(Object reply) throws JSONException {
        JSONObject response = new JSONObject((String) reply);
        if (response.getInt("error_code") != 0)
            return;

        String appVersion = "";
        try {
            if (getPackageManager() != null)
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Without the installed version name nothing can be compared, so no dialog is shown.
        if (TextUtils.isEmpty(appVersion)) return;

        JSONObject data = response.getJSONObject("data");
        String actualVersion = data.getString("version");
        downloadUrl = data.getString("url");
        // VersionHelper decides whether the installed version counts as current; only when it does
        // not is the dialog shown.
        boolean isActualVersionApp = VersionHelper.isActualVersion(appVersion, actualVersion);

        if (!isActualVersionApp) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Доступна новая версия");
            alertDialog.setMessage("Обновить?");
            alertDialog.setIcon(android.R.drawable.ic_dialog_info);
            alertDialog.setNegativeButton("Нет", updateDialogListener);
            alertDialog.setPositiveButton("Да", updateDialogListener);
            alertDialog.show();
        }
    }

    /**
     * Shared by both dialog buttons; only the positive button acts, opening downloadUrl in a
     * viewer when it is not empty.
     */
    DialogInterface.OnClickListener updateDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                        startActivity(browserIntent);
                    }
                    break;
            }
        }
    };

}
