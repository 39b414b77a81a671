/*
 * Shows the About screen as a fixed list of six items and opens a different target for each tapped
 * position. Three positions open activities in the settings package. Two send ACTION_VIEW intents
 * with custom-scheme URIs, so they depend on some activity declaring those schemes. The last opens
 * the country list. The order of the items added in onCreate must match the case numbers in the
 * click handler.
 */
package ru.selbedex.mid.ui.settings;

import android.content.Intent;
import android.net.Uri;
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
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsHelpActivity extends BaseActivity {
    /**
     * Reused by each click; it holds only the intent built for the most recent tap.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle b) {
        setContentView(R.layout.activity_information);
        super.onCreate(b);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("О программе");
        }

        ListView lvInformation = findViewById(R.id.lvInformation);
        // List positions 0..5 correspond to cases 0..5 below; inserting or reordering an item
        // shifts the screen every later row opens.
        ArrayList<IItem> items = new ArrayList<>();
        items.add(new Item("Справка", ""));
        items.add(new Item("Ваш отзыв о приложении", ""));
        items.add(new Item("Настройка обновления", ""));
        items.add(new Item("Политика конфиденциальности", ""));
        items.add(new Item("Согласие на обработку персональных данных", ""));
        items.add(new Item("Список стран эксплуатации", ""));

        ItemsAdapter adapter = new ItemsAdapter(this, items);
        lvInformation.setAdapter(adapter);
        lvInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any position outside 0..5 matches no case and does nothing.
                switch (position) {
                    case 0:
                        intent = new Intent(SettingsHelpActivity.this, SettingsHelpListActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(SettingsHelpActivity.this, SettingsHelpReviewActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(SettingsHelpActivity.this, SettingsHelpUpdateActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Opened by an implicit intent; if no installed activity handles this
                        // scheme, startActivity throws ActivityNotFoundException.
                        intent.setData(Uri.parse("mid.link.policy:start"));
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("mid.link.personal:start"));
                        startActivity(intent);
                        break;
                    case 5:
                        intent = new Intent(SettingsHelpActivity.this, SettingsActiveCountries.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears every menu item, including any added by BaseActivity, so this screen shows no
        // options menu.
        menu.clear();
        return true;
    }
}
