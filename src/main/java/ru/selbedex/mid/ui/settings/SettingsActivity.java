/*
 * Main settings screen with five fixed entries; a tap is mapped to its action by list position.
 * The first two entries open the emergency contacts screen with type 1 or 2, but only when a
 * stored user has a non-empty token; otherwise the registration-required dialog is shown. The
 * other entries open sync settings, account management and the about screen.
 */
package ru.selbedex.mid.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ItemsAdapter;
import ru.selbedex.mid.db.model.IItem;
import ru.selbedex.mid.db.model.Item;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.RegistrationManager;

public class SettingsActivity extends BaseActivity {

    private ListView lvInformation;

    /**
     * These values are list positions, so they must stay in the same order as the items.add calls
     * in onCreate; adding or reordering an entry means updating both.
     */
    private static final int CHS_CONTACTS = 0;
    private static final int CHS_NAME = 1;
    private static final int SYNC_SETTINGS = 2;
    private static final int ACCOUNT_MANAGEMENT = 3;
    private static final int ABOUT_APP = 4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information);
        super.onCreate(savedInstanceState);

        lvInformation = findViewById(R.id.lvInformation);
        ArrayList<IItem> items = new ArrayList<>();
        items.add(new Item(getString(R.string.chs_contacts), ""));
        items.add(new Item(getString(R.string.chs_name), ""));
        items.add(new Item(getString(R.string.settings_synchronization), ""));//Настройки синхронизации
        items.add(new Item(getString(R.string.account_managment), ""));
        items.add(new Item(getString(R.string.about_app), ""));
        ItemsAdapter adapter = new ItemsAdapter(this, items);
        lvInformation.setAdapter(adapter);
        lvInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case CHS_CONTACTS:
                        // The contacts entry and the name entry open the same screen; the "type"
                        // extra (1 or 2) is the only difference.
                        goToEmergencySettings(1);
                        break;
                    case CHS_NAME:
                        goToEmergencySettings(2);
                        break;
                    case SYNC_SETTINGS:
                        startActivity(new Intent(SettingsActivity.this, SettingsConnectionActivity.class));
                        break;
                    case ACCOUNT_MANAGEMENT:
                        startActivity(new Intent(SettingsActivity.this, SettingsAccountManagementActivity.class));
                        break;
                    case ABOUT_APP:
                        startActivity(new Intent(SettingsActivity.this, SettingsHelpActivity.class));
                        break;
                }
            }
        });

    }

    /**
     * Opens SettingsContactsActivity with the given type only for a stored user with a non-empty
     * token.
     */
    private void goToEmergencySettings(int type) {
        User user = User.getUserInfo();

        // A missing user, a null token or an empty token all lead to the registration-required
        // dialog.
        if (user != null && !TextUtils.isEmpty(user.getUserToken())) {
            Intent intent = new Intent(this, SettingsContactsActivity.class);
            intent.putExtra("type", type);
            startActivity(intent);
        } else {
            RegistrationManager.showRegNeededAlertDialog(this,false);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding or clearing any items of its own.
        return true;
    }
}
