/*
 * Lets the user pick one of three synchronization modes (off, Wi-Fi, automatic) from a spinner and
 * saves the chosen position under "TypeConnection" at once. Two string arrays share the same index
 * order: one labels the spinner, the other supplies the explanatory text shown below it. The
 * confirm button checks the network, then reads the saved mode back. Mode 0 shows a dialog saying
 * updates are off. Any other mode records the time and asks the service for the latest update, and
 * BaseActivity handles the reply through the overridden hooks.
 */
package ru.selbedex.mid.ui.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.ui.BaseActivity;

/**
 * Screen for choosing the synchronization mode. The chosen spinner position is stored as
 * "TypeConnection" in the "ru.selbedex.mid.Prefs" file.
 */
public class SettingsConnectionActivity extends BaseActivity {

    private TextView tvSettingsInfo;
    private String[] dataInfo;
    private Spinner sTypeConnection;
    /**
     * Starts true so that only the selection callback fired by the initial setSelection skips
     * saving; every later callback saves.
     */
    private boolean first = true;

    @Override
    protected void onCreate(Bundle b) {
        // The layout is set before super.onCreate, so it is already in place while BaseActivity
        // runs its own setup.
        setContentView(R.layout.activity_settings_connection);
        super.onCreate(b);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.settings_synchronization));
        }

        // Index order must match the stored value and dataInfo: 0 is off, 1 is Wi-Fi, 2 is
        // automatic.
        String[] modeLabels = new String[]{
                getString(R.string.update_dialog_disable),
                getString(R.string.update_dialog_wifi),
                getString(R.string.update_dialog_auto)
        };

        dataInfo = new String[]{
                getString(R.string.settings_off),
                getString(R.string.settings_wifi),
                getString(R.string.settings_auto)
        };

        tvSettingsInfo = findViewById(R.id.tvSettingsInfo);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, modeLabels);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sTypeConnection = findViewById(R.id.sTypeConnection);
        sTypeConnection.setAdapter(adapter);
        sTypeConnection.setPrompt(getString(R.string.settings_synchronization));

        SharedPreferences preferences = getSharedPreferences("ru.selbedex.mid.Prefs", MODE_PRIVATE);
        // Defaults to 0 (off) when nothing is stored. A stored value outside 0..2 would make
        // dataInfo[typeConnection] throw.
        Integer typeConnection = preferences.getInt("TypeConnection", 0);

        sTypeConnection.setSelection(typeConnection);
        tvSettingsInfo.setText(dataInfo[typeConnection]);

        sTypeConnection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // The first call comes from the initial setSelection and is ignored
                if (!first) {
                    SharedPreferences settings = getSharedPreferences("ru.selbedex.mid.Prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The spinner position itself is the stored value, so reordering modeLabels
                    // changes what the stored numbers mean.
                    editor.putInt("TypeConnection", sTypeConnection.getSelectedItemPosition());
                    // commit() writes synchronously, so checkUpdateSettings reads the new value
                    // even if the button is tapped right afterwards.
                    editor.commit();

                    tvSettingsInfo.setText(dataInfo[sTypeConnection.getSelectedItemPosition()]);

                    Toast toast = Toast.makeText(SettingsConnectionActivity.this,
                                                 R.string.successTitle,
                                                 Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Cleared after each callback, so from the second selection on, every change is
                // saved and a toast is shown.
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        (findViewById(R.id.agreeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdateSettings();
            }
        });
    }

    /**
     * Reads the mode from preferences rather than from the spinner; since each change is committed
     * at once, both normally agree.
     */
    private void checkUpdateSettings() {
        if (!NetworkHelper.isConnected(this)) {
            ToastHelper.showToast(R.string.check_connection);
            return;
        }

        SharedPreferences preferences = getSharedPreferences("ru.selbedex.mid.Prefs", MODE_PRIVATE);
        int typeConnection = preferences.getInt("TypeConnection", 0);

        // For example, with the stored value 0 the user sees the dialog and no request is made;
        // with 1 or 2 the request goes through checkLastUpdate.
        if (typeConnection == 0) {
            initAlertDialog(getString(R.string.update_is_disabled3), false);
        } else {
            checkLastUpdate();
        }
    }

    @Override
    protected void checkLastUpdate() {
        // The time is stored in seconds: 90,500 ms since the epoch becomes 90 after integer
        // division.
        MySharedPreferences.setLastTimeAskedAboutUpdate(this, System.currentTimeMillis() / 1000);
        // The handler from BaseActivity receives the result and calls actionIfNoAvailableUpdates
        // when there is nothing new.
        Service.getInstance(getApplicationContext()).synchronizeLast(getLastUpdateServiceHandler());
    }

    @Override
    protected void actionIfNoAvailableUpdates() {
        ToastHelper.showToast(R.string.no_available_updates);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the menu item with id 0 if there is one. Returning true still shows whatever
        // items remain.
        menu.removeItem(0);
        return true;
    }

}
