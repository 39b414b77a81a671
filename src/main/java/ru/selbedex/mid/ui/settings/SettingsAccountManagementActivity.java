/*
 * Shows account actions as a list whose content depends on whether the user is registered: one
 * entry to register, or two entries for registration data and for deleting the account.
 * updateItems refills the items list that the adapter displays. onResume runs it again and
 * notifies the adapter, so the list changes after registration or deletion in another screen.
 * Clicks are handled by list position, which matches the order of entries in updateItems.
 */
package ru.selbedex.mid.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ItemsAdapter;
import ru.selbedex.mid.db.model.IItem;
import ru.selbedex.mid.db.model.Item;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.registration.RegistrationActivity;
import ru.selbedex.mid.ui.registration.RegistrationItemActivity;

public class SettingsAccountManagementActivity extends BaseActivity {

    /**
     * One list object is kept for the adapter's whole life and refilled in place, so the adapter
     * always shows the current contents.
     */
    private ArrayList<IItem> items = new ArrayList<>();
    private ListView lv;
    private ItemsAdapter adapter;
    private Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information);
        super.onCreate(savedInstanceState);

        // Must be set before updateItems, which reads the registration flag through ctx.
        ctx = this;


        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Учетная запись");
        }

        lv = findViewById(R.id.lvInformation);
        // The list is filled before the adapter is created so the first display is already
        // correct.
        updateItems();
        adapter = new ItemsAdapter(this, items);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0://Регистрация -> изменение регистрации
                        // The registration state is read again at click time, so position 0 opens
                        // registration or the registration details depending on the current state.
                        if (!MySharedPreferences.getUserRegistered(ctx)) {
                            startActivity(new Intent(ctx, RegistrationActivity.class));
                        } else {
                            startActivity(new Intent(ctx, RegistrationItemActivity.class));
                        }
                        break;
                    // Position 1 only exists when the user is registered, because only then does
                    // updateItems add a second entry.
                    case 1://Удалить учетную запись
                        startActivity(new Intent(ctx, SettingsDeleteActivity.class));
                        break;
                }
            }
        });
    }

    private void updateItems() {
        // Cleared first because this runs on every resume, and without it the entries would pile
        // up.
        items.clear();
        if (!MySharedPreferences.getUserRegistered(ctx)) {
            items.add(new Item("Зарегистрировать пользователя", ""));
        } else {
            items.add(new Item("Регистрационные данные", ""));//Изменить регистрационные данные
            items.add(new Item("Удалить мою учетную запись", ""));
        }
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so the list is built twice on first display;
        // adapter is already set by then.
        updateItems();
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

}
