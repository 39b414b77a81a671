/*
 * Lists every locally stored country with a live search filter. A tapped country opens the
 * institution screen once fine location permission is granted. One adapter serves the list, the
 * filter and the item lookup in the click handler, and the filter callback toggles the empty-state
 * text. onStart resets the search on each return so the full list shows again.
 */
package ru.selbedex.mid.ui.institution;

import android.Manifest;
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
import android.widget.Toast;

import com.github.florent37.runtimepermission.RuntimePermission;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.CountrySimpleAdapter;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.Utility;

public class InformationCountryListActivity extends BaseActivity {

    private EditText inputSearch;

    private ListView lvCountries;

    /**
     * Empty-state text, shown by the filter callback when no country matches and hidden otherwise.
     */
    private TextView tvEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information_country_list);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.country));

        tvEmpty = findViewById(R.id.tvEmpty);

        lvCountries = findViewById(R.id.listView);

        List<CountrySimple> countries = CountrySimple.getAllCountries();

        final CountrySimpleAdapter adapter = new CountrySimpleAdapter(this, countries);
        lvCountries.setAdapter(adapter);

        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Each tap asks for fine location permission. Acceptance passes the country on, a
                // denial shows a toast, and a permanent denial also opens the app settings.
                RuntimePermission.askPermission(InformationCountryListActivity.this)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .onAccepted(result -> {
                            Intent intent = new Intent(InformationCountryListActivity.this, InformationInstitutionItemActivity.class);
                            // The position captured at tap time is resolved through the adapter
                            // inside the callback, after the permission dialog closes.
                            CountrySimple countrySimple = adapter.getItem(position);
                            // Marks the launch as coming from a chosen country and passes that
                            // country's id and name as extras.
                            intent.putExtra("EXTRAS_LOCAL_COUNTRY", true);
                            intent.putExtra("countryID", countrySimple.getId());
                            intent.putExtra("countryName", countrySimple.getName());
                            startActivity(intent);
                        })
                        .onDenied(result -> ToastHelper.showToast(getString(R.string.permission_location), Toast.LENGTH_LONG))
                        .onForeverDenied(result -> {
                            ToastHelper.showToast(getString(R.string.permission_location_settings), Toast.LENGTH_LONG);
                            Utility.showAppSettings(InformationCountryListActivity.this);
                        })
                        .ask();
            }
        });

        inputSearch = findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Every keystroke re-runs the adapter filter with the whole current text. The
                // filter finishes asynchronously and the listener gets the match count; a count of
                // 0 shows tvEmpty.
                adapter.getFilter().filter(text, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        if (count == 0) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onStart() {
        // Clearing the text fires onTextChanged, which re-filters with an empty string and
        // restores the full list before the screen appears.
        if (inputSearch.getText() != null) {
            inputSearch.setText("");
        }

        inputSearch.clearFocus();
        View view = findViewById(R.id.coordinator);
        // The keyboard is hidden using the coordinator view's window token, and focus moves to the
        // list so the search field does not take it back.
        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        lvCountries.requestFocus();

        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the menu item with id 0, if present, and returns true to keep the options menu
        // shown.
        menu.removeItem(0);
        return true;
    }

}
