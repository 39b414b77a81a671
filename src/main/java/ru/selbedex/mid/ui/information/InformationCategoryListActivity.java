/*
 * Lists the child categories of one node in the category tree. The node is chosen from intent
 * extras in a fixed order: a "category" key string first, then a non-zero "type" meaning a root
 * element, then "categoryId". Tapping an entry looks up that entry's own children. If it has any,
 * the entry opens in another instance of this screen, so the user steps down the tree one level
 * per screen. Otherwise the entry opens in InformationCategoryItemActivity.
 */
package ru.selbedex.mid.ui.information;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ItemsAdapter;
import ru.selbedex.mid.db.model.Category;
import ru.selbedex.mid.db.model.IItem;
import ru.selbedex.mid.ui.BaseActivity;

/**
 * Страница Полезная информация
 * Список категорий для раздела
 */
public class InformationCategoryListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information_category_list);
        super.onCreate(savedInstanceState);

        // Missing int extras default to 0, and a missing "category" is null, which picks the
        // branch used below.
        int type = getIntent().getIntExtra("type", 0);
        int categoryId = getIntent().getIntExtra("categoryId", 0);
        String category = getIntent().getStringExtra("category");
        if (getIntent().hasExtra("CATEGORY_NAME")) {
            setTitle(getIntent().getStringExtra("CATEGORY_NAME"));
        }

        final List<IItem> list = new ArrayList<IItem>();
        // The key branch wins even when type or categoryId are also set. If the key matches
        // nothing, the list stays empty.
        if (category != null) {
            Category cat = Category.getChildrenByKey(category);
            if (cat != null) {
                List<Category> children = Category.getChildrenOfElement(cat.getId());
                if (children != null) list.addAll(children);
            }
        } else if (type != 0) {
            // This branch is reached from InformationActivity, which passes the root category's
            // type.
            list.addAll(Category.getChildrenOfRootElement(type));
        } else {
            // Reached when drilling down, since the screen then passes type 0 and a categoryId.
            // With no extras at all, this asks for the children of id 0.
            List<Category> children = Category.getChildrenOfElement(categoryId);
            if (children != null) list.addAll(children);
        }

        final ItemsAdapter adapter = new ItemsAdapter(this, list);

        ListView listView = findViewById(R.id.lvCategory);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Children are queried again on every tap so the choice between the list screen
                // and the item screen is made per entry.
                List<Category> children = Category.getChildrenOfElement(adapter.getItem(i).getId());
                if (children.size() > 0) {
                    Intent intent = new Intent(getApplicationContext(), InformationCategoryListActivity.class);
                    // Type is forced to 0 so the next screen takes the categoryId branch instead
                    // of reloading a root element.
                    intent.putExtra("type", 0);
                    intent.putExtra("categoryId", adapter.getItem(i).getId());
                    intent.putExtra("CATEGORY_NAME", adapter.getItem(i).getName());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), InformationCategoryItemActivity.class);
                    intent.putExtra("categoryId", adapter.getItem(i).getId());
                    intent.putExtra("CATEGORY_NAME", adapter.getItem(i).getName());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the menu item with id 0, if there is one, and still returns true so the menu can
        // be shown.
        menu.removeItem(0);
        return true;
    }
}
