/*
 * Lists countries so the user can pick one, with an optional leading "Все страны" entry, and
 * returns the choice to the caller through setResult. Typing in the search field narrows the list
 * using the ArrayAdapter's filter. The result Intent carries the id, code and name under the
 * public key constants, so callers read them with the same names.
 */
package ru.selbedex.mid.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsLocationCountryListActivity extends BaseActivity {

  public static final String COUNTRY_ID = "countryId";
  public static final String COUNTRY_NAME = "countryName";
  public static final String COUNTRY_CODE = "countryCode";
  public static final String ALL_COUNTRIES = "allCountries";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_settings_location_country_list);
    super.onCreate(savedInstanceState);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("Страны");
    }
    List<CountrySimple> values = new ArrayList<>();
    if (getIntent().getBooleanExtra(ALL_COUNTRIES, false)) {
      // Added first, and only when the caller passes ALL_COUNTRIES=true, with id 0 and code "xx".
      values.add(new CountrySimple(0, "Все страны", "xx"));
    }

    List<CountrySimple> countries = CountrySimple.getAllCountries();
    if (countries != null && !countries.isEmpty()) {
      values.addAll(countries);
    }

    final ListView listView = findViewById(R.id.lvCountry);

    final ArrayAdapter<CountrySimple> adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
    listView.setAdapter(adapter);

    listView.setOnItemClickListener((adapterView, view, position, l) -> {
      // The item is taken from the adapter, not from values, because after filtering the position
      // refers to the filtered list.
      CountrySimple selectedValue = adapter.getItem(position);
      Intent intent = new Intent();
      // If no item is found, RESULT_OK is still returned, but the Intent has no extras.
      if (selectedValue != null) {
        intent.putExtra(COUNTRY_ID, selectedValue.getId());
        intent.putExtra(COUNTRY_CODE, selectedValue.getCountryCode());
        intent.putExtra(COUNTRY_NAME, selectedValue.getName());
      }
      setResult(RESULT_OK, intent);
      finish();
    });

    final EditText searchFilter = findViewById(R.id.inputSearch);
    searchFilter.addTextChangedListener(new TextWatcher() {

      // Filtering runs asynchronously and matches against each item's toString(), the same text
      // the row displays.
      @Override
      public void onTextChanged(CharSequence cs, int start, int before, int count) {
        // When user changed the Text
        adapter.getFilter().filter(cs);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returns true without adding or clearing any items.
    return true;
  }
}
