/*
 * Lists the countries that have legal-aid institutions; this screen is reached from the legal-aid
 * notice's OK button. Countries are loaded from InstitutionLegal once in onCreate. The search
 * field filters them through the adapter, and a text view appears when nothing matches. Tapping a
 * country opens JuridicalHelpCityListActivity with the country's id and name, which that screen
 * uses to load cities and set its title. onStart clears the search and hides the keyboard each
 * time the screen becomes visible.
 */
package ru.selbedex.mid.ui.juridical;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.CountrySimpleAdapter;
import ru.selbedex.mid.db.model.InstitutionLegal;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.ui.BaseActivity;

public class JuridicalHelpCountryListActivity extends BaseActivity {
    private ListView mCountryList;
    private TextView mEmptyTextView;
    private EditText mEditTextSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_juridical_help_country_list);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.country));

        initViews();
    }

    @Override
    public void onStart() {
        // Resetting the text to empty fires the text watcher, so coming back from a city list
        // refilters with an empty query.
        if (mEditTextSearch.getText() != null) {
            mEditTextSearch.setText("");
        }
        mEditTextSearch.clearFocus();
        // hide the soft keyboard so it does not pop up for the search field
        EditText editText = findViewById(R.id.etHack);
        // The keyboard is closed using the window token of the etHack view; if the service is
        // unavailable, this step is skipped.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // Focus is handed to the list so the cleared search field is left unfocused.
        mCountryList.requestFocus();
        super.onStart();
    }

    private void initViews() {
        mEmptyTextView = findViewById(R.id.tvEmpty);
        mCountryList = findViewById(R.id.listView);

        // Loaded once, so later data changes appear only after the activity is recreated.
        List<CountrySimple> countries = InstitutionLegal.getJuridicalHelpCountries();

        final CountrySimpleAdapter adapter = new CountrySimpleAdapter(this, countries);
        mCountryList.setAdapter(adapter);
        mCountryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(JuridicalHelpCountryListActivity.this, JuridicalHelpCityListActivity.class);

                CountrySimple country = adapter.getItem(position);
                // These extra keys must match the ones JuridicalHelpCityListActivity reads; if
                // countryID is missing there, it falls back to 0.
                intent.putExtra("countryID", country.getId());
                intent.putExtra("countryName", country.getName());
                startActivity(intent);
            }
        });

        mEditTextSearch = findViewById(R.id.inputSearch);
        mEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, final int start, int before, int count) {
                // The filter reports its match count to the listener. A count of 0, such as a
                // search for a name no country has, shows the empty message; any other count hides
                // it.
                adapter.getFilter().filter(charSequence, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        if (count == 0) mEmptyTextView.setVisibility(View.VISIBLE);
                        else mEmptyTextView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the menu item with id 0 if there is one; returning true still displays the menu.
        menu.removeItem(0);
        return true;
    }
}
