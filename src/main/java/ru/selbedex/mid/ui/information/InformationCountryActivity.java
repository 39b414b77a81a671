/*
 * Shows the country directory in two tabs that share one ListView, one search field and the
 * countries list. The downloaded tab lists countries from CountryInfo's download list, offers a
 * batch update when any country is flagged new, and opens InformationCountryItemActivity on a row
 * tap. The download-more tab lists every country with its status as checkable rows and sends up to
 * MAX_CHECKED_COUNTRIES selected IDs to InformationCountrySizeActivity. Each tab switch reloads
 * countries, builds a new CountryAdapter and swaps the search watcher. A static checkedCount,
 * moved through checkedInc and checkedDec, decides whether btnStartUpdate is enabled, and any
 * activity result returns the user to the downloaded tab.
 */
package ru.selbedex.mid.ui.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.CountryAdapter;
import ru.selbedex.mid.db.model.country.Country;
import ru.selbedex.mid.db.model.country.CountryInfo;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.settings.SettingsConnectionActivity;

public class InformationCountryActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    private ToggleButton btnDownloadMore;
    /**
     * Public and static so the static checkCheckedCount can reach the buttons; each onCreate
     * overwrites them with the views of the newest instance.
     */
    public static ToggleButton btnDownloaded;
    public static Button btnStartUpdate;
    private ListView lvCountries;
    private EditText inputSearch;
    private TextView tvEmpty;
    private TextView tvNotLoaded;
    /**
     * Holds the list of whichever tab was loaded last; onStart, the selected-ID collection and the
     * downloaded tab's row clicks all read it, the last by list position.
     */
    private List<Country> countries;
    /**
     * Static count of checked rows, used only to enable btnStartUpdate. It is counted again in
     * onStart and reset whenever the download tab is opened.
     */
    private static int checkedCount;
    /**
     * Only its window token is used, to hide the soft keyboard.
     */
    private EditText etHack;
    /**
     * The search listener of the tab shown; a tab switch replaces it.
     */
    private TextWatcher searchWatcher;

    /**
     * Upper bound on the IDs sent in one download: 11 selected rows show a warning instead of
     * opening InformationCountrySizeActivity.
     */
    private static final int MAX_CHECKED_COUNTRIES = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information_country);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Справочник стран");
        }


        btnDownloadMore = findViewById(R.id.btnDownloadMore);
        btnDownloadMore.setOnClickListener(this);

        btnDownloaded = findViewById(R.id.btnDownloaded);
        btnDownloaded.setOnClickListener(this);

        btnStartUpdate = findViewById(R.id.btnStartUpdate);

        lvCountries = findViewById(R.id.listView);
        inputSearch = findViewById(R.id.inputSearch);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvNotLoaded = findViewById(R.id.tvNotLoaded);

        etHack = findViewById(R.id.etHack);

        // The download list is loaded here only to choose the opening tab: an empty list opens
        // download-more, otherwise downloaded. The performClick calls go through onClick, and the
        // chosen tab reloads countries before onStart counts its selections.
        countries = Country.getAllCountries(false);
        countries = CountryInfo.getCountryDownloadListWithStatus(countries);
        if(countries.isEmpty()){
            btnDownloadMore.performClick();
        }else {
            btnDownloaded.performClick();
        }
    }



    //func count children checked in listview
    public static void checkedInc() {
        // Each change re-evaluates the button at once, so btnStartUpdate must already be set by
        // onCreate before these are called.
        checkedCount++;
        checkCheckedCount();
    }


    public static void checkedDec() {
        // Nothing stops the count going below zero; a negative count keeps the button disabled.
        checkedCount--;
        checkCheckedCount();
    }


    private static void checkCheckedCount() {
        // Any positive count enables the button: 1 enables it, 0 or a negative value disables it.
        if (checkedCount > 0) {
            InformationCountryActivity.btnStartUpdate.setEnabled(true);
        } else {
            InformationCountryActivity.btnStartUpdate.setEnabled(false);
        }
    }

    @Override
    public void onStart() {
        hideKeyboard();
        // Runs every time the screen becomes visible, so the count starts from the rows still
        // checked and the button follows it.
        btnStartUpdate.setEnabled(false);
        checkedCount = 0;
        // With three selected rows the loop calls checkedInc three times, ending at checkedCount 3
        // with the button enabled.
        for (Country c : countries) {
            if (c.isSelected()) {
                checkedInc();
            }
        }
        super.onStart();
    }


    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(etHack.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        // The tab buttons are toggles, so each case sets both checked states by hand to keep
        // exactly one tab checked.
        switch (v.getId()) {
            case R.id.btnDownloadMore:
                btnDownloadMore.setChecked(true);
                btnDownloaded.setChecked(false);
                loadDataDownloadMore();
                ((FrameLayout) btnStartUpdate.getParent()).setVisibility(View.VISIBLE); // Show button
                // The start button gets its listener only when this tab opens; the downloaded tab
                // hides the button's container rather than removing the listener.
                btnStartUpdate.setOnClickListener(this);
                // Reset after the list is rebuilt; rows the new list already marks as selected are
                // not counted until onStart runs again.
                checkedCount = 0;
                hideKeyboard();
                break;
            case R.id.btnDownloaded:
                btnDownloaded.setChecked(true);
                btnDownloadMore.setChecked(false);
                loadDataDownloaded();
                ((FrameLayout) btnStartUpdate.getParent()).setVisibility(View.GONE); // Hide button
                hideKeyboard();
                break;
            case R.id.btnStartUpdate:
                // When updates are off, the dialog's OK opens SettingsConnectionActivity and
                // Cancel only closes it; with no network, initAlertDialog is shown instead of
                // collecting IDs.
                if (!updateIsEnabled()) {
                    new AlertDialog.Builder(this)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(InformationCountryActivity.this, SettingsConnectionActivity.class));
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setTitle(getResources().getString(R.string.errorTitle))
                            .setMessage(getString(R.string.update_is_disabled2))
                            .show();
                } else {
                    if (!hasNetworkConnection(this)) {
                        initAlertDialog();
                    } else {

                        // IDs are taken from the rows' own selected flags, not from checkedCount.
                        // 11 or more IDs show the limit alert, 1 to 10 open
                        // InformationCountrySizeActivity with the ID list, and 0 shows the
                        // none-selected error.
                        ArrayList<Integer> result = new ArrayList<Integer>();
                        for (Country c : countries) {
                            if (c.isSelected()) {
                                result.add(c.getId());
                            }
                        }
                        if(result.size() > MAX_CHECKED_COUNTRIES){
                            showAlertMaxSelectedCountriesCount();
                        }else {
                            if (result.size() > 0) {
                                Intent intent = new Intent(this, InformationCountrySizeActivity.class);
                                intent.putExtra("selectedCountry", result);
                                // Request code 2 is not checked; onActivityResult reloads the
                                // downloaded tab for every result.
                                startActivityForResult(intent, 2);
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton("OK", null).create();
                                alertDialog.setTitle("Ошибка");
                                alertDialog.setMessage("Не выбрана ни одна страна для загрузки");
                                alertDialog.show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showAlertMaxSelectedCountriesCount() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton("OK", null).create();
        alertDialog.setTitle("Внимание");
        alertDialog.setMessage("Максимальное количество стран для одновременной загрузки не более "+MAX_CHECKED_COUNTRIES+".");
        alertDialog.show();
    }

    private void loadDataDownloadMore() {
        countries = Country.getAllCountries(false);
        countries = CountryInfo.getAllCountriesWithStatus(countries);
        // Hides the downloaded tab's message so only tvEmpty can show on this tab.
        tvNotLoaded.setVisibility(View.GONE);
        if (countries.size() > 0) {
            tvEmpty.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
        }

        final CountryAdapter adapter = new CountryAdapter(this, countries, 1);
        lvCountries.setAdapter(adapter);

        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the row tap to the row's checkbox, so the checkbox's own click handling
                // runs just as if it had been tapped directly.
                CheckBox cb = view.findViewById(R.id.checkBox);
                cb.performClick();
            }
        });

        // Removing the previous tab's watcher first keeps one watcher on the field; without it the
        // old adapter would also filter on each keystroke.
        inputSearch.removeTextChangedListener(searchWatcher);
        inputSearch.addTextChangedListener(searchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                adapter.getFilter().filter(text, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // Sets tvEmpty from the number of rows left after filtering.
                        if (count == 0 && !text.equals("")) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                        }
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Clears any query left from the previous tab; the field notifies its listeners, including
        // the watcher just added.
        inputSearch.setText("");

    }


    private void loadDataDownloaded() {
        countries = Country.getAllCountries(false);
        countries = CountryInfo.getCountryDownloadListWithStatus(countries);
        // tvNotLoaded marks an empty download list; the search filter below leaves tvEmpty alone
        // while it is visible.
        if (countries.size() > 0) {
            tvNotLoaded.setVisibility(View.GONE);
        } else {
            tvNotLoaded.setVisibility(View.VISIBLE);
        }

        // Joins the IDs of countries flagged new with commas, e.g. new countries 3 and 7 give
        // "3,7". An empty string means nothing to update, and no dialog is shown.
        String query = "";
        for (Country country : countries) {
            if (country.isNew()) {
                if (TextUtils.isEmpty(query)) query += country.getId();
                else query += "," + country.getId();
            }
        }
        if (!TextUtils.isEmpty(query)) {
            final String query2 = query;
            // Not cancelable, so the user must press close or OK; OK passes the ID string to
            // InformationCountryUpdateActivity.
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Для загруженных стран доступны обновления. Обновить?").setCancelable(false).setNegativeButton("Закрыть", null).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(InformationCountryActivity.this, InformationCountryUpdateActivity.class);
                    intent.putExtra("query", query2);
                    startActivityForResult(intent, 2);
                    dialog.dismiss();
                }
            }).show();
        }
        final CountryAdapter adapter = new CountryAdapter(this, countries, 2);
        lvCountries.setAdapter(adapter);

        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(InformationCountryActivity.this, InformationCountryItemActivity.class);
                // position indexes countries directly. The extras use the keys
                // InformationCountryItemActivity reads: name, content, ID and consular link.
                Country country = countries.get(position);
                intent.putExtra("countryName", country.getName());
                intent.putExtra("countryContent", country.getContent());
                intent.putExtra("countryID", country.getId());
                intent.putExtra("countryLinkConsul", country.getLinkConsul());
                startActivity(intent);
            }
        });

        inputSearch.removeTextChangedListener(searchWatcher);
        inputSearch.addTextChangedListener(searchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                adapter.getFilter().filter(text, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // With no downloaded countries only the not-loaded message shows, because
                        // tvEmpty is changed only while tvNotLoaded is hidden.
                        if (tvNotLoaded.getVisibility() != View.VISIBLE) {
                            if (count == 0) {
                                tvEmpty.setVisibility(View.VISIBLE);
                            } else {
                                tvEmpty.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        inputSearch.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, whatever the request or result code, rebuilds the downloaded tab through
        // onClick, so the list is reloaded from CountryInfo and the update prompt is checked
        // again.
        btnDownloaded.performClick();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Drops menu item 0 and returns true so the menu is still displayed.
        menu.removeItem(0);
        return true;
    }
}
