/*
 * Runs a step-by-step registration screen. It shows the interaction terms, then an agreement step,
 * then a form for name, patronymic, birthday, passport number and an optional country. Panels are
 * switched by toggling visibility in onClick. On finish, hasErrors validates every field.
 * Service.addUser then sends the data, and the reply comes back through success, which saves a
 * User, marks the user registered and opens the next screen. The birthday is shared state kept in
 * three places: the text field, the myYear/myMonth/myDay picker fields and the birthday millis.
 * Both the date picker and checkBirthday keep these three in step. A country picked in another
 * activity comes back through onActivityResult.
 */
package ru.selbedex.mid.ui.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.SpinnerHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.ServiceRegistration;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.route.RoutesActivity;
import ru.selbedex.mid.ui.settings.SettingsLocationCountryListActivity;
import ru.selbedex.mid.utils.RegistrationManager;
import ru.selbedex.mid.utils.Utility;

public class RegistrationActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    /**
     * Request code that the spinner's touch handler passes to startActivityForResult;
     * onActivityResult acts only on results carrying it.
     */
    private static final int COUNTRY_CHOOSE = 111;
    /**
     * Used both to format the date chosen in the picker and to parse typed text in checkBirthday,
     * so typed and picked dates end up in the same dd.MM.yyyy shape that the input mask produces.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * Filled once in onCreate; because it is a ThreadLocal, get() returns the button only on the
     * thread that set it, here the UI thread.
     */
    private final ThreadLocal<Button> btnFinish = new ThreadLocal<>();
    private CheckBox cbAgree;
    private Button btnAgree;
    private Button btnAgreeTerms;
    private Spinner spinner;
    private CheckBox cbCountry;
    private CheckBox cbAgreeInteraction;
    private RelativeLayout rlInteractionTerms;
    private RelativeLayout llFormRegistration;
    /**
     * Assigned by the generated binding during ButterKnife.bind in onCreate and set back to null
     * by unbind in onDestroy.
     */
    @BindView(R.id.etFirstRegBirthday)
    EditText editTextBirthday;
    private EditText etLastName, etFirstName;
    private CheckBox cbPatronymic;
    private LinearLayout llRegistrationTerritory, llSecondView;
    private RelativeLayout llFirstView;
    private ArrayAdapter<CountrySimple> countryAdapter;
    private List<CountrySimple> countryAll;
    /**
     * Backing list of the spinner; it holds a single entry: first a placeholder with id 0, later
     * replaced by the country returned from the country list screen. Validation and submission
     * read the id at the spinner's selected position.
     */
    private List<CountrySimple> countrySimplesWithDefault;
    /**
     * Doubles as the result flag of hasErrors and as a gate in setErrorForm: the keyboard toggle
     * there runs only while it is true, and every setErrorForm call resets it to false.
     */
    protected boolean checkError = true;

    private Unbinder unbinder;

    private EditText etPatronymic, etPassportNumber;

    /**
     * Read from the EXTRAS_FIRST_RUN extra; decides whether skip/back opens MainActivity and which
     * intent Utility.getIntentFromFabric builds after success.
     */
    private boolean isFirstRun = false;
    private String[] itemsMenu = new String[]{"Маршруты"};
    /**
     * Epoch milliseconds of the birthday at local midnight, set by the picker and by a successful
     * checkBirthday; stays 0 if neither ran, and is divided by 1000 into seconds when the User is
     * saved.
     */
    private long birthday;
    private CheckBox mNoPassportCheckBox;
    /**
     * Start date for the picker, with the month zero-based as in Calendar; seeded with today in
     * onCreate and overwritten on each pick or successful parse.
     */
    private Integer myDay;
    private Integer myMonth;
    private Integer myYear;

    @OnClick(R.id.selectBirthdayButton)
    protected void onBirthdayClick() {
        checkBirthday();
        showSelectBirthdayDateDialog();
    }

    public void showSelectBirthdayDateDialog() {
        DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) -> onBirthdaySelected(year, monthOfYear, dayOfMonth);
        DatePickerDialog dialog = new DatePickerDialog(RegistrationActivity.this, listener,
                myYear,
                myMonth,
                myDay);
        dialog.setTitle("Дата рождения:");

        // Caps the selectable date at the current moment, so a future birthday cannot be picked.
        dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        dialog.show();
    }

    /**
     * The picker's month is zero-based, as GregorianCalendar expects, so it is passed through
     * unchanged: 5 March 1990 arrives as (1990, 2, 5) and the field shows 05.03.1990.
     */
    private void onBirthdaySelected(int year, int monthOfYear, int dayOfMonth) {
        myYear = year;
        myMonth = monthOfYear;
        myDay = dayOfMonth;

        GregorianCalendar selectedDate = new GregorianCalendar(myYear, myMonth, myDay);
        editTextBirthday.setText(DateFormat.format(DATE_FORMAT, selectedDate.getTime()));
        birthday = selectedDate.getTimeInMillis();
        editTextBirthday.clearFocus();
        clearErrorForm(editTextBirthday);
        etPassportNumber.clearFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_registration);
        super.onCreate(savedInstanceState);
        // Must follow setContentView so the views exist; this fills editTextBirthday and wires the
        // birthday button to onBirthdayClick.
        unbinder = ButterKnife.bind(this);
        // The mask accepts digits only, two, two and four of them, and inserts the dots itself;
        // its callback does nothing, and real validation happens in checkBirthday.
        MaskedTextChangedListener listener = MaskedTextChangedListener.Companion.installOn(editTextBirthday, "[00]{.}[00]{.}[0000]", (maskFilled, extractedValue, formattedValue) -> {

        });
        editTextBirthday.setHint(listener.placeholder());
        // On finger lift the keyboard is shown and the event is consumed by returning true, so the
        // field's default handling is skipped for that event.
        editTextBirthday.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Utility.showSoftKeyboard(RegistrationActivity.this, editTextBirthday);
                return true;
            } else {
                return false;
            }
        });

        setTitle(getString(R.string.interaction_terms_title));

        WebView interactionTermsWebView = findViewById(R.id.interaction_terms_webview);
        interactionTermsWebView.setBackgroundColor(Color.TRANSPARENT);
        // Terms text comes from an HTML file bundled in the app's assets.
        interactionTermsWebView.loadUrl("file:///android_asset/files/interaction_terms.html");
        interactionTermsWebView.setBackgroundColor(Color.TRANSPARENT);

        isFirstRun = getIntent().getBooleanExtra("EXTRAS_FIRST_RUN", false);

        cbCountry = findViewById(R.id.cbCountry);
        cbCountry.setOnClickListener(this);
        cbCountry.setPadding(0, 0, 0, 0);
        llRegistrationTerritory = findViewById(R.id.llRegistrationTerritory);

        cbAgree = findViewById(R.id.cbAgree);
        cbAgree.setOnClickListener(this);
        TextView text = findViewById(R.id.tvAgreement);
        text.setText(Html.fromHtml(getString(R.string.cbAgreementText)));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        cbAgreeInteraction = findViewById(R.id.accept_terms_checkbox);
        cbAgreeInteraction.setOnClickListener(this);

        // A null list is replaced with an empty one so the size checks when picking a default
        // country fall back to the fixed id.
        countryAll = CountrySimple.getAllCountries();
        if (countryAll == null)
            countryAll = new ArrayList<>();

        countrySimplesWithDefault = new ArrayList<>();
        // Placeholder with id 0; hasErrors treats id 0 as no country chosen whenever cbCountry is
        // checked.
        countrySimplesWithDefault.add(new CountrySimple(0, "Выберите страну", ""));

        countryAdapter = new ArrayAdapter<>(RegistrationActivity.this, android.R.layout.simple_spinner_item, countrySimplesWithDefault);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = findViewById(R.id.sterritory);
        spinner.setAdapter(countryAdapter);
        // Touching the spinner opens the country list screen instead of a dropdown; returning true
        // for every event keeps the spinner's own popup from ever opening.
        spinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                startActivityForResult(new Intent(getApplicationContext(), SettingsLocationCountryListActivity.class), COUNTRY_CHOOSE);
            }
            return true;
        });
        spinner.setSelection(0);

        Button btnRegRulesBack = findViewById(R.id.btnRegRulesBack);
        btnRegRulesBack.setOnClickListener(this);

        btnAgree = findViewById(R.id.btnAgree);
        btnAgree.setOnClickListener(this);
        btnAgreeTerms = findViewById(R.id.btnAgreeTerms);
        btnAgreeTerms.setOnClickListener(this);

        Button btnSkipReg = findViewById(R.id.btnSkipReg);
        btnSkipReg.setOnClickListener(this);

        findViewById(R.id.btnPrev).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnSecondPrev).setOnClickListener(this);

        Button button = findViewById(R.id.btnFinish);
        btnFinish.set(button);
        // Any exception while attaching the listener, such as a missing button, is swallowed, and
        // the finish button then does nothing.
        try {
            Objects.requireNonNull(btnFinish.get()).setOnClickListener(this);
        } catch (Exception ignored) {

        }

        etLastName = findViewById(R.id.etLastName);
        etFirstName = findViewById(R.id.etFirstName);
        etPatronymic = findViewById(R.id.etPatronymic);
        etPassportNumber = findViewById(R.id.etPassportNumber);
        ListView menuList = findViewById(R.id.lvMenuRegistration);
        mNoPassportCheckBox = findViewById(R.id.cbNoPassport);
        mNoPassportCheckBox.setOnClickListener(this);
        cbPatronymic = findViewById(R.id.cbPatronymic);
        cbPatronymic.setPadding(0, 0, 0, 0);
        cbPatronymic.setOnClickListener(this);
        llFormRegistration = findViewById(R.id.llFormRegistration);
        llFirstView = findViewById(R.id.llFirstView);
        llSecondView = findViewById(R.id.llSecondView);
        LinearLayout llMenuRegistration = findViewById(R.id.llMenuRegistration);
        rlInteractionTerms = findViewById(R.id.rlInteractionTerms);

        // Initial state: only the terms panel is visible, and the others appear as the user
        // advances through onClick.
        rlInteractionTerms.setVisibility(View.VISIBLE);
        llFirstView.setVisibility(View.GONE);
        llSecondView.setVisibility(View.GONE);
        llFormRegistration.setVisibility(View.GONE);
        llMenuRegistration.setVisibility(View.GONE);
        menuList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, itemsMenu));

        // A registered user with a stored token and at least one confirmed number goes straight to
        // routes. Any other registered user gets the alert. Every user gets the picker seeded with
        // today's date.
        if (isUserRegistered()) {
            User userInfo = User.getUserInfo();
            // Going straight to routes needs all three conditions: stored user info, a token, and
            // at least one confirmed number from preferences.
            if (userInfo != null && userInfo.getUserToken() != null && MySharedPreferences.getAtLeastOneNumberConfirmed(this)) {
                startActivity(new Intent(this, RoutesActivity.class));
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                RegistrationManager.showRegNeededAlertDialog(this, false);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
        // Seeds the picker with today so the first open of the dialog shows the current date.
        Calendar today = Calendar.getInstance();
        myYear = today.get(Calendar.YEAR);
        myMonth = today.get(Calendar.MONTH);
        myDay = today.get(Calendar.DAY_OF_MONTH);
        supportInvalidateOptionsMenu();

        TextWatcher textWatcher = getTextChangedListener();
        etFirstName.addTextChangedListener(textWatcher);
        etLastName.addTextChangedListener(textWatcher);
        etPatronymic.addTextChangedListener(textWatcher);
        etPassportNumber.addTextChangedListener(textWatcher);

        View.OnFocusChangeListener onFocusChangeListener = getFocusListener();
        etFirstName.setOnFocusChangeListener(onFocusChangeListener);
        etLastName.setOnFocusChangeListener(onFocusChangeListener);
        etPatronymic.setOnFocusChangeListener(onFocusChangeListener);
        etPassportNumber.setOnFocusChangeListener(onFocusChangeListener);

        User user = User.getUserInfo();
        // The user is looked up again because the earlier lookup happens only for registered
        // users; the registration service starts whenever no user or no token is stored.
        if (user == null || user.getUserToken() == null) {
            startService(new Intent(this, ServiceRegistration.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    private View.OnFocusChangeListener getFocusListener() {
        // Gaining focus forces the keyboard up for any watched field. Losing focus hides it only
        // for the passport field, the last field of the form.
        return (v, hasFocus) -> {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                }

            } else if (v.getId() == R.id.etPassportNumber) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        };
    }

    private TextWatcher getTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    boolean isUserRegistered() {
        return MySharedPreferences.getUserRegistered(this);
    }

    @Override
    public void onClick(View v) {
        // Terms checkbox enables btnAgreeTerms, which reveals llFirstView. Agreement checkbox
        // enables btnAgree, which reveals the form. The other buttons move between panels, submit,
        // or leave.
        switch (v.getId()) {
            case R.id.accept_terms_checkbox:
                if (cbAgreeInteraction.isChecked()) {
                    btnAgreeTerms.setEnabled(true);
                } else {
                    btnAgreeTerms.setEnabled(false);
                }
                break;
            case R.id.btnAgree:
                llFormRegistration.setVisibility(View.VISIBLE);
                llFirstView.setVisibility(View.GONE);
                break;
            case R.id.btnAgreeTerms:
                setTitle(getString(R.string.reg_data));
                rlInteractionTerms.setVisibility(View.GONE);
                llFirstView.setVisibility(View.VISIBLE);
                break;
            case R.id.btnFinish:
                if (!hasErrors()) {
                    // Validation runs before the connection check, so field errors are shown even
                    // when offline.
                    if (!NetworkHelper.isConnected(this)) {
                        ToastHelper.showToast(R.string.check_connection);
                    } else {
                        progressDialog = ProgressDialog.show(this, getString(R.string.sending_data_proccess), getString(R.string.please_wait_message));
                        Service service = Service.getInstance(getApplicationContext());
                        // The country id is resolved in three steps: start at 455, replace it with
                        // the default country's id from the full list when the list is non-empty,
                        // and override it with the spinner's country when cbCountry is checked.
                        // success repeats the same steps, so the saved id matches the one sent.
                        int countryId = 455;
                        if (countryAll != null && countryAll.size() > 0) {
                            countryId = countryAll.get(SpinnerHelper.getPositionOfDefaultCountry(countryAll)).getId();
                        }
                        if (cbCountry != null && cbCountry.isChecked()) {
                            countryId = countrySimplesWithDefault.get(spinner.getSelectedItemPosition()).getId();
                        }
                        // With no passport, the overload without a passport argument is called;
                        // otherwise the passport text is sent too.
                        if (mNoPassportCheckBox.isChecked()) {
                            service.addUser(etFirstName.getText().toString(), etLastName.getText().toString(), etPatronymic.getText().toString(), editTextBirthday.getText().toString(), countryId, this);
                        } else {
                            service.addUser(etFirstName.getText().toString(), etLastName.getText().toString(), etPatronymic.getText().toString(), editTextBirthday.getText().toString(), etPassportNumber.getText().toString(), countryId, this);
                        }
                        service.saveSMSName(etFirstName.getText().toString(), null);
                    }
                } else {
                    Toast.makeText(this, R.string.try_correct_the_mistakes, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btnNext:
                llFormRegistration.setVisibility(View.VISIBLE);
                llSecondView.setVisibility(View.GONE);
                break;
            case R.id.btnPrev:
                llSecondView.setVisibility(View.GONE);
                llFirstView.setVisibility(View.VISIBLE);
                break;
            case R.id.btnRegRulesBack:
            case R.id.btnSkipReg:
                // Only on a first run does leaving open MainActivity with the fromRegistration
                // extra; in both cases this activity finishes.
                if (isFirstRun) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("fromRegistration", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.cbAgree:
                if (cbAgree.isChecked()) {
                    btnAgree.setEnabled(true);
                } else {
                    btnAgree.setEnabled(false);
                }
                break;
            case R.id.btnSecondPrev:
                llFormRegistration.setVisibility(View.GONE);
                llFirstView.setVisibility(View.VISIBLE);
                break;
            case R.id.cbCountry:
                if (cbCountry.isChecked()) {
                    llRegistrationTerritory.setVisibility(View.VISIBLE);
                } else {
                    llRegistrationTerritory.setVisibility(View.GONE);
                }
                break;
            case R.id.cbNoPassport:
                // Clearing the text and error stops a stale passport from being validated or
                // saved, since success stores the field's text as is.
                if (mNoPassportCheckBox.isChecked()) {
                    clearErrorForm(etPassportNumber);
                    etPassportNumber.setText("");
                    etPassportNumber.setEnabled(false);
                } else {
                    etPassportNumber.setEnabled(true);
                }

                break;
            case R.id.cbPatronymic:
                // Checking "no patronymic" empties and disables the field; unchecking re-enables
                // it and moves focus into it.
                if (cbPatronymic.isChecked()) {
                    etPatronymic.setText("");
                    etPatronymic.setEnabled(false);
                } else {
                    etPatronymic.setEnabled(true);
                    cbPatronymic.clearFocus();
                    etPatronymic.requestFocus();
                }
                break;
        }
    }

    @Override
    public void success(Object response) throws JSONException {
        final JSONObject reply = new JSONObject((String) response);
        if (reply.getInt("error_code") != 0) {
            initAlertDialog(reply.getString("error_name"));
        } else {
            int countryId = 455;
            if (countryAll != null && countryAll.size() > 0) {
                countryId = countryAll.get(SpinnerHelper.getPositionOfDefaultCountry(countryAll)).getId();
            }
            if (cbCountry != null && cbCountry.isChecked()) {
                countryId = countrySimplesWithDefault.get(spinner.getSelectedItemPosition()).getId();
            }
            // The birthday is stored in seconds: for example, 637200000000 ms becomes 637200000.
            User.saveUser(new User(etFirstName.getText().toString(),
                    etLastName.getText().toString(), etPatronymic.getText().toString(),
                    etPassportNumber.getText().toString(), birthday / 1000, countryId));

            // The flag and the personal-data marker are set before navigating, so the next screen
            // already sees the user as registered.
            MySharedPreferences.setUserRegistered(this, true);
            RegistrationManager.setHavePersonalDataToDelete(true);
            dismissBaseProgressDialog();
            Utility.hideKeyboard(this);
            startActivity(Utility.getIntentFromFabric(isFirstRun));
            finish();
        }
    }

    protected void setErrorForm(final EditText view) {
        setErrorForm(view, getResources().getString(R.string.notEmpty));
    }

    protected void setErrorFormBirthday(final EditText view) {
        setErrorForm(view, getResources().getString(R.string.notBirthdayCorrect));
    }

    /**
     * The keyboard toggle runs only while checkError is true, then checkError is cleared. During
     * hasErrors this means the first failing field does not toggle it, and a later failing field
     * does, because the caller sets the flag to true again after each failure.
     */
    protected void setErrorForm(final EditText view, final String msg) {
        if (checkError) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
        int color = getResources().getColor(R.color.error);

        ForegroundColorSpan fgcspan = new ForegroundColorSpan(color);
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder(msg);
        // The span covers the whole message so the error text is drawn entirely in the error
        // color.
        ssbuilder.setSpan(fgcspan, 0, msg.length(), 0);
        view.setError(ssbuilder);
        checkError = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears any items so this screen shows no options menu entries; returning true still lets
        // the empty menu be shown.
        menu.clear();
        return true;
    }

    protected void clearErrorForm(final EditText view) {
        view.setError(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or unrelated result leaves the list untouched. A success replaces the
        // placeholder with the returned country, and a missing countryId extra yields 0, which
        // validation again rejects.
        if (requestCode == COUNTRY_CHOOSE && resultCode == Activity.RESULT_OK) {
            countrySimplesWithDefault.clear();
            int countryId = data.getIntExtra("countryId", 0);
            String countryName = data.getStringExtra("countryName");
            countrySimplesWithDefault.add(new CountrySimple(countryId, countryName, ""));
            countryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true when any field fails. Every check runs regardless of earlier failures, so all
     * faulty fields are marked in one pass.
     */
    private boolean hasErrors() {
        checkError = false;
        if (TextUtils.isEmpty(etLastName.getText().toString())) {
            setErrorForm(etLastName);
            checkError = true;
        } else {
            clearErrorForm(etLastName);
        }
        if (TextUtils.isEmpty(etFirstName.getText().toString())) {
            setErrorForm(etFirstName);
            checkError = true;
        } else {
            clearErrorForm(etFirstName);
        }

        if (checkBirthday()) {
            clearErrorForm(editTextBirthday);
        } else {
            setErrorFormBirthday(editTextBirthday);
            checkError = true;
        }
        if (!mNoPassportCheckBox.isChecked()) {
            if (TextUtils.isEmpty(etPassportNumber.getText().toString())) {
                setErrorForm(etPassportNumber);
                checkError = true;
            } else {
                // Requires exactly nine characters; the content of those characters is not
                // checked.
                if (etPassportNumber.getText().toString().length() != 9) {
                    setErrorForm(etPassportNumber, getString(R.string.error_wrong_format));
                    checkError = true;
                } else {
                    clearErrorForm(etPassportNumber);
                }
            }
        }

        if (!cbPatronymic.isChecked()) {
            if (TextUtils.isEmpty(etPatronymic.getText().toString())) {
                setErrorForm(etPatronymic);
                checkError = true;
            } else {
                clearErrorForm(etPatronymic);
            }
        } else {
            clearErrorForm(etPatronymic);
        }
        // The list has one entry, so the selected position is 0 and this reads either the
        // placeholder's id 0 or the returned country's id.
        int chosenCountryId = countrySimplesWithDefault.get(spinner.getSelectedItemPosition()).getId();

        // An unchecked cbCountry skips this check, and submission then uses the default country.
        if (cbCountry.isChecked() && chosenCountryId == 0) {
            spinner.requestFocus();
            checkError = true;
            new AlertDialog.Builder(RegistrationActivity.this).setMessage(getString(R.string.registration_country_empty))
                    .setCancelable(false).setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            }).show();
        }

        return checkError;
    }

    /**
     * Returns true and updates the picker fields, the text and the birthday millis only for a date
     * that passes both the digit range check and parsing. For example, "05.03.1990" gives the
     * digits 05031990, so day 5, month 3, year 1990, which are in range, parsed and written back.
     */
    private boolean checkBirthday() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String birthdayStr = editTextBirthday.getText().toString();
        if (TextUtils.isEmpty(birthdayStr)) return false;
        // The day/month/year ranges are checked on the digits alone; the full text, dots included,
        // is what gets parsed.
        String pureBirthday = birthdayStr.replaceAll("\\D", "");
        // Fewer than eight digits, as in a partly filled mask such as "05.03.19", rejects the
        // date.
        if (pureBirthday.length() < 8) return false;
        try {
            int day = Integer.parseInt(pureBirthday.substring(0, 2));
            int month = Integer.parseInt(pureBirthday.substring(2, 4));
            int year = Integer.parseInt(pureBirthday.substring(4, 8));
            if (day >= 1 && day <= 31 && month >= 1 && month <= 12 && year >= 1900 && year <= 2100) {
                // SimpleDateFormat is lenient by default, so a date in range but nonexistent rolls
                // over: "31.02.1990" parses as 3 March 1990 and the field is rewritten as
                // 03.03.1990.
                Date parsedDate = dateFormat.parse(birthdayStr);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parsedDate);
                myYear = calendar.get(Calendar.YEAR);
                myMonth = calendar.get(Calendar.MONTH);
                myDay = calendar.get(Calendar.DAY_OF_MONTH);
                editTextBirthday.setText(DateFormat.format(DATE_FORMAT, parsedDate));
                birthday = new GregorianCalendar(myYear, myMonth, myDay).getTimeInMillis();
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }
}
