/*
 * Shows the signed-in user's registration details and manages their phone numbers. On creation it
 * binds the views, then fills the text fields from User.getUserInfo through loadText and asks
 * Service for the phone list, whose handler feeds PhoneNumberAdapter. Row taps come back through
 * the adapter callback showEditDialog, which leads to confirming, making main or deleting a
 * number. Making main and deleting first ask for confirmation, then call Service and update the
 * adapter in place on success. The progress bar is shown before each request and hidden in the
 * single-argument success and failed handlers, and returning from ChangeUserInfo with data reloads
 * the text.
 */
package ru.selbedex.mid.ui.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.PhoneNumberAdapter;
import ru.selbedex.mid.db.model.Phone;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.SpinnerHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.wrapper.DefaultWrapper;
import ru.selbedex.mid.ui.BaseActivity;

/**
 * Acts as its own click listener for the change-info button and as the adapter's listener for row
 * actions.
 */
public class RegistrationItemActivity extends BaseActivity implements View.OnClickListener, PhoneNumberAdapter.AdapterOnClickListener {

    /**
     * Created once with the activity as its listener; every change to the phone list goes through
     * this adapter, and its item count drives both the five-number limit and the reset after the
     * last deletion.
     */
    final PhoneNumberAdapter mPhoneNumberAdapter = new PhoneNumberAdapter(this);
    /**
     * Loaded once in onCreate; loadText reads it to turn the stored territory id into a display
     * name.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private List<CountrySimple> countries;
    private TextView tvFIO, tvBirthday, tvNumberPassport, tvTerritory;
    Button btnRegPhone;
    ProgressBar progressBar;
    /**
     * Identifies the ChangeUserInfo result in onActivityResult.
     */
    private static final int CHANGE_USER_INFO_REQUEST_CODE = 501;
    private LinearLayout llTerritory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views already exist when the base
        // class's onCreate runs.
        setContentView(R.layout.activity_item_registration);
        super.onCreate(savedInstanceState);
        countries = CountrySimple.getAllCountries();

        Button btnChangeUserInfo = findViewById(R.id.btnChangeUserInfo);
        btnChangeUserInfo.setOnClickListener(this);
        tvFIO = findViewById(R.id.tvFIO);
        tvBirthday = findViewById(R.id.tvBirthday);
        tvNumberPassport = findViewById(R.id.tvNumberPassport);
        tvTerritory = findViewById(R.id.tvTerritory);
        progressBar = findViewById(R.id.progressBar);
        llTerritory = findViewById(R.id.llTerritory);

        btnRegPhone = findViewById(R.id.btnRegPhone);
        // At five or more listed numbers the user gets an error dialog instead of the registration
        // screen, so with four rows a tap opens PhoneNumberRegistrationActivity and with five it
        // does not.
        btnRegPhone.setOnClickListener(clickedView -> {
            if (mPhoneNumberAdapter.getItemCount() >= 5)
                showMessage(R.string.errorTitle, R.string.more_than_five_numbers);
            else startActivity(PhoneNumberRegistrationActivity.getActivityIntent(this, true));
        });

        RecyclerView rvPhoneContainer = findViewById(R.id.rvPhoneContainer);
        rvPhoneContainer.setAdapter(mPhoneNumberAdapter);
        rvPhoneContainer.setLayoutManager(new LinearLayoutManager(this));

        // loadText fills the fields at once, while loadPhoneNumbers only starts a request whose
        // handler fills the list.
        loadText();
        loadPhoneNumbers();
    }

    /**
     * Does nothing when no user info is returned, which leaves the layout's own text in place; it
     * runs again after ChangeUserInfo returns data.
     */
    void loadText(){
        User user = User.getUserInfo();
        if (user == null) return;
        tvFIO.setText(user.getFIO());
        // The factor 1000 converts the stored seconds into the milliseconds DateFormat expects, so
        // 86400 becomes 86400000 ms, one day after the epoch; a null birthday is treated as 0.
        long birthday = user.getBirthday() == null ? 0 : user.getBirthday();
        tvBirthday.setText(DateFormat.format("dd.MM.yyyy", birthday * 1000));
        // A null or empty passport number shows the does_not_set string instead.
        String passportNumber = TextUtils.isEmpty(user.getPassportNumber())? getString(R.string.does_not_set) : user.getPassportNumber();
        tvNumberPassport.setText(passportNumber);

        // Null, zero and negative values all become 0, meaning no territory, and the territory
        // name is then left unchanged.
        int territoryId = user.getTerritoryPosition() == null || user.getTerritoryPosition() <= 0 ? 0 : user.getTerritoryPosition();
        // Only positive ids are looked up; SpinnerHelper.getPosition gives an index into
        // countries, which is read directly.
        if(territoryId > 0 && countries != null)
            tvTerritory.setText(countries.get(SpinnerHelper.getPosition(countries, territoryId)).getName());

        // The territory row is hidden only when the user's territory is the country found by code
        // "RU"; if that lookup returns null the row stays visible.
        CountrySimple country = CountrySimple.getCountry("ru".toUpperCase());
        if(country!= null && (territoryId == country.getId())){
            llTerritory.setVisibility(View.GONE);
        }else {
            llTerritory.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the user's phones and shows the progress bar until the single-argument success or
     * failed handler runs.
     */
    private void loadPhoneNumbers() {
        progressBar.setVisibility(View.VISIBLE);
        Service.getInstance(this).getUserPhones(new ServiceHandler() {
            @Override
            public void success(Object dataRaw) throws JSONException {
                progressBar.setVisibility(View.GONE);
                Log.d("getPhones", dataRaw.toString());
                // The raw payload is cast to String and parsed into the raw DefaultWrapper class,
                // so this handler expects JSON text from the service.
                DefaultWrapper<List<Phone>> data = new Gson().fromJson((String) dataRaw, DefaultWrapper.class);
                // A missing body or any non-zero error code is handled like a network failure:
                // failed(null) hides the list and shows the connection error.
                if (data == null || data.getErrorCode() != 0) failed(null);
                else {
                    // The add-phone button is shown only when at least one number came back; an
                    // empty or null list hides it and is still passed to the adapter.
                    if ((data.getData() == null || data.getData().isEmpty())) btnRegPhone.setVisibility(View.GONE);
                    else btnRegPhone.setVisibility(View.VISIBLE);
                    mPhoneNumberAdapter.setData(data.getData());
                }
            }

            // The two-argument success and failed variants do nothing for this request.
            @Override
            public void success(Object s, Integer errorCode) throws JSONException {

            }

            @Override
            public void failed(String s) {
                progressBar.setVisibility(View.GONE);
                // Looked up again by id because the RecyclerView is only held in a local variable
                // in onCreate.
                findViewById(R.id.rvPhoneContainer).setVisibility(View.GONE);
                showMessage(R.string.errorTitle, R.string.errorConnect);
            }

            @Override
            public void failed(String s, Integer integer) {

            }
        });
    }

    /**
     * Only the change-info button is registered here; its result comes back to onActivityResult
     * under CHANGE_USER_INFO_REQUEST_CODE.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.btnChangeUserInfo) {
            startActivityForResult(new Intent(this, ChangeUserInfo.class), CHANGE_USER_INFO_REQUEST_CODE);
        }
    }

    @Override
    public void startUserRegistrationActivity() {
        startActivity(PhoneNumberRegistrationActivity.getActivityIntent(this, true));
    }

    @Override
    public void showEditDialog(int position, Phone phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(phone.getIsVerified() ?
                        new CharSequence[]{getString(R.string.set_as_main_number), getString(R.string.delete)} :
                        new CharSequence[]{getString(R.string.confirm), getString(R.string.delete)},
                (dialog, which) -> {
                    // which is the index into the items array above, so 0 is the first option and
                    // 1 is delete; reordering the array means changing these cases too.
                    switch (which) {
                        case 0:
                            if (phone.getIsVerified()) setPhoneAsMain(phone.getPhone(), position);
                            else confirmPhoneNumber(phone);
                            break;
                        case 1:
                            deletePhone(phone.getPhone(), position);
                            break;
                    }
                });
        builder.show();
    }

    /**
     * Asks the service for a code for this number and, on success, opens
     * ConfirmPhoneNumberActivity for it without inspecting the response body.
     */
    private void confirmPhoneNumber(Phone phone) {
        progressBar.setVisibility(View.VISIBLE);
        Service.getInstance(this).getRegCode(new ServiceHandler() {
            @Override
            public void success(Object dataRaw) throws JSONException {
                progressBar.setVisibility(View.GONE);
                startActivity(ConfirmPhoneNumberActivity.getActivityIntent(RegistrationItemActivity.this, phone.getPhone(), true));
            }

            @Override
            public void success(Object s, Integer errorCode) throws JSONException {

            }

            @Override
            public void failed(String s) {
                progressBar.setVisibility(View.GONE);
                showMessage(R.string.errorTitle, R.string.errorConnect);
            }

            @Override
            public void failed(String s, Integer integer) {

            }
        }, phone.getPhone());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any ChangeUserInfo result that carries an intent triggers
        // the reload, and one without an intent is ignored.
        if (requestCode == CHANGE_USER_INFO_REQUEST_CODE) {
            if (data == null) return;
            loadText();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

    //----DIALOGUES----\\

    private void deletePhone(String phone, int position) {
        // Nothing is sent until the user confirms the warning dialog with yes.
        showWarningMessage(R.string.delete_phone_number_title, R.string.delete_phone_number_description, (dialogInterface, i) -> {
                progressBar.setVisibility(View.VISIBLE);
                Service.getInstance(this).deletePhone(new ServiceHandler() {
                    @Override
                    public void success(Object dataRaw) throws JSONException {
                        progressBar.setVisibility(View.GONE);
                        showMessage(R.string.successfully, R.string.phone_number_was_deleted);
                        // position is the row index captured when the edit dialog was opened, so
                        // it relies on the list not having changed order in between.
                        mPhoneNumberAdapter.remove(position);

                        // When the last number is gone the adapter switches to its empty state,
                        // both stored phone flags are reset to false, and the add button is
                        // hidden.
                        if (mPhoneNumberAdapter.getItemCount() == 0) {
                            mPhoneNumberAdapter.setNoPhoneNumberRegistered();
                            MySharedPreferences.setAtLeastOneNumberConfirmed(RegistrationItemActivity.this, false);
                            MySharedPreferences.setAtLeastOneNumberAdded(RegistrationItemActivity.this, false);
                            btnRegPhone.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void success(Object s, Integer errorCode) throws JSONException {

                    }

                    @Override
                    public void failed(String s) {
                        progressBar.setVisibility(View.GONE);
                        showMessage(R.string.errorTitle, R.string.errorConnect);
                    }

                    @Override
                    public void failed(String s, Integer integer) {

                    }
                }, phone);
        });
    }

    private void setPhoneAsMain(String phone, int position) {
        // Same confirm-then-call pattern as deletePhone; on success the adapter marks the row at
        // position as main.
        showWarningMessage(R.string.set_phone_number_as_main_title, R.string.set_phone_number_as_main_descriprion, (dialogInterface, i) -> {
                progressBar.setVisibility(View.VISIBLE);
                Service.getInstance(this).setPhoneAsMain(new ServiceHandler() {
                    @Override
                    public void success(Object dataRaw) throws JSONException {
                        progressBar.setVisibility(View.GONE);
                        showMessage(R.string.successfully, R.string.number_was_choosen_as_main);
                        mPhoneNumberAdapter.setAsMain(position);
                    }

                    @Override
                    public void success(Object s, Integer errorCode) throws JSONException {

                    }

                    @Override
                    public void failed(String s) {
                        progressBar.setVisibility(View.GONE);
                        showMessage(R.string.errorTitle, R.string.errorConnect);
                    }

                    @Override
                    public void failed(String s, Integer integer) {

                    }
                }, phone);
        });
    }

    /**
     * The OK listener does nothing, so pressing it only closes the dialog.
     */
    final void showMessage(int title, int message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Yes runs the given listener and No only closes the dialog; deletePhone and setPhoneAsMain
     * put their service calls in the yes listener.
     */
    private void showWarningMessage(int title, int message, DialogInterface.OnClickListener positive) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.yes, positive).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }


}
