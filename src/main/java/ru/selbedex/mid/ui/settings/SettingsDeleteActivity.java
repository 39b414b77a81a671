/*
 * Deletes the user's account after a yes/no confirmation. Confirming shows a progress dialog,
 * sends the delete request with this activity as handler, and at once wipes local data through
 * deleteAccountInfo. When the reply arrives, the stored user token is cleared whatever the result.
 * On error_code 0, the local wipe runs a second time and a dialog leads to the default activity;
 * otherwise the server's error text is shown.
 */
package ru.selbedex.mid.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Contact;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.db.model.route.WithMe;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.RegistrationManager;

public class SettingsDeleteActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    @Override
    protected void onCreate(Bundle b) {
        setContentView(R.layout.activity_settings_delete);
        super.onCreate(b);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Удаление учетной записи");
        }

        // The view id is spelled btnDeleteAccaunt in the layout resources and must stay that way
        // to match.
        Button btnDeleteAccount = findViewById(R.id.btnDeleteAccaunt);
        btnDeleteAccount.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDeleteAccaunt:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Удаление");
                builder.setMessage("Вы уверенны что хотите удалить учетную запись?");
                builder.setIcon(android.R.drawable.ic_dialog_info);
                // The "No" button has an empty listener, so it only closes the dialog.
                builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = ProgressDialog.show(SettingsDeleteActivity.this, "",
                                                             getResources().getString(R.string.requesting));
                        Service.getInstance(getApplicationContext()).deleteAccount(SettingsDeleteActivity.this);
                        // Local data is wiped right after the request is sent, before the server
                        // answers, so it is gone even if the server later returns an error.
                        deleteAccountInfo();
                    }
                });
                builder.show();
                break;
        }
    }

    @Override
    public void success(Object response) throws JSONException {
        // Returns before clearing the token if the activity is closing, so in that case the token
        // stays set.
        if (isFinishing()) {
            return;
        }
        // Stop spinning wheel
        dismissBaseProgressDialog();
        // The token is cleared before the response is parsed, so it is empty after both success
        // and server error.
        Service.getInstance(getApplicationContext()).setUserToken("");

        JSONObject jsonObject = new JSONObject((String) response);
        int errorCode = jsonObject.getInt("error_code");

        if (errorCode == 0) {
            // Runs the wipe again after success; clearing tables and flags that are already empty
            // leaves the same state.
            deleteAccountInfo();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Успешно");
            builder.setMessage("Удаление завершено успешно.\n" +
                    "Все данные были удалены.");
            builder.setNegativeButton("Ок", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Navigation happens only when the user taps OK, not when the dialog is
                    // dismissed another way.
                    startDefaultActivity();
                }
            });
            builder.show();
        } else {
            String errorName = jsonObject.getString("error_name");
            initAlertDialog(errorName);
        }
    }

    /**
     * Clears route, companion, user and contact tables, removes the registration, empties the
     * stored sender name and resets the registration flags and the temporary code. It is public
     * and depends on no response, so it can run before or after the server call.
     */
    public void deleteAccountInfo() {
        Route.deleteAll();
        WithMe.deleteAll();
        User.clearTable();
        Contact.deleteAll();

        RegistrationManager.deleteRegistration(this);
        SharedPreferences settings = getSharedPreferences("ru.selbedex.mid.Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes the "NameSend" key directly in the shared prefs file rather than through
        // MySharedPreferences.
        editor.putString("NameSend", "");
        editor.commit();

        MySharedPreferences.setUserRegistered(this, false);
        MySharedPreferences.setAtLeastOneNumberConfirmed(this, false);
        MySharedPreferences.setAtLeastOneNumberAdded(this, false);
        MySharedPreferences.setTempRegCode(this, "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }
}
