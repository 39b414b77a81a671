/*
 * Lists the cities of one country that have legal-aid institutions and lets the user filter them
 * by name. The country id and name arrive as intent extras from JuridicalHelpCountryListActivity.
 * The id selects cities through InstitutionLegal, and the name becomes the title. Typing in the
 * search field runs the adapter's filter and toggles an empty-list message. Tapping a city opens
 * JuridicalHelpDetailActivity with that city's id and name.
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
import ru.selbedex.mid.adapter.CityAdapter;
import ru.selbedex.mid.db.model.City;
import ru.selbedex.mid.db.model.InstitutionLegal;
import ru.selbedex.mid.ui.BaseActivity;

public class JuridicalHelpCityListActivity extends BaseActivity {
    private ListView mCityListView;
    private TextView mEmptyTextView;
    private EditText mEditTextSearch;
    /**
     * These defaults apply only when the intent has no extras; in that case 0 is passed to the
     * city query as is.
     */
    private int mCountryId = 0;
    private String mCountryName = "Неизвестная страна";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_juridical_help_city_list);
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCountryId = extras.getInt("countryID", 0);
            mCountryName = extras.getString("countryName");
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mCountryName);

        initViews();
    }

    @Override
    public void onStart() {
        // onStart runs every time the screen becomes visible, so the search is reset each time.
        // Setting empty text fires the text watcher, which refilters with an empty query.
        if (mEditTextSearch.getText() != null) {
            mEditTextSearch.setText("");
        }
        mEditTextSearch.clearFocus();
        // hide the soft keyboard so it does not pop up for the search field
        EditText editText = findViewById(R.id.etHack);
        // The keyboard is closed through the window token of the etHack view; if the service is
        // unavailable, this step is skipped.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // Focus goes to the list so the cleared search field is left unfocused.
        mCityListView.requestFocus();
        super.onStart();
    }

    private void initViews() {
        mEmptyTextView = findViewById(R.id.tvEmpty);
        mCityListView = findViewById(R.id.listView);

        // Loaded once in onCreate, so the list reflects the data as it was when the screen was
        // created.
        List<City> cities = InstitutionLegal.getJuridicalHelpCities(mCountryId);

        final CityAdapter adapter = new CityAdapter(this, cities);
        mCityListView.setAdapter(adapter);
        mCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(JuridicalHelpCityListActivity.this, JuridicalHelpDetailActivity.class);

                // The city's id travels under the key countryID and its name under location.
                // JuridicalHelpDetailActivity reads both keys to query institutions and to set its
                // title.
                City city = adapter.getItem(position);
                intent.putExtra("countryID", city.getId());
                intent.putExtra("location", city.getName());
                startActivity(intent);
            }
        });

        mEditTextSearch = findViewById(R.id.inputSearch);
        mEditTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, final int start, int before, int count) {
                // The filter runs asynchronously and reports the number of matches to the
                // listener. The empty message is shown only when that number is 0, for example for
                // a query that matches no city name; any other count hides it.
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
        // Removes the menu item with id 0 if present; returning true still displays the menu.
        menu.removeItem(0);
        return true;
    }
}
