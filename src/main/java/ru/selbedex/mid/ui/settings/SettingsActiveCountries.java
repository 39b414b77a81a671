/*
 * Lists the countries from ActiveCountry.getAll in a plain one-line-per-row list; ArrayAdapter
 * takes each row's text from the CountrySimple toString method. The options menu is cleared, so
 * this screen shows none.
 */
package ru.selbedex.mid.ui.settings;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.ActiveCountry;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsActiveCountries extends BaseActivity {


    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_active_countries);
        super.onCreate(savedInstanceState);

        setTitle(R.string.array_of_country_available);

        mList = findViewById(R.id.list);

        List<CountrySimple> countries = ActiveCountry.getAll();

        // An empty country list simply shows an empty list.
        ArrayAdapter<CountrySimple> listAdapter = new ArrayAdapter<CountrySimple>(this, android.R.layout.simple_list_item_1, countries);

        mList.setAdapter(listAdapter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }
}
