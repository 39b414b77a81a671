/*
 * Shows the child categories of one help category as a list and lets the user drill down through
 * the tree. The parent comes from the "parentId" extra or, without it, from the category of type
 * TYPE_DEFAULT. If neither resolves, the screen closes with an error toast. Tapping an entry that
 * has children opens another instance of this activity for it, while a leaf opens
 * SettingsHelpFaqActivity.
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
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ItemsAdapter;
import ru.selbedex.mid.db.model.Category;
import ru.selbedex.mid.db.model.IItem;
import ru.selbedex.mid.db.model.Item;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsHelpListActivity extends BaseActivity {
  private static final String PARENT_ID_TEXT = "parentId";

  private static final int TYPE_DEFAULT = 4;

  private Context ctx;
  private Intent intent;
  private int parentId;

  /**
   * Kept as a field because click positions index into it; the adapter items are built from it in
   * the same order, so row N is categories.get(N).
   */
  private List<Category> categories = new ArrayList<>();
  private String title = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_information);
    super.onCreate(savedInstanceState);
    Category category;
    if (getIntent().hasExtra(PARENT_ID_TEXT)) {
      parentId = getIntent().getIntExtra(PARENT_ID_TEXT, 0);
      category = Category.get(parentId);
    } else {
      category = Category.getElementByType(TYPE_DEFAULT);
      if (category != null) {
        parentId = category.getId();
      }
    }
    // Reached both when Category.get cannot resolve the passed id and when no category of the
    // default type exists.
    if (category == null) {
      finish();
      ToastHelper.showToast(R.string.error_try_later);
      return;
    }
    ctx = getApplicationContext();

    title = getIntent().getStringExtra("title");
    // A missing or empty "title" extra falls back to the parent's name, so the top-level screen
    // shows that name and nested screens show the name passed by the caller.
    title = (title == null || title.equals("")) ? category.getName() : title;
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }
    ListView lv = findViewById(R.id.lvInformation);

    categories = Category.getChildrenOfElement(parentId);

    ArrayList<IItem> items = new ArrayList<>();
    for (Category cat : categories) {
      items.add(new Item(cat.getName(), ""));
    }

    lv.setAdapter(new ItemsAdapter(this, items));
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        int currentCategoryId = categories.get(position).getId();
        List<Category> children = Category.getChildrenOfElement(currentCategoryId);
        // Children are looked up again on each tap; an entry with at least one sub-category
        // becomes the next parent, otherwise it is a leaf.
        if (children != null && children.size() > 0) {
          intent = new Intent(ctx, SettingsHelpListActivity.class);
          intent.putExtra(getParentIdText(), currentCategoryId);
          intent.putExtra("title", categories.get(position).getName());
          startActivity(intent);
        } else {
          intent = new Intent(ctx, SettingsHelpFaqActivity.class);
          intent.putExtra(SettingsHelpFaqActivity.getCategoryIdText(), currentCategoryId);
          // The leaf screen gets this screen's title, not the tapped name; e.g. tapping leaf "X"
          // under "Y" opens a FAQ titled "Y".
          intent.putExtra("title", title);
          startActivity(intent);
        }
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.clear();
    return true;
  }

  public static String getParentIdText() {
    return PARENT_ID_TEXT;
  }
}
