/*
 * Screen for creating a new travel route or editing a saved one. It collects a departure country
 * and city, any number of intermediate stops, a destination country, city and dates, a storage
 * period and a list of companions. When the launching intent carries extras, a route id is read
 * and loadData fills the fields and stops from the stored Route and Arrive records; otherwise the
 * form starts empty with a default departure country. Country spinners launch a country list
 * screen instead of their own dropdown, and onActivityResult writes the chosen country or
 * companion back into the form. Pressing save runs checkForm, and only when it passes does
 * saveData write the route and then rewrite its companions and stops; dates are shown as
 * dd.MM.yyyy text and stored as seconds since the epoch.
 */
package ru.selbedex.mid.ui.route;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.WithMeAdapter;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.db.model.route.Arrive;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.db.model.route.WithMe;
import ru.selbedex.mid.helper.SpinnerHelper;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.registration.WithMeActivity;
import ru.selbedex.mid.ui.settings.SettingsLocationCountryListActivity;
import ru.selbedex.mid.utils.CONST;

public class NewRoutesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Pattern used both to show dates in the text fields and to parse them back. Every date field
     * round-trips through it, so changing it also changes what parsing accepts for fields that are
     * already filled.
     */
    private static final String DATE_FORMAT_DEFAULT = "dd.MM.yyyy";

    /**
     * Request codes for startActivityForResult. onActivityResult matches the first three to the
     * country spinner that asked, and treats any other code, including REQUEST_WITH_ME, as a
     * companion result.
     */
    private final static int REQUEST_DEPARTURE = 1;
    private final static int REQUEST_BETWEEN_POINT = 2;
    private final static int REQUEST_DESTINATION = 3;
    private final static int REQUEST_WITH_ME = 4;
    private Spinner sCountry;
    private Spinner sCountryDestination;
    private EditText etDepartureCity;
    private EditText etDestinationCity;
    private Spinner sTimeSave;
    /**
     * Start date of the route; its picker is seeded through beginYear, beginMonth and beginDay.
     */
    EditText etBeginDate;
    private EditText etDestinationDate;
    private LinearLayout llArraveContainer;

    /**
     * Picker state used by the destination date picker and by every stop's begin date picker. Each
     * picker reseeds these from its own field before opening, so a value left by one picker does
     * not carry into another. Months are zero based, as in Calendar.
     */
    int myYearBeginArrive, myMonthBeginArrive, myDayBeginArrive;
    int beginYear, beginMonth, beginDay;
    /**
     * Picker state used by the end date pickers of all stops.
     */
    private int myYearEndArrive, myMonthEndArrive, myDayEndArrive;

    /**
     * Id of the route being edited, or 0 for a new route; saveData replaces 0 with the id returned
     * by Route.save.
     */
    private int id;
    /**
     * Stored route loaded by loadData. It stays null for a new route or when nothing is found for
     * id, and saveData updates an existing route only when it is set.
     */
    private Route route;
    /**
     * Companions shown in lvWithMe; onActivityResult edits or appends entries, and saveData writes
     * all of them under the route id.
     */
    private List<WithMe> withMe;
    private WithMeAdapter withMeAdapter;
    private ListView lvWithMe;
    /**
     * Result flag of checkForm: reset to true at its start, then set to false by setErrorForm, by
     * showSnackBar or by a missing destination. While it is still true, setErrorForm moves focus
     * to the field, so only the first invalid field gets focus.
     */
    private boolean checkError = true;

    /**
     * Country list behind every country spinner. Spinner positions are mapped to and from country
     * ids through SpinnerHelper using this same list, so positions stay valid only while its order
     * is unchanged.
     */
    private List<CountrySimple> countries = new ArrayList<>();
    /**
     * Stop spinner that last opened the country list, so a REQUEST_BETWEEN_POINT result can be
     * applied to that stop.
     */
    private Spinner lastSpinner;

    /**
     * Sets the ListView height to fit every row, so the list shows all items without scrolling on
     * its own. extraHeight adds extra pixels on top of the measured total.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, Integer extraHeight) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter == null) {
            return;
        }

        // Rows are measured no wider than the list's current width and with unbounded height, so a
        // wrapping row reports its full height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A fresh view is built for each row without a recycled view, only to be measured; it
            // is never attached to the list.
            View view = listAdapter.getView(i, null, listView);

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // Rows plus the dividers between them plus extraHeight. For example, 3 rows of 100 px with
        // a 2 px divider and extraHeight = 0 give 300 + 2 * 2 = 304 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + extraHeight;

        listView.setLayoutParams(params);

        listView.requestLayout();
    }

    /**
     * Builds the form and wires its listeners; in edit mode it also fills the form from storage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.new_routes);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_route_create));
        }

        Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();

        // Loaded before any spinner is built, because setCountrySpinner hands this list to each
        // adapter. A null result becomes an empty list so the adapters and position lookups still
        // work.
        countries = CountrySimple.getAllCountries();
        if (countries == null) {
            countries = new ArrayList<>();
        }

        // Any extras switch to edit mode: the route id is read, and the destination block is shown
        // at once instead of behind the add button. Extras without routeId give id 0, which then
        // saves as a new route but with the destination block already open.
        if (extras != null) {
            id = intent.getIntExtra("routeId", 0);
            findViewById(R.id.addDestination).setVisibility(View.GONE);
            findViewById(R.id.linearLayoutDestination).setVisibility(View.VISIBLE);
        } else {
            id = 0;
        }

        TextView underButtonTV = findViewById(R.id.underButtonTv);
        // Each tap appends an empty stop to the container.
        underButtonTV.setOnClickListener(v -> addArriveView(null));

        llArraveContainer = findViewById(R.id.llArriveContainer);

        etDepartureCity = ((EditText) findViewById(R.id.etDepartureCity));
        etDepartureCity.setOnFocusChangeListener(getEtFocusListener());

        ((Button) findViewById(R.id.btnRoutesSave)).setOnClickListener(this);
        sCountry = findViewById(R.id.sCountry);
        setCountrySpinner(sCountry);
        // Preselects the departure country from the default country code; in edit mode loadData
        // overrides it later.
        setFromCountry();

        sCountryDestination = findViewById(R.id.sCountryDestination);
        setCountrySpinner(sCountryDestination);
        etBeginDate = ((EditText) findViewById(R.id.etBeginDate));
        etDestinationCity = ((EditText) findViewById(R.id.etDestinationCity));
        etDestinationCity.setOnFocusChangeListener(getEtFocusListener());
        etDestinationDate = ((EditText) findViewById(R.id.etDestinationDate));
        sTimeSave = findViewById(R.id.sTimeSave);
        // Storage period choices. The selected position goes to getDeleteTime and is also stored
        // as the route's storage time, so loadData restores it directly as a position.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CONST.savePeriodVariable);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sTimeSave.setAdapter(adapter);
        sTimeSave.setPrompt("Время хранения");
        sTimeSave.setSelection(0);

        // This runs after every spinner has its adapter, because loadData sets their selections.
        // It overrides the default country chosen by setFromCountry.
        if (id != 0) loadData();

        // Companions stored under the route id; for a new route this asks for id 0. A null result
        // becomes an empty list.
        withMe = WithMe.getAll(id);

        if (withMe == null) {
            withMe = new ArrayList<>();
        }

        withMeAdapter = new WithMeAdapter(this, withMe);

        lvWithMe = findViewById(R.id.listView);

        // The current companion list goes to WithMeActivity, and its result returns through
        // onActivityResult under REQUEST_WITH_ME.
        findViewById(R.id.buttonWithMe).setOnClickListener(view -> {
            Intent withMeIntent = new Intent(NewRoutesActivity.this, WithMeActivity.class);
            withMeIntent.putExtra("withMeArray", (ArrayList<WithMe>) withMe);
            startActivityForResult(withMeIntent, REQUEST_WITH_ME);
        });

        lvWithMe.setAdapter(withMeAdapter);

        // Sized only after the adapter is set, because the measurement reads rows from the
        // adapter.
        setListViewHeightBasedOnChildren(lvWithMe, 0);

        // получим текущию дату и время:
        Calendar c = Calendar.getInstance();
        // Each picker reseeds these values from its own field or from today before use, so they
        // matter only until the first picker opens.
        myYearBeginArrive = c.get(Calendar.YEAR);
        myMonthBeginArrive = c.get(Calendar.MONTH);
        myDayBeginArrive = c.get(Calendar.DAY_OF_MONTH);

        myYearEndArrive = c.get(Calendar.YEAR);
        myMonthEndArrive = c.get(Calendar.MONTH);
        myDayEndArrive = c.get(Calendar.DAY_OF_MONTH);

        etBeginDate.setOnClickListener(v -> {
            // TYPE_NULL keeps the soft keyboard from opening for this field, so the date is
            // entered only through the dialog.
            etBeginDate.setInputType(InputType.TYPE_NULL);
            try {
                Calendar cBegin;
                cBegin = Calendar.getInstance();
                // The dialog opens on the date already in the field; empty or unparsable text
                // throws ParseException and the dialog falls back to today.
                cBegin.setTime(getDefaultSimpleDateFormat().parse(etBeginDate.getText().toString()));
                beginYear = cBegin.get(Calendar.YEAR);
                beginMonth = cBegin.get(Calendar.MONTH);
                beginDay = cBegin.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
                // получим текущию дату и время:
                Calendar now = Calendar.getInstance();
                beginYear = now.get(Calendar.YEAR);
                beginMonth = now.get(Calendar.MONTH);
                beginDay = now.get(Calendar.DAY_OF_MONTH);
            }
            // устанавливаем обработчик выбора даты для активити
            new DatePickerDialog(NewRoutesActivity.this, new OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    // monthOfYear is zero based like Calendar.MONTH, so it goes straight into
                    // GregorianCalendar, and the result is formatted back to dd.MM.yyyy for the
                    // field.
                    beginYear = year;
                    beginMonth = monthOfYear;
                    beginDay = dayOfMonth;

                    // заносим дату в календарь

                    GregorianCalendar date = new GregorianCalendar(beginYear, beginMonth,
                            beginDay);

                    // Получаем дату в формате
                    String stringDate = (String) DateFormat.format(DATE_FORMAT_DEFAULT, date.getTime());
                    etBeginDate.setText(stringDate);
                }
            }, beginYear, beginMonth, beginDay).show();
        });

        etDestinationDate.setOnClickListener(v -> {
            // Same flow as the start date picker, but it uses the state fields shared with the
            // stop begin pickers.
            etDestinationDate.setInputType(InputType.TYPE_NULL);
            try {
                Calendar cBegin;
                cBegin = Calendar.getInstance();
                cBegin.setTime(getDefaultSimpleDateFormat().parse(etDestinationDate.getText().toString()));
                myYearBeginArrive = cBegin.get(Calendar.YEAR);
                myMonthBeginArrive = cBegin.get(Calendar.MONTH);
                myDayBeginArrive = cBegin.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
                // получим текущию дату и время:
                Calendar now = Calendar.getInstance();
                myYearBeginArrive = now.get(Calendar.YEAR);
                myMonthBeginArrive = now.get(Calendar.MONTH);
                myDayBeginArrive = now.get(Calendar.DAY_OF_MONTH);
            }
            // устанавливаем обработчик выбора даты для активити
            new DatePickerDialog(NewRoutesActivity.this, (view, year, monthOfYear, dayOfMonth) -> {
                myYearBeginArrive = year;
                myMonthBeginArrive = monthOfYear;
                myDayBeginArrive = dayOfMonth;

                // заносим дату в календарь

                GregorianCalendar date = new GregorianCalendar(myYearBeginArrive, myMonthBeginArrive,
                        myDayBeginArrive);

                // Получаем дату в формате
                String stringDate = (String) DateFormat.format(DATE_FORMAT_DEFAULT, date.getTime());
                etDestinationDate.setText(stringDate);
            }, myYearBeginArrive, myMonthBeginArrive, myDayBeginArrive).show();
        });

        findViewById(R.id.addDestination).setOnClickListener(view -> {
            // Disabling the button keeps the destination block open. checkForm treats a hidden
            // block as a missing destination.
            findViewById(R.id.addDestination).setClickable(false);
            findViewById(R.id.linearLayoutDestination).setVisibility(View.VISIBLE);
        });
    }

    /**
     * Forces the soft keyboard open when a city field gains focus; losing focus does nothing.
     */
    private View.OnFocusChangeListener getEtFocusListener() {
        return (v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        };
    }

    /**
     * Gives a spinner the shared country adapter and replaces its dropdown with the country list
     * screen. The touch listener returns true for every event, so the spinner never opens its own
     * list, and only ACTION_UP starts the screen. The request code is chosen by view id; only stop
     * spinners record themselves in lastSpinner, because every stop uses the same id.
     */
    private void setCountrySpinner(Spinner spinner) {
        spinner.setAdapter(new ArrayAdapter<CountrySimple>(NewRoutesActivity.this, android.R.layout.simple_spinner_item, countries));
        spinner.setOnTouchListener((v, event) -> {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                Intent intent = new Intent(getApplicationContext(),
                        SettingsLocationCountryListActivity.class);
                switch (v.getId()) {
                    case R.id.sCountry:
                        startActivityForResult(intent, REQUEST_DEPARTURE);
                        break;
                    case R.id.sCountryArrive:
                        lastSpinner = spinner;
                        startActivityForResult(intent, REQUEST_BETWEEN_POINT);
                        break;
                    case R.id.sCountryDestination:
                        startActivityForResult(intent, REQUEST_DESTINATION);
                        return true;
                }
            }

            return true;
        });
    }

    @Override
    public void onClick(View v) {
        // Saving runs only when checkForm reports no error.
        if (v.getId() == R.id.btnRoutesSave) {
            if (checkForm()) {
                saveData();
            }
        }
    }

    /**
     * Проверка формы
     *
     * @return TRUE - с формой все хорошо, можно начинать считывать данные,
     * FALSE - с данными в форме что-то не так
     */
    private boolean checkForm() {
        // Every check below runs even after a failure, so each empty field gets its error mark in
        // one pass; the flag only records whether any check failed.
        checkError = true;

        if (TextUtils.isEmpty(this.etDepartureCity.getText().toString())) {
            setErrorForm(etDepartureCity, getResources()
                    .getString(R.string.notEmpty));
        } else {
            clearErrorForm(etDepartureCity);
        }

        // A hidden destination block means no end point was added, and the destination fields are
        // then not checked at all.
        if (findViewById(R.id.linearLayoutDestination).getVisibility() == View.GONE) {
            Toast.makeText(this, "Пожалуйста, добавьте конечную точку маршрута", Toast.LENGTH_LONG)
                    .show();
            checkError = false;
        } else {
            if (TextUtils.isEmpty(etDestinationCity.getText().toString())) {
                setErrorForm(etDestinationCity, getString(R.string.notEmpty));
            } else {
                clearErrorForm(etDestinationCity);
            }

            if (TextUtils.isEmpty(etBeginDate.getText().toString())) {
                setErrorForm(etBeginDate, getString(R.string.notEmpty));
            } else {
                clearErrorForm(etBeginDate);
            }

            if (TextUtils.isEmpty(etDestinationDate.getText().toString())) {
                setErrorForm(etDestinationDate, getString(R.string.notEmpty));
            } else {
                clearErrorForm(etDestinationDate);
            }

            // A start later than the destination date fails, while the same day is allowed. If
            // either text does not parse, the helper returns false, so empty dates raise only
            // their empty-field error.
            if (isFirstDateNotBeforeAndNotEquals(etBeginDate.getText().toString(), etDestinationDate.getText().toString())) {
                showSnackBar(R.string.date_end_before_start);
            }
        }

        // Each stop needs a city and both dates. Its begin date must not be after its end date or
        // before the route start, and its end date must not be after the destination date.
        int nArriveCount = llArraveContainer.getChildCount();
        for (int i = 0; i < nArriveCount; i++) {
            View arriveView = llArraveContainer.getChildAt(i);

            EditText etArriveCity = (EditText) arriveView
                    .findViewById(R.id.etArriveCity);
            EditText etArriveDateBegin = (EditText) arriveView
                    .findViewById(R.id.etArriveDateBegin);
            EditText etArriveDateEnd = (EditText) arriveView
                    .findViewById(R.id.etArriveDateEnd);

            if (TextUtils.isEmpty(etArriveCity.getText().toString())) {
                setErrorForm(etArriveCity,
                        getResources().getString(R.string.notEmpty));
            } else {
                clearErrorForm(etArriveCity);
            }
            if (TextUtils.isEmpty(etArriveDateBegin.getText().toString())) {
                setErrorForm(etArriveDateBegin,
                        getResources().getString(R.string.notEmpty));
            } else {
                clearErrorForm(etArriveDateBegin);
            }
            if (TextUtils.isEmpty(etArriveDateEnd.getText().toString())) {
                setErrorForm(etArriveDateEnd,
                        getResources().getString(R.string.notEmpty));
            } else {
                clearErrorForm(etArriveDateEnd);
            }

            if (isFirstDateNotBeforeAndNotEquals(etArriveDateBegin.getText().toString(), etArriveDateEnd.getText().toString())) {
                showSnackBar(R.string.wrong_dates_intermediate_point);
            }
            if (isFirstDateNotBeforeAndNotEquals(etBeginDate.getText().toString(), etArriveDateBegin.getText().toString())) {
                showSnackBar(R.string.intermediate_point_not_between_start_end_date);
            }
            if (isFirstDateNotBeforeAndNotEquals(etArriveDateEnd.getText().toString(), etDestinationDate.getText().toString())) showSnackBar(R.string.intermediate_point_not_between_start_end_date);
        }

        // False if any check above cleared the flag.
        return checkError;
    }

    /**
     * Returns true only when date1 is strictly later than date2. For example, a first date one day
     * after the second gives true, while equal dates give false. If either string fails to parse,
     * the result is false, so the caller reports no ordering error.
     */
    private boolean isFirstDateNotBeforeAndNotEquals(String date1, String date2) {
        try {
            Date firstDate = getDefaultSimpleDateFormat().parse(date1);
            Date secondDate = getDefaultSimpleDateFormat().parse(date2);
            return !(firstDate.before(secondDate) || firstDate.equals(secondDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows a date error anchored to the destination date view and marks the form invalid; the OK
     * action only dismisses the bar.
     */
    private void showSnackBar(int title) {
        Snackbar.make(etDestinationDate, title, Snackbar.LENGTH_LONG).setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
        checkError = false;
    }

    /**
     * Tags each stop's delete icon with its current index in the container. The delete dialog
     * reads that tag to choose which child to remove, so this must run after every add or removal,
     * or later deletions would remove the wrong stop.
     */
    private void refactTagArrive() {
        int childCount = llArraveContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            FrameLayout child = (FrameLayout) llArraveContainer.getChildAt(i);
            ImageView ivDelete = child.findViewById(R.id.ivDeleteArrive);
            ivDelete.setTag(i);
        }
    }

    /**
     * Inflates one intermediate stop, wires its country spinner, date pickers and delete icon,
     * fills it from arrive when one is given, and appends it to the container. A null arrive gives
     * an empty stop.
     */
    private void addArriveView(Arrive arrive) {
        LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View arriveView = inflater.inflate(R.layout.route_arrave_view, null);

        Spinner sCountryArrive = (Spinner) arriveView
                .findViewById(R.id.sCountryArrive);

        ImageView ivDeleteArrive = (ImageView) arriveView
                .findViewById(R.id.ivDeleteArrive);

        ivDeleteArrive.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.arrive_deletion))
                    .setMessage(getString(R.string.arrive_deletion_message))
                    .setPositiveButton(getString(R.string.ok),
                            (dialog, which) -> {
                                // The index is read only when OK is pressed, so it reflects tags
                                // rebuilt after any earlier deletion.
                                int index = Integer.valueOf(view.getTag()
                                        .toString());
                                llArraveContainer
                                        .removeViewAt(index);

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(
                                            llArraveContainer
                                                    .getWindowToken(), 0);
                                }
                                // Every child after the removed one has moved down by one
                                // position, so the tags are rebuilt.
                                refactTagArrive();
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            (dialog, which) -> {

                            }).show();
        });

        // Теперь на этот спиннер можно нажать
        setCountrySpinner(sCountryArrive);

        // The stored country id is turned into a spinner position through the shared country list.
        if (arrive != null) sCountryArrive.setSelection(SpinnerHelper.getPosition(countries, arrive.getCountryId()));

        final EditText etArriveDateBegin = arriveView
                .findViewById(R.id.etArriveDateBegin);

        // Stored dates are in seconds; multiplying by 1000 gives the milliseconds
        // DateFormat.format expects, and the cast makes the product a long, so it cannot overflow
        // int.
        if (arrive != null)
            etArriveDateBegin.setText(DateFormat.format(DATE_FORMAT_DEFAULT, (long) arrive.getArriveDate() * 1000));

        etArriveDateBegin.setOnClickListener(view -> {
            // Same picker flow as the route dates: the dialog opens on the field's date, or on
            // today if the field does not parse.
            etArriveDateBegin.setInputType(InputType.TYPE_NULL);
            try {
                Calendar cBegin;
                cBegin = Calendar.getInstance();
                cBegin.setTime(getDefaultSimpleDateFormat().parse(etArriveDateBegin.getText().toString()));
                myYearBeginArrive = cBegin.get(Calendar.YEAR);
                myMonthBeginArrive = cBegin.get(Calendar.MONTH);
                myDayBeginArrive = cBegin.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
                // получим текущию дату и время:
                Calendar c = Calendar.getInstance();
                myYearBeginArrive = c.get(Calendar.YEAR);
                myMonthBeginArrive = c.get(Calendar.MONTH);
                myDayBeginArrive = c.get(Calendar.DAY_OF_MONTH);
            }
            // устанавливаем обработчик выбора даты для активити
            new DatePickerDialog(NewRoutesActivity.this,
                    new OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            myYearBeginArrive = year;
                            myMonthBeginArrive = monthOfYear;
                            myDayBeginArrive = dayOfMonth;

                            GregorianCalendar date = new GregorianCalendar(
                                    myYearBeginArrive, myMonthBeginArrive,
                                    myDayBeginArrive);
                            // заносим дату в календарь

                            // Получаем дату в формате
                            String stringDate = (String) DateFormat.format(DATE_FORMAT_DEFAULT,
                                    date.getTime());
                            etArriveDateBegin.setText(stringDate);
                        }
                    }, myYearBeginArrive, myMonthBeginArrive, myDayBeginArrive)
                    .show();
        });

        final EditText etArriveDateEnd = arriveView
                .findViewById(R.id.etArriveDateEnd);

        // A departure date of 0 means none was stored, so the end field stays empty.
        if (arrive != null && arrive.getDepartureDate() > 0L)
            etArriveDateEnd.setText(DateFormat.format(DATE_FORMAT_DEFAULT, (long) arrive.getDepartureDate() * 1000));
        etArriveDateEnd.setOnClickListener(view -> {
            etArriveDateEnd.setInputType(InputType.TYPE_NULL);
            try {
                Calendar cBegin;
                cBegin = Calendar.getInstance();
                cBegin.setTime(getDefaultSimpleDateFormat().parse(etArriveDateEnd.getText().toString()));
                myYearEndArrive = cBegin.get(Calendar.YEAR);
                myMonthEndArrive = cBegin.get(Calendar.MONTH);
                myDayEndArrive = cBegin.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                e.printStackTrace();
                // получим текущию дату и время:
                Calendar c = Calendar.getInstance();
                myYearEndArrive = c.get(Calendar.YEAR);
                myMonthEndArrive = c.get(Calendar.MONTH);
                myDayEndArrive = c.get(Calendar.DAY_OF_MONTH);
            }
            // устанавливаем обработчик выбора даты для активити
            new DatePickerDialog(NewRoutesActivity.this,
                    (view1, year, monthOfYear, dayOfMonth) -> {
                        myYearEndArrive = year;
                        myMonthEndArrive = monthOfYear;
                        myDayEndArrive = dayOfMonth;

                        GregorianCalendar date = new GregorianCalendar(
                                myYearEndArrive, myMonthEndArrive,
                                myDayEndArrive);
                        // заносим дату в календарь

                        // Получаем дату в формате
                        String stringDate = (String) DateFormat.format(DATE_FORMAT_DEFAULT,
                                date.getTime());
                        etArriveDateEnd.setText(stringDate);
                    }, myYearEndArrive, myMonthEndArrive, myDayEndArrive)
                    .show();
        });

        if (arrive != null) ((EditText) arriveView.findViewById(R.id.etArriveCity)).setText(arrive.getCity());

        // Добавляем результат это контейнер
        llArraveContainer.addView(arriveView);
        // Tags are refreshed so the new stop's delete icon carries its index.
        refactTagArrive();
    }

    /**
     * Fills the form from the stored route and its stops, and runs only in edit mode after all
     * spinner adapters exist. If no route is stored for id, it returns with the form left at its
     * defaults and route left null, so saveData later inserts a new route.
     */
    private void loadData() {
        route = Route.get(id);
        if (route == null) {
            return;
        }
        // Загружаем данные по маршруту из Базы данных
        int countryIdDeparture = route.getCountryIdDeparture();
        int countryIdDestination = route.getCountryIdDestination();

        int index = SpinnerHelper.getPosition(countries, countryIdDeparture);
        sCountry.setSelection(index);

        etDepartureCity.setText(route.getCityDeparture());
        // The storage time was saved as the spinner position, so it is restored as one directly.
        sTimeSave.setSelection(route.getStorageTime());

        sCountryDestination.setSelection(SpinnerHelper.getPosition(countries, countryIdDestination));
        etDestinationCity.setText(route.getCityDestination());

        // A start date of 0 means none is stored, so the field stays empty; the destination date
        // below is formatted without such a check.
        if (route.getDateDepartureDate() > 0L) {
            etBeginDate.setText(DateFormat.format(DATE_FORMAT_DEFAULT, (long) route.getDateDepartureDate() * 1000));
        }
        etDestinationDate.setText(DateFormat.format(DATE_FORMAT_DEFAULT, (long) route.getDestinationDate() * 1000));

        // Отображаем сохранённые пересадки
        List<Arrive> archiveArriveIntermediateList = Arrive.get(id);
        if (archiveArriveIntermediateList != null
                && !archiveArriveIntermediateList.isEmpty()) {
            for (Arrive arrive : archiveArriveIntermediateList) {
                addArriveView(arrive);
            }
        }
    }

    /**
     * Returns the current time plus the storage period, in seconds since the epoch. Position 0
     * adds 14 days, 1 adds 30 and 2 adds 90, and any other position adds nothing. For example,
     * position 1 gives the current seconds plus about 30 * 86400 = 2592000.
     */
    private Long getDeleteTime(int deleteVariable) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        // Делаем расчет времени хранения
        if (deleteVariable == 0) {
            c.add(Calendar.DATE, 14);
        }
        if (deleteVariable == 1) {
            c.add(Calendar.DATE, 30);
        }
        if (deleteVariable == 2) {
            c.add(Calendar.DATE, 90);
        }
        return (c.getTimeInMillis()) / 1000;
    }

    /**
     * Writes the form to storage, then leaves the screen. In edit mode the route is rebuilt with
     * its stored id and external id and saved, and otherwise a new route is saved and its returned
     * id is kept. Companions and stops are then deleted under that id and written again from the
     * current form.
     */
    private void saveData() {
        long dateBeginM = 0;
        long dateEndM;
        Calendar cBegin;
        Intent intent = new Intent();
        cBegin = Calendar.getInstance();
        boolean update = false;

        // If the start date fails to parse, both values stay 0; if only the destination date
        // fails, the start keeps its value and the end becomes 0.
        try {
            cBegin.setTime(getDefaultSimpleDateFormat().parse(etBeginDate.getText().toString()));
            dateBeginM = (int) (cBegin.getTimeInMillis() / 1000);
            cBegin.setTime(getDefaultSimpleDateFormat().parse(etDestinationDate.getText().toString()));
            dateEndM = (int) (cBegin.getTimeInMillis() / 1000);
        } catch (ParseException e) {
            dateEndM = 0;
            e.printStackTrace();
        }

        // Записываем все данные
        if (id != 0 && route != null) {
            update = true;

            Route r = new Route(route.getId(),
                    SpinnerHelper.getIdByPosition(countries, sCountry.getSelectedItemPosition()), etDepartureCity
                    .getText().toString(), 0, getDeleteTime(sTimeSave
                    .getSelectedItemPosition()),
                    sTimeSave.getSelectedItemPosition(),
                    Route.STATUS_CREATED,
                    route.getExternalId(),
                    SpinnerHelper.getIdByPosition(countries, sCountryDestination.getSelectedItemPosition()),
                    etDestinationCity.getText().toString(),
                    dateBeginM,
                    dateEndM
            );
            Route.save(r);
        } else {
            // The id returned by Route.save becomes id, so the companions and stops below are
            // attached to the new route.
            id = Route.save(new Route(
                    SpinnerHelper.getIdByPosition(countries, sCountry.getSelectedItemPosition()),
                    etDepartureCity.getText().toString(),
                    0,
                    getDeleteTime(sTimeSave.getSelectedItemPosition()),
                    sTimeSave.getSelectedItemPosition(),
                    Route.STATUS_CREATED,
                    SpinnerHelper.getIdByPosition(countries, sCountryDestination.getSelectedItemPosition()),
                    etDestinationCity.getText().toString(),
                    dateBeginM,
                    dateEndM)
            );
        }

        WithMe.delete(id);

        // Each companion gets the route id as its parent before it is saved.
        for (WithMe wm : withMe) {
            wm.setParentId(id);
            WithMe.save(wm);
        }

        Arrive.delete(id);
        int nArriveCount = llArraveContainer.getChildCount();
        for (int i = 0; i < nArriveCount; i++) {
            FrameLayout frameLayout = (FrameLayout) llArraveContainer
                    .getChildAt(i);

            Spinner sCountryArrive = (Spinner) frameLayout
                    .findViewById(R.id.sCountryArrive);
            EditText etArriveCity = (EditText) frameLayout
                    .findViewById(R.id.etArriveCity);
            EditText etArriveDateBegin = (EditText) frameLayout
                    .findViewById(R.id.etArriveDateBegin);
            EditText etArriveDateEnd = (EditText) frameLayout
                    .findViewById(R.id.etArriveDateEnd);

            // A stop without a city or begin date is skipped; checkForm has already required both
            // before saveData runs.
            if (TextUtils.isEmpty(etArriveCity.getText()
                    .toString())
                    || TextUtils.isEmpty(etArriveDateBegin
                    .getText().toString())) {

            } else {
                long dateArriveBegin = 0;
                long dateArriveEnd = 0;
                // If the end date fails to parse after the begin date succeeded, dateArriveEnd
                // stays 0 while dateArriveBegin keeps its value.
                try {
                    Calendar cArrive = Calendar.getInstance();
                    cArrive.setTime(getDefaultSimpleDateFormat().parse(etArriveDateBegin
                            .getText().toString()));
                    dateArriveBegin = cArrive.getTimeInMillis() / 1000;
                    cArrive.setTime(getDefaultSimpleDateFormat().parse(etArriveDateEnd
                            .getText().toString()));
                    dateArriveEnd = cArrive.getTimeInMillis() / 1000;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The last argument links the stop to the route id.
                Arrive a = new Arrive(0,
                        SpinnerHelper.getIdByPosition(countries, sCountryArrive.getSelectedItemPosition()),
                        etArriveCity.getText().toString(),
                        dateArriveBegin, dateArriveEnd, id);

                Arrive.save(a);
            }
        }

        // An edit returns RESULT_OK with an empty intent to the caller. A new route opens
        // RoutesItemActivity with the new id. The screen finishes in both cases.
        if (update) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            intent = new Intent(this, RoutesItemActivity.class);
            intent.putExtra("routeId", id);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Marks a field with the error text in the error color. Only the first error in a checkForm
     * pass takes focus, because checkError is still true only then; the call also makes checkForm
     * return false.
     */
    protected void setErrorForm(EditText et, String error) {
        if (checkError)
            et.requestFocus();
        int ecolor = getResources().getColor(R.color.error);
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(error);
        ssbuilder.setSpan(fgcspan, 0, error.length(), 0);
        et.setError(ssbuilder);
        checkError = false;
    }

    protected void clearErrorForm(EditText et) {
        et.setError(null);
    }

    /**
     * Applies results from the country list and companion screens. A null data intent or a result
     * other than RESULT_OK changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_DEPARTURE:
                    // A missing countryId is read as 0 and looked up through
                    // SpinnerHelper.getPosition like any other id.
                    int countryId = data.getIntExtra("countryId", 0);
                    sCountry.setSelection(SpinnerHelper.getPosition(countries, countryId));
                    break;
                case REQUEST_BETWEEN_POINT:
                    countryId = data.getIntExtra("countryId", 0);
                    // lastSpinner was set when that stop's spinner was touched, so the chosen
                    // country lands on that stop.
                    lastSpinner.setSelection(SpinnerHelper.getPosition(countries, countryId));
                    break;
                case REQUEST_DESTINATION:
                    countryId = data.getIntExtra("countryId", 0);
                    sCountryDestination.setSelection(SpinnerHelper.getPosition(countries, countryId));
                    break;
                // Every other request code is treated as a companion result.
                default:
                    String lastname = data.getStringExtra("withMeLastname");
                    String firstname = data.getStringExtra("withMeFirstname");
                    String patronymic = data.getStringExtra("withMePatronymic");
                    String passportNumber = data.getStringExtra("withMePassportNumper");
                    Long birthday = data.getLongExtra("withMeBirthday", 0L);

                    // If a position is present, the companion at that position is edited in place;
                    // otherwise a new companion is appended.
                    if (data.hasExtra("withMePosition")) {
                        int position = data.getIntExtra("withMePosition", 0);

                        WithMe wm = withMe.get(position);
                        wm.setLastName(lastname);
                        wm.setFirstName(firstname);
                        wm.setPassportNumber(passportNumber);
                        wm.setPatronymic(patronymic);
                        wm.setBirthday(birthday);
                    } else {
                        withMe.add(new WithMe(lastname, firstname, patronymic, passportNumber, birthday));
                    }

                    // The list is resized after the change, because its height is fixed to fit
                    // every row.
                    withMeAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren(lvWithMe, 0);

                    break;
            }
        }
    }

    /**
     * Метод, выставляющий страну по умолчанию для выпадающего списка при создании маршрута
     */
    private void setFromCountry() {
        // Selects the departure country whose code equals the default code. The loop does not stop
        // at a match, so if several countries match, the last one wins; if none matches, the
        // selection is left unchanged.
        String countryCode = CountrySimple.getCountryCodeDefault();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getCountryCode().equals(countryCode)) {
                sCountry.setSelection(i);
            }
        }
    }

    /**
     * Clears the menu and still returns true, so the menu is shown with no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

    /**
     * Builds a new formatter on each call, using the dd.MM.yyyy pattern and the default locale for
     * both formatting and parsing.
     */
    private SimpleDateFormat getDefaultSimpleDateFormat() {
        return new SimpleDateFormat(DATE_FORMAT_DEFAULT, Locale.getDefault());
    }
}
