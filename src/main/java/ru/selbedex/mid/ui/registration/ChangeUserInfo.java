/*
 * Activity screen that lets a user edit registration data: surname, first name, patronymic,
 * birthday, passport number and an optional country of residence. onCreate finds the views and
 * fills the country spinner, then loadText copies the saved User into the fields. Pressing finish
 * runs the onClick checks, which share the checkError flag with setErrorForm and
 * setErrorFormBirthday so that only the first bad field takes focus. If every check passes, the
 * data goes to Service.updateUser with this activity as handler. success then parses the JSON
 * reply, saves the User locally and finishes with RESULT_OK.
 */
package ru.selbedex.mid.ui.registration;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.SpinnerHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.Utility;

public class ChangeUserInfo extends BaseActivity implements View.OnClickListener, ServiceHandler {

    /**
     * Pattern for the birthday text field; the year, month and day patterns below pull single
     * parts out of a stored timestamp in loadText.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String DATE_FORMAT_YEAR = "yyyy";
    private static final String DATE_FORMAT_MONTH = "MM";
    private static final String DATE_FORMAT_DAY = "dd";
    @BindView(R.id.etEditUserBirthday)
    EditText editTextBirthday;
    /**
     * Cleared by the first failed check in a validation pass. While it is true, an error also
     * requests focus and forces the keyboard, and it must stay true through every check for
     * onClick to submit.
     */
    protected boolean checkError = true;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etPatronymic;
    private EditText etPassportNumber;
    private Spinner spinner;
    private CheckBox cbCountry;
    private LinearLayout llRegistrationTerritory;
    private CheckBox cbPatronymic;
    private CheckBox mNoPassportCheckBox;
    /**
     * Spinner backing list: a placeholder with id 0 at index 0, then the getAllCountries(true)
     * list, so spinner positions index straight into it.
     */
    private List<CountrySimple> countrySimplesWithDefault;
    /**
     * Full country list, used only to find the default country's id.
     */
    private List<CountrySimple> countryAll;
    private Unbinder unbinder;
    /**
     * Date the picker opens on, 1 January 1970 until loadText, checkBirthday or a pick replaces
     * it; myMonth is zero-based like Calendar, so 0 is January.
     */
    private int myYear = 1970;
    private int myMonth = 0;
    private int myDay = 1;
    /**
     * Set in seconds by loadText and convertStringDateToUnixTimestamp; success recomputes it from
     * the text field before saving.
     */
    private long birthday;

    @OnClick(R.id.selectBirthdayButton)
    protected void onBirthdayClick() {
        // Parsing the typed text first moves myYear, myMonth and myDay to it, so the picker opens
        // on the date the user entered.
        checkBirthday();
        showSelectBirthdayDateDialog();
    }


    public void showSelectBirthdayDateDialog() {
        // The dialog needs a live window, so nothing is shown while the activity is closing.
        if (isFinishing())
            return;

        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> onBirthdaySelected(year, month, dayOfMonth), myYear, myMonth, myDay);

        datePickerDialog.setTitle("Дата рождения:");
        // Caps the picker at the current moment so that a future birthday cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.show();
    }

    private void onBirthdaySelected(int year, int month, int dayOfMonth) {
        this.myYear = year;
        this.myMonth = month;
        this.myDay = dayOfMonth;

        // month is zero-based, so picking 5 March 1990 arrives as (1990, 2, 5) and writes the text
        // "05.03.1990".
        GregorianCalendar selectedCalendar = new GregorianCalendar(this.myYear, this.myMonth, this.myDay);
        editTextBirthday.setText(DateFormat.format(DATE_FORMAT, selectedCalendar.getTime()));

        birthday = selectedCalendar.getTimeInMillis();

        // Drops focus from the birthday and passport fields and removes a birthday error left by a
        // failed validation.
        editTextBirthday.clearFocus();
        clearErrorForm(editTextBirthday);
        etPassportNumber.clearFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.change_user_info);
        super.onCreate(savedInstanceState);
        unbinder = ButterKnife.bind(this);

        // Restricts input to two digits, a dot, two digits, a dot and four digits. The completion
        // callback is empty because the text is read and checked on submit.
        final MaskedTextChangedListener listener = MaskedTextChangedListener.Companion.installOn(editTextBirthday, "[00]{.}[00]{.}[0000]", (maskFilled, extractedValue, formattedValue) -> {
        });

        // Shows the mask's placeholder as the empty-field hint.
        editTextBirthday.setHint(listener.placeholder());

        // On finger lift the keyboard is shown explicitly and the event is consumed; other touch
        // actions fall through to the field's own handling.
        editTextBirthday.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Utility.showSoftKeyboard(this, editTextBirthday);
                return true;
            } else {
                return false;
            }
        });

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("Регистрационные данные");

        cbCountry = findViewById(R.id.cbCountry);
        cbCountry.setOnClickListener(this);
        llRegistrationTerritory = findViewById(R.id.llRegistrationTerritory);

        etLastName = findViewById(R.id.etLastName);
        etFirstName = findViewById(R.id.etFirstName);
        etPatronymic = findViewById(R.id.etPatronymic);
        etPassportNumber = findViewById(R.id.etPassportNumber);

        Button btnFinish = findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(this);

        cbPatronymic = findViewById(R.id.cbPatronymic);
        cbPatronymic.setPadding(25, 0, 0, 0);
        cbPatronymic.setOnClickListener(this);

        mNoPassportCheckBox = findViewById(R.id.cbNoPassport);
        mNoPassportCheckBox.setOnClickListener(this);

        List<CountrySimple> countrySimplesWithoutCISCountries = CountrySimple.getAllCountries(true);
        countryAll = CountrySimple.getAllCountries();

        countrySimplesWithDefault = new ArrayList<>();
        countrySimplesWithDefault.add(new CountrySimple(0, "Выберите страну", ""));

        if (countrySimplesWithoutCISCountries != null) {
            countrySimplesWithDefault.addAll(countrySimplesWithoutCISCountries);
        }

        ArrayAdapter<CountrySimple> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countrySimplesWithDefault);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = findViewById(R.id.sterritory);
        spinner.setAdapter(adapter);
        spinner.setPrompt("Проживание");
        // Position 0 is the placeholder, so no country counts as chosen until loadText or the user
        // selects one.
        spinner.setSelection(0);

        // Keeps the keyboard closed when the screen opens; the birthday touch listener opens it on
        // demand.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Runs last because it writes into the views and lists set up above.
        loadText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnFinish:
                // Reset so that the first failing field below takes focus.
                checkError = true;
                if (TextUtils.isEmpty(etLastName.getText().toString())) {
                    setErrorForm(etLastName);
                } else
                    clearErrorForm(etLastName);

                if (TextUtils.isEmpty(etFirstName.getText().toString())) {
                    setErrorForm(etFirstName);
                } else
                    clearErrorForm(etFirstName);

                // On success checkBirthday also rewrites the text and updates the picker date and
                // birthday.
                if ((checkBirthday())) {
                    clearErrorForm(editTextBirthday);
                } else
                    setErrorFormBirthday(editTextBirthday);

                // Passport number is required only while the no-passport box is unchecked.
                if (!mNoPassportCheckBox.isChecked()) {
                    if (TextUtils.isEmpty(etPassportNumber.getText().toString())) {
                        setErrorForm(etPassportNumber);
                    } else {
                        clearErrorForm(etPassportNumber);
                    }
                }

                // Patronymic is required unless its box is checked, in which case any old error is
                // removed.
                if (!cbPatronymic.isChecked()) {
                    if (TextUtils.isEmpty(etPatronymic.getText().toString())) {
                        setErrorForm(etPatronymic);
                    } else {
                        clearErrorForm(etPatronymic);
                    }
                } else {
                    clearErrorForm(etPatronymic);
                }

                // The index 0 placeholder has id 0, so a checked country box with nothing picked
                // fails. The dialog appears only if no field error came first, and its OK button
                // reopens the spinner.
                if (cbCountry.isChecked() && countrySimplesWithDefault.get(spinner.getSelectedItemPosition()).getId() == 0) {
                    if (checkError) {
                        spinner.requestFocus();
                        checkError = false;
                        new AlertDialog.Builder(this).setMessage(getString(R.string.registration_country_empty))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), (dialog, which) -> spinner.performClick())
                                .show();
                    }
                }

                // Submits only when every check above left checkError true.
                if (checkError) {
                    // success calls dismissBaseProgressDialog before it reads the reply.
                    progressDialog = ProgressDialog.show(this, "Идёт отправка данных", "Пожалуйста, подождите...");

                    Service service = Service.getInstance(getApplicationContext());

                    // With the country box unchecked, the default country's id, looked up in the
                    // full list, is sent instead.
                    int defaultCountryId = countryAll.get(SpinnerHelper.getPositionOfDefaultCountry(countryAll)).getId();

                    int countryId;

                    if (cbCountry.isChecked()) {
                        countryId = countrySimplesWithDefault.get(spinner.getSelectedItemPosition()).getId();
                    } else {
                        countryId = defaultCountryId;
                    }
                    // The birthday is sent as the dd.MM.yyyy text; the reply comes back to this
                    // activity through success.
                    service.updateUser(
                            etFirstName.getText().toString(),
                            etLastName.getText().toString(),
                            etPatronymic.getText().toString(),
                            editTextBirthday.getText().toString(),

                            etPassportNumber.getText().toString(),
                            countryId,
                            this);
                }
                break;

            case R.id.cbCountry:
                // Shows or hides the country picker area to match the box.
                if (cbCountry.isChecked()) {
                    llRegistrationTerritory.setVisibility(View.VISIBLE);
                } else {
                    llRegistrationTerritory.setVisibility(View.GONE);
                }
                break;

            case R.id.cbPatronymic:
                // Checking the box wipes and locks the patronymic; unchecking only unlocks it and
                // leaves the field empty.
                if (cbPatronymic.isChecked()) {
                    etPatronymic.setText("");
                    etPatronymic.setEnabled(false);
                } else {
                    etPatronymic.setEnabled(true);
                }
                break;

            case R.id.cbNoPassport:
                // Checking the box also drops any pending passport error so the locked field shows
                // none.
                if (mNoPassportCheckBox.isChecked()) {
                    clearErrorForm(etPassportNumber);
                    etPassportNumber.setText("");
                    etPassportNumber.setEnabled(false);
                } else {
                    etPassportNumber.setEnabled(true);
                }
                break;
        }
    }

    void loadText() {
        // Without a stored user the fields keep their empty defaults and the picker stays at 1
        // January 1970.
        User user = User.getUserInfo();
        if (user == null)
            return;

        // The stored birthday is in seconds; a null value becomes 0, the epoch.
        birthday = user.getBirthday() == null ? 0 : user.getBirthday();

        // Multiplying by 1000 gives the formatter milliseconds, so 636595200 seconds becomes
        // 636595200000 ms.
        String date = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(birthday * 1000L);
        editTextBirthday.setText(date);
        myYear = Integer.valueOf(new SimpleDateFormat(DATE_FORMAT_YEAR, Locale.getDefault()).format(new Date(birthday * 1000L)));
        // The formatted month runs from 1 to 12, so subtracting 1 matches the zero-based picker
        // month.
        myMonth = Integer.valueOf(new SimpleDateFormat(DATE_FORMAT_MONTH, Locale.getDefault()).format(new Date(birthday * 1000L))) - 1;
        myDay = Integer.valueOf(new SimpleDateFormat(DATE_FORMAT_DAY, Locale.getDefault()).format(new Date(birthday * 1000L)));

        etFirstName.setText(user.getFirstName());
        etLastName.setText(user.getLastName());
        etPatronymic.setText(user.getPatronymic());
        etPassportNumber.setText(user.getPassportNumber());

        // An empty stored passport number checks the no-passport box and locks the field, the same
        // state onClick sets for cbNoPassport.
        if (TextUtils.isEmpty(user.getPassportNumber())) {
            mNoPassportCheckBox.setChecked(true);
            etPassportNumber.setText("");
            etPassportNumber.setEnabled(false);
        }

        int defaultCountryId = countryAll.get(SpinnerHelper.getPositionOfDefaultCountry(countryAll)).getId();

        // A territory other than the default country turns on the country picker and selects that
        // country in the spinner list.
        if (defaultCountryId != user.getTerritoryPosition()) {
            cbCountry.setChecked(true);
            llRegistrationTerritory.setVisibility(View.VISIBLE);
            spinner.setSelection(SpinnerHelper.getPosition(countrySimplesWithDefault, user.getTerritoryPosition()));
        }

        // An empty stored patronymic puts the field in the locked state that checking cbPatronymic
        // gives.
        if (TextUtils.isEmpty(user.getPatronymic())) {
            etPatronymic.setText("");
            etPatronymic.setEnabled(false);
            cbPatronymic.setChecked(true);
        }
    }

    /**
     * Works like setErrorForm but shows the birthday message; only the first error of a pass takes
     * focus and forces the keyboard.
     */
    protected void setErrorFormBirthday(EditText textView) {
        if (checkError) {
            textView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        // Colours the whole message with the error colour before it is set on the field.
        int color = getResources().getColor(R.color.error);

        String text = getResources().getString(R.string.notBirthdayCorrect);

        ForegroundColorSpan fgcspan = new ForegroundColorSpan(color);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(text);
        ssbuilder.setSpan(fgcspan, 0, text.length(), 0);

        textView.setError(ssbuilder);

        // Marks the pass as failed and stops later errors from taking focus.
        checkError = false;
    }

    /**
     * Marks the field with the not-empty message; it takes focus and forces the keyboard only if
     * it is the first error since checkError was reset.
     */
    protected void setErrorForm(EditText textView) {
        if (checkError) {
            textView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        int color = getResources().getColor(R.color.error);
        String text = getResources().getString(R.string.notEmpty);

        ForegroundColorSpan fgcspan = new ForegroundColorSpan(color);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(text);
        ssbuilder.setSpan(fgcspan, 0, text.length(), 0);
        textView.setError(ssbuilder);

        checkError = false;
    }

    protected void clearErrorForm(EditText textView) {
        textView.setError(null);
    }

    @Override
    public void success(Object data) throws JSONException {
        // A reply that arrives after the screen has closed is ignored.
        if (isFinishing())
            return;

        dismissBaseProgressDialog();

        String jsonString = (String) data;
        JSONObject reply = new JSONObject(jsonString);
        int errorCode = reply.getInt("error_code");

        if (errorCode != 0) {
            initAlertDialog(reply.getString("error_name"));
            return;
        }

        // The country id is worked out the same way as on submit, so the saved user matches what
        // was sent.
        int defaultCountryId = countryAll.get(SpinnerHelper.getPositionOfDefaultCountry(countryAll)).getId();
        int countryId;
        if (cbCountry.isChecked()) {
            countryId = countrySimplesWithDefault.get(spinner.getSelectedItemPosition()).getId();
        } else {
            countryId = defaultCountryId;
        }

        // The birthday is taken from the text field in seconds, the unit loadText reads back.
        birthday = convertStringDateToUnixTimestamp();
        User.saveUser(new User(etFirstName.getText().toString(), etLastName.getText().toString(), etPatronymic.getText().toString(), etPassportNumber.getText().toString(), birthday, countryId));
        // RESULT_OK tells the calling screen that the data was saved.
        setResult(RESULT_OK, new Intent());

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Leaves the options menu without items.
        menu.clear();
        return true;
    }

    /**
     * Parses the dd.MM.yyyy text in the default time zone and returns seconds since the epoch; a
     * null view, empty text or a parse failure gives 0.
     */
    private long convertStringDateToUnixTimestamp() {
        if (editTextBirthday == null)
            return 0;

        String date = editTextBirthday.getText().toString();
        if (TextUtils.isEmpty(date))
            return 0;

        SimpleDateFormat simpleFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        long result = 0;
        try {
            // Dividing by 1000 turns milliseconds into seconds.
            result = simpleFormat.parse(date).getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true only for text with at least five digits whose day, month and year are in range
     * and which parses as dd.MM.yyyy.
     */
    private boolean checkBirthday() {

        SimpleDateFormat simpleFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String date = editTextBirthday.getText().toString();
        if (TextUtils.isEmpty(date))
            return false;

        // Non-digits are stripped, so "05.03.1990" becomes "05031990", which gives day 5, month 3
        // and year 1990.
        date = date.replaceAll("\\D", "");
        // Five to seven digits make substring(4, 8) throw, and the catch turns that into false.
        if (date.length() > 4) {
            try {
                int day = Integer.parseInt(date.substring(0, 2));
                int month = Integer.parseInt(date.substring(2, 4));
                int year = Integer.parseInt(date.substring(4, 8));

                // Only a coarse range check: 31.02.2000 passes here, and the lenient default
                // parser rolls it over to 02.03.2000.
                if (!(day >= 1 && day <= 31 && month >= 1 && month <= 12 && year >= 1900 && year <= 2100))
                    return false;

                Date d = simpleFormat.parse(editTextBirthday.getText().toString());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d);

                myYear = calendar.get(Calendar.YEAR);
                myMonth = calendar.get(Calendar.MONTH);
                myDay = calendar.get(Calendar.DAY_OF_MONTH);

                // Rewrites the field in canonical form, so a rolled-over date shows as it was
                // parsed.
                editTextBirthday.setText(DateFormat.format(DATE_FORMAT, d));

                // Updates birthday from the rewritten text.
                birthday = convertStringDateToUnixTimestamp();

                return true;

            } catch (Exception e) {
            }
        }

        return false;
    }


}
