/*
 * A form for creating or editing a place: destination country and city, a date period, a storage
 * time and a list of companions. init wires the widgets. When the placeId extra is nonzero,
 * loadData fills the form from the stored Route, its first Arrive and its WithMe list. The period
 * returns from BetweenTwoDatesPickerDialog through onDialogPositiveClick as epoch seconds. Country
 * and companion edits return through onActivityResult. onSaveClick validates with checkForm, then
 * saveData writes the Route and replaces its WithMe and Arrive rows.
 */
package ru.selbedex.mid.ui.route;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Страница добавления нового места
 */
public class NewPlacesActivity extends BaseActivity implements BetweenTwoDatesPickerDialog.NoticeDialogListener {

    @BindView(R.id.spinner_countries)
    Spinner mCountriesSpinner;

    @BindView(R.id.edit_place_city)
    EditText mEditPlaceCity;

    @BindView(R.id.edit_place_period)
    EditText mEditPlacePeriod;

    @BindView(R.id.list_view)
    ListView mWithMeListView;

    @BindView(R.id.storage_time)
    Spinner mStorageTime;

    private List<CountrySimple> mCountryList = new ArrayList<>();
    /**
     * Epoch seconds of departure and arrival. The value -1 means no period has been chosen yet,
     * and checkForm rejects it.
     */
    private long mDayStart = -1;
    private long mDayEnd = -1;
    private static final int REQUEST_DEPARTURE = 1;
    private static final int REQUEST_WITH_ME = 4;
    private List<WithMe> withMe = new ArrayList<>();

    /**
     * Stays a fresh Route for a new place. For an existing place, loadData replaces it so that
     * saveData can copy its external id.
     */
    private Route mPlace = new Route();
    /**
     * 0 means a new place; any other value is the id of the Route being edited.
     */
    private int mPlaceId;
    private WithMeAdapter withMeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_new_places);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.title_new_places));
        setSupportActionBar(mToolbar);

        ButterKnife.bind(this);
        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from either child activity without data changes nothing.
        if(data == null)
            return;

        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_DEPARTURE) {
                // The country picker returns a country id, which is mapped back to a spinner
                // position through mCountryList.
                int countryId = data.getIntExtra("countryId", 0);
                int countryPosition = SpinnerHelper.getPosition(mCountryList, countryId);
                mCountriesSpinner.setSelection(countryPosition);
            }

            if (requestCode == REQUEST_WITH_ME) {
                String lastname = data.getStringExtra("withMeLastname");
                String firstname = data.getStringExtra("withMeFirstname");
                String patronymic = data.getStringExtra("withMePatronymic");
                String passportNumber = data.getStringExtra("withMePassportNumper");
                Long birthday = data.getLongExtra("withMeBirthday", 0);

                // A position extra marks an edit of the companion at that index. Without it, the
                // data is a new companion appended to the list.
                if (data.hasExtra("withMePosition")) {
                    int position = data.getIntExtra("withMePosition", 0);
                    WithMe item = withMe.get(position);
                    item.setLastName(lastname);
                    item.setFirstName(firstname);
                    item.setPassportNumber(passportNumber);
                    item.setPatronymic(patronymic);
                    item.setBirthday(birthday);
                } else {
                    withMe.add(new WithMe(lastname, firstname, patronymic, passportNumber, birthday));
                }

                // The adapter wraps this same withMe list object, so notifying it is enough to
                // show the edit or the addition.
                withMeAdapter.notifyDataSetChanged();
                NewRoutesActivity.setListViewHeightBasedOnChildren(mWithMeListView, 0);
            }

        }
    }

    private void init() {
        // The country list is loaded before the spinner adapter is built and before loadData maps
        // stored country ids to positions.
        mCountryList = CountrySimple.getAllCountries(true);
        mPlaceId = getIntent().getIntExtra("placeId", 0);
        initCountriesSpinner(mCountriesSpinner);
        initEditPlacePeriod();
        // initFromCountry and initStorageTime set defaults first. loadData runs after them, so a
        // stored place's country and storage time replace those defaults.
        initFromCountry();
        initStorageTime();

        // loadData replaces the withMe list, so it must run before the adapter below is built.
        // Otherwise the adapter would hold the old empty list.
        if (mPlaceId != 0) {
            loadData();
        }

        withMeAdapter = new WithMeAdapter(this, withMe);
        mWithMeListView.setAdapter(withMeAdapter);
    }

    private void loadData() {
        mPlace = Route.get(mPlaceId);
        List<Arrive> arrive = Arrive.get(mPlaceId);

        // Only the first arrival is used. Its country and city fill the form, and its date becomes
        // the period end.
        if (arrive != null) {
            Arrive item = arrive.get(0);
            int countryId = item.getCountryId();
            int countryPosition = SpinnerHelper.getPosition(mCountryList, countryId);
            mCountriesSpinner.setSelection(countryPosition);
            mEditPlaceCity.setText(item.getCity());
            mDayEnd = item.getArriveDate();
        }

        if (mPlace != null) {
            mStorageTime.setSelection(mPlace.getStorageTime());
            // The route's departure date becomes the period start. Storage time is stored as a
            // spinner position, matching saveData.
            mDayStart = mPlace.getDateDepartureDate();
        }

        // The period text is shown only when both ends were loaded. Stored seconds are multiplied
        // by 1000 for DateFormat, e.g. 1500000000 becomes 1500000000000 ms.
        if (arrive != null && mPlace != null) {
            mEditPlacePeriod.setText(android.text.format.DateFormat.format("dd.MM.yyyy", mDayStart * 1000L) + " - " + android.text.format.DateFormat.format("dd.MM.yyyy", mDayEnd * 1000L));
        }

        withMe = WithMe.getAll(mPlaceId);
    }

    private void initCountriesSpinner(Spinner mCountriesSpinner) {
        // If getAllCountries returns null, an empty list keeps the adapter and the later position
        // lookups working.
        if (mCountryList == null)
            mCountryList = new ArrayList<>();

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mCountryList);
        mCountriesSpinner.setAdapter(adapter);

        // Returning true consumes every touch, so the spinner's own dropdown never opens. Lifting
        // the finger opens the country list screen instead, and its result arrives as
        // REQUEST_DEPARTURE.
        mCountriesSpinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Intent i = new Intent(getApplicationContext(), SettingsLocationCountryListActivity.class);
                startActivityForResult(i, REQUEST_DEPARTURE);
            }
            return true;
        });
    }

    private void initFromCountry() {
        String userCountryCode = CountrySimple.getCountryCodeDefault();

        // Selects the country whose code matches the default code. If several match, the last one
        // stays selected; if none matches, the selection is left as it was.
        for (int i = 0; i < mCountryList.size(); i++) {
            if (mCountryList.get(i).getCountryCode().equals(userCountryCode))
                mCountriesSpinner.setSelection(i);
        }
    }

    private void initEditPlacePeriod() {
        mEditPlacePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click shows a new dialog instance, which starts with no days picked. Its OK
                // result comes back through onDialogPositiveClick.
                DialogFragment newFragment = new BetweenTwoDatesPickerDialog();
                newFragment.show(getFragmentManager(), "BetweenTwoDatesPickerDialog");
            }
        });
    }

    private void initStorageTime() {
        // Storage time is saved as the index into CONST.savePeriodVariable, not as the shown text,
        // so reordering that array changes what stored values mean.
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CONST.savePeriodVariable);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStorageTime.setAdapter(adapter);
        mStorageTime.setPrompt("Время хранения");
        mStorageTime.setSelection(0);
    }

    @OnClick(R.id.buttonWithMe)
    public void onAddWithMeClick(View view) {
        Intent intent = new Intent(this, WithMeActivity.class);
        // Passes the current companions to WithMeActivity; its reply is handled under
        // REQUEST_WITH_ME.
        intent.putExtra("withMeArray", (ArrayList<WithMe>) withMe);
        startActivityForResult(intent, REQUEST_WITH_ME);
    }

    @OnClick(R.id.btnRoutesSave)
    public void onSaveClick(View view) {
        if (checkForm())
            saveData();
    }

    private boolean checkForm() {
        // Every check runs even after an earlier one fails, so each failing field is marked at
        // once.
        boolean validForm = true;
        if (TextUtils.isEmpty(mEditPlaceCity.getText().toString())) {
            setErrorForm(mEditPlaceCity, getResources().getString(R.string.notEmpty));
            validForm = false;
        } else
            clearErrorForm(mEditPlaceCity);

        if (TextUtils.isEmpty(mEditPlacePeriod.getText().toString())) {
            setErrorForm(mEditPlacePeriod, getResources().getString(R.string.notEmpty));
            validForm = false;
        } else
            clearErrorForm(mEditPlacePeriod);

        // The period text can be filled while no dates are stored, so the stored seconds are
        // checked as well; -1 is the unset value.
        if (mDayStart == -1 || mDayEnd == -1) {
            setErrorForm(mEditPlacePeriod, getResources().getString(R.string.notEmpty));
            validForm = false;
        } else {
            clearErrorForm(mEditPlacePeriod);
        }

        return validForm;
    }

    private void setErrorForm(EditText editText, String text) {
        editText.requestFocus();

        // The message is wrapped in a span so that the error popup text uses R.color.error.
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(getResources().getColor(R.color.error));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(text);
        ssbuilder.setSpan(fgcspan, 0, text.length(), 0);
        editText.setError(ssbuilder);
    }

    private void clearErrorForm(EditText editText) {
        editText.setError(null);
    }



    private void saveData() {
        // The spinner position is mapped back to a country id through the same list that built the
        // adapter.
        int selectedCountryId = SpinnerHelper.getIdByPosition(mCountryList, mCountriesSpinner.getSelectedItemPosition());
        Route place = new Route();

        boolean isExistItem = false;

        // A nonzero mPlaceId gives the new Route the existing id before Route.save. The flag
        // decides which screen follows the save.
        if (mPlaceId != 0) {
            isExistItem = true;
            place.setId(mPlaceId);
        }

        place.setStorageTime(mStorageTime.getSelectedItemPosition());
        place.setDateDeparture(mDayStart);
        place.setStatus(Route.STATUS_CREATED);
        place.setExternalId(mPlace.getExternalId());
        // The id returned by Route.save becomes the parent id. Companions and the arrival are
        // deleted under it and written again, so removed companions are not kept.
        mPlaceId = Route.save(place);
        WithMe.delete(mPlaceId);

        for (WithMe item : withMe) {
            item.setParentId(mPlaceId);
            WithMe.save(item);
        }

        Arrive.delete(mPlaceId);
        Arrive arrive = new Arrive();
        // Each save writes exactly one arrival, with id 0 and the period end as its date.
        arrive.setId(0);
        arrive.setParentId(mPlaceId);
        arrive.setCountryId(selectedCountryId);
        arrive.setCity(mEditPlaceCity.getText().toString());
        arrive.setDateArrive(mDayEnd);
        Arrive.save(arrive);

        // When editing, RESULT_OK goes back to the caller. A new place instead opens its detail
        // screen with the saved id.
        if (isExistItem) {
            setResult(RESULT_OK, new Intent());
            this.finish();
        } else {
            Intent intent = new Intent(NewPlacesActivity.this, RoutesItemActivity.class);
            intent.putExtra("routeId", mPlaceId);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void onDialogPositiveClick(CalendarDay start, CalendarDay end) {
        // CalendarDay millis are stored as whole epoch seconds, e.g. 1500000000999 ms becomes
        // 1500000000, matching the multiplication by 1000 in loadData.
        mDayStart = start.getCalendar().getTimeInMillis() / 1000;
        mDayEnd = end.getCalendar().getTimeInMillis() / 1000;
        mEditPlacePeriod.setText(android.text.format.DateFormat.format("dd.MM.yyyy", start.getDate()) + " - " + android.text.format.DateFormat.format("dd.MM.yyyy", end.getDate()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning true leaves the toolbar with no option items.
        menu.clear();
        return true;
    }
}
