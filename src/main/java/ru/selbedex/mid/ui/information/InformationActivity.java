/*
 * Builds the "useful information" menu: three fixed entries, then one entry per root category,
 * each with an icon picked from the category's type. While a stored preference flag is set,
 * opening the screen first shows a dialog offering to go to the country directory now or later,
 * and either answer clears the flag. Taps are routed by list position. Positions 0 to 2 open fixed
 * screens, and later positions map back to the root category list and open the category list for
 * that category's type. Legal help goes through runJuridicalHelp, which decides between an alert
 * screen and the country list from two flags.
 */
package ru.selbedex.mid.ui.information;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.institution.InformationInstitutionActivity;
import ru.selbedex.mid.ui.juridical.JuridicalHelpAlertActivity;
import ru.selbedex.mid.ui.juridical.JuridicalHelpCountryListActivity;

/**
 * Страница Полезная информация
 */
public class InformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information);
        super.onCreate(savedInstanceState);

        // The dialog appears only while the preference flag is true, and both buttons set it to
        // false.
        if(MySharedPreferences.getShowInformationAlert(this)) {
            // The dialog is not cancelable, so the user must press one of the two buttons and the
            // flag is always cleared.
            new AlertDialog.Builder(this)
                .setPositiveButton("Сейчас", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MySharedPreferences.setShowInformationAlert(InformationActivity.this, false);
                        // "Now" clears the flag and also jumps straight to the country directory,
                        // the same screen as list position 1.
                        startActivity(new Intent(InformationActivity.this, InformationCountryActivity.class));
                    }
                })
                .setNegativeButton("Позднее", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MySharedPreferences.setShowInformationAlert(InformationActivity.this, false);
                    }
                })
                .setTitle("Справочные материалы не загружены")
                .setMessage("Справочную информацию по разделам можно загрузить в разделе \"Полезная информация\"")
                .setCancelable(false)
                .show();
        }

        ListView listView = findViewById(R.id.lvInformation);
        // The three fixed entries are added first and in this order because the click handler maps
        // positions 0, 1 and 2 to them by number.
        ArrayList<IItem> list = new ArrayList<IItem>();
        list.add(new Item("Список учреждений", "",
                R.drawable.information_list_instututions_icon));
        list.add(new Item("Справочник стран", "",
                R.drawable.information_list_countries_icon));
        list.add(new Item("Юридическая помощь за границей РФ", "",
                R.drawable.information_list_legal_aid_icon));
        // The list is final because the click listener reads it. If it is null or empty, the menu
        // has only the three fixed entries and the default branch is never reached.
        final List<Category> rootCategories = Category.getRootElements();
        if (rootCategories != null && rootCategories.size() > 0) {
            for (Category category : rootCategories) {
                // 1 - советы, 2 - первая помощь, 3 - чрезвычайные ситуации
                if (category.getType() == 1) {
                    list.add(new Item(category.getName(), "",
                            R.drawable.information_list_tips_icon));
                } else if (category.getType() == 2) {
                    list.add(new Item(category.getName(), "",
                            R.drawable.information_list_firsthelp_icon));
                } else if (category.getType() == 3) {
                    list.add(new Item(category.getName(), "",
                            R.drawable.information_list_emergency_icon));
                } else {
                    // Categories of any other type still get a row (with icon id 0), so each list
                    // position past the fixed three still lines up with one root category.
                    list.add(new Item(category.getName(), "", 0));
                }
            }
        }
        ItemsAdapter adapter = new ItemsAdapter(this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        startActivity(new Intent(InformationActivity.this,
                                InformationInstitutionActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(InformationActivity.this,
                                InformationCountryActivity.class));
                        break;
                    case 2:
                        runJuridicalHelp();
                        break;
                    // Positions from 3 on are root categories 0, 1, 2 and so on.
                    default:
                        // The index is the position minus the three fixed entries. For example, a
                        // tap on position 4 selects rootCategories.get(1). This branch can only
                        // run when rootCategories holds at least i - 3 + 1 items, because each row
                        // past the third was added from it.
                        Category selected = rootCategories.get(i - 3);
                        Intent intent = new Intent(InformationActivity.this, InformationCategoryListActivity.class);
                        // Only the type and name are passed; InformationCategoryListActivity uses
                        // a non-zero type to load that root element's children.
                        intent.putExtra("type", selected.getType());
                        intent.putExtra("CATEGORY_NAME", selected.getName());
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    /**
     * Shows the legal-help alert screen only when both the preference and the Service flag allow
     * it; otherwise it opens the country list directly.
     */
    private void runJuridicalHelp() {
        boolean showAlert = MySharedPreferences.getShowJuridicalHelpAlert(this);
        boolean showData = Service.getInstance(getApplicationContext()).isShowJuridicalInfoAlert();
        if(showAlert && showData) {
            // The Service flag is cleared before the alert starts, so a later call goes to the
            // country list while that flag stays false.
            Service.getInstance(getApplicationContext()).setShowJuridicalInfoAlert(false);
            Intent alert = new Intent(InformationActivity.this, JuridicalHelpAlertActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY keeps the alert out of the back stack once the user leaves
            // it.
            alert.setFlags(alert.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(alert);
        } else {
            startActivity(new Intent(InformationActivity.this, JuridicalHelpCountryListActivity.class));
        }
    }
}
