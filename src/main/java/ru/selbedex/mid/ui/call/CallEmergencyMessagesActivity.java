/*
 * Lets the user pick emergency contacts and a cause, then sends an alert. The selected contacts'
 * phones go to the system SMS app as one prefilled message. When the joined e-mail list is not
 * empty, the contacts' API ids, the location and the cause also go to the server, whose JSON reply
 * arrives in success(). The location comes from the base class through updateInfo, and 0,0 is used
 * when none has arrived. On first use a dialog asks for the sender name, which is stored, sent to
 * the server and starts every SMS text.
 */
package ru.selbedex.mid.ui.call;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ContactCallAdapter;
import ru.selbedex.mid.db.model.Contact;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.ui.settings.SettingsNewContactsActivity;

public class CallEmergencyMessagesActivity extends CallBaseActivity implements
        View.OnClickListener {
    private Spinner mCauseSpinner;
    /**
     * The spinner shows mDataCauseCases, while mDataCause holds the text put into the SMS for the
     * same position, so both string arrays must have matching length and order.
     */
    private String[] mDataCause;
    private String[] mDataCauseCases;
    /**
     * Selected contacts' API ids joined by commas; this is the recipient list the server call
     * receives.
     */
    private String mUserIDs = "";
    /**
     * Selected phones joined by semicolons, passed as a single smsto address.
     */
    private String mUserNumbers = "";
    /**
     * Joined e-mails; only whether it is empty is read, to decide whether the server call is made.
     */
    private String mUserEmails = "";
    private ArrayAdapter<String> mCauseAdapter;
    private AQuery mAq;
    /**
     * Latest fix from updateInfo; it stays null until one arrives and is replaced by 0,0 when
     * sending.
     */
    private Location mLocation;
    /**
     * Also handed to the list adapter; on send, each item's isSelected() is read from this list.
     */
    private List<Contact> mContacts;
    /**
     * Request code for the SMS app; onActivityResult does not check it and handles every result
     * the same way.
     */
    private final static int SMS_REQUEST_CODE = 777;
    private ContentObserver mContentObserverSMS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_call_emergency_messages);
        super.onCreate(savedInstanceState);
        setData();
        initViews();
        setOnClickListeners();
        initSpinner();
        loadData();
        showSendNameDialogIfNeed();

    }

    private void initViews() {
        mAq = new AQuery(this);
        mCauseSpinner = findViewById(R.id.sCause);
    }

    private void setOnClickListeners() {
        mAq.id(R.id.btnSendSMS).clicked(this);
        mAq.id(R.id.btnAddContact).clicked(this);
    }

    private void initSpinner() {
        mDataCauseCases = getResources().getStringArray(R.array.cs_types);
        mDataCause = getResources().getStringArray(R.array.cs_type_padezh);
        mCauseAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mDataCauseCases);
        mCauseAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCauseSpinner.setAdapter(mCauseAdapter);
        mCauseSpinner.setPrompt(getString(R.string.appeal_cause));
        mCauseSpinner.setSelection(0);

    }

    /**
     * Builds a fresh list and adapter on each call; it runs in onCreate and after every returning
     * activity, so newly added contacts appear.
     */
    private void loadData() {
        mContacts = Contact.getAll();
        RecyclerView lvContacts = findViewById(R.id.lvInformation);
        lvContacts.setLayoutManager(new LinearLayoutManager(this));
        lvContacts.setAdapter(new ContactCallAdapter(this, mContacts));
    }

    private void showSendNameDialogIfNeed() {
        // The dialog is shown only when no sender name is stored yet.
        String name = MySharedPreferences.getNameSend(this);
        if (!name.equals("")) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.view_emergency_name_dialog, null);
        EditText editText = view.findViewById(R.id.etName);
        setWatcherOnEdit(editText);
        AlertDialog alertDialog = getDialog(view);
        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // The builder's empty positive listener only makes the button exist. The real listener is
        // set after show(), because getButton returns null before that, and a listener set this
        // way keeps the dialog open while the name is empty.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the name can't reach the server, so the whole
                // screen closes rather than saving the name only locally.
                if (!NetworkHelper.isConnected(CallEmergencyMessagesActivity.this)) {
                    ToastHelper.showToast(R.string.check_connection);
                    finish();
                    return;
                }
                String name = editText.getText().toString();
                if (name.equals("")) {
                    editText.setError(getString(R.string.enter_name));
                } else {
                    // Stored locally so the dialog won't appear again, then passed to the server.
                    MySharedPreferences.setNameSend(CallEmergencyMessagesActivity.this, name);
                    Service.getInstance(CallEmergencyMessagesActivity.this).saveSMSName(name, null);
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Cancel finishes the screen, while back or an outside tap only dismisses the dialog. The name
     * stays empty, so the dialog asks again the next time the screen is created.
     */
    private AlertDialog getDialog(View view) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.attention)
                .setView(view)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .create();
    }

    private void setWatcherOnEdit(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Removes the enter-name error as soon as the user types.
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void updateInfo(Location location) {
        // Called by the base class with each new location; only the latest one is kept.
        mLocation = location;
    }

    private String getMessage() {
        // Requires mLocation to be set. It joins the stored name, the cause text at the spinner's
        // position, a fixed string, lat,lng and another fixed string; a fix at 55.75, 37.61 puts
        // 55.75,37.61 between the two fixed strings.
        return MySharedPreferences.getNameSend(this) +
                mDataCause[mCauseSpinner.getSelectedItemPosition()] +
                getString(R.string.sms_1_google) +
                String.valueOf(mLocation.getLatitude()) +
                ","
                + String.valueOf(mLocation.getLongitude()) +
                getString(R.string.sms_2_google);
    }

    @Override
    protected int getSosMessageId() {
        return 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSendSMS:
                // This is dismissed on a server reply, on an empty selection, with no network for
                // the e-mails, or when any started activity returns.
                progressDialog = ProgressDialog.show(this, "", getResources()
                        .getString(R.string.requesting));

                if (mLocation == null) {
                    // With no fix yet, 0,0 is used so getMessage and the server call still have
                    // coordinates.
                    mLocation = new Location("point");
                    mLocation.setLatitude(0);
                    mLocation.setLongitude(0);
                }

                // Recipients are collected anew on every send
                mUserIDs = "";
                mUserNumbers = "";
                mUserEmails = "";

                for (Contact item : mContacts) {
                    if (item.isSelected()) {
                        mUserIDs += item.getApiId() + ",";
                        // The first selected contact adds no separator; phones A then B give A;B.
                        mUserNumbers += mUserNumbers.equals("") ? item.getPhone() : ";" + item.getPhone();
                        mUserEmails += mUserEmails.equals("") ? item.getEmail() : ";" + item.getEmail();
                    }
                }

                if (!TextUtils.isEmpty(mUserIDs)) {
                    // Drops the trailing comma: ids 5 and 9 build 5,9, and end as 5,9.
                    mUserIDs = mUserIDs.substring(0, mUserIDs.length() - 1);

                    if (!mUserNumbers.equals("")) {
                        // Both the SMS app and the server request can start from one tap.
                        sendSMS(mUserNumbers, getMessage());
                    }
                    if (!mUserEmails.equals("")) {
                        if (hasNetworkConnection(this)) {
                            sendSMSToServer();
                        } else {
                            dismissBaseProgressDialog();
                            Toast.makeText(this, R.string.errorConnect,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Nothing was selected, so the user is asked either to add contacts or to
                    // select some.
                    dismissBaseProgressDialog();
                    List<Contact> list = Contact.getAll();
                    if (list == null || list.isEmpty()) {
                        showEmptyContactsAlertDialog();
                    } else {
                        showSelectContactsAlertDialog();
                    }
                }
                break;
            case R.id.btnAddContact:
                Intent intent = new Intent(this, SettingsNewContactsActivity.class);
                // This result also lands in onActivityResult, which reloads the list.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    public void success(Object response) throws JSONException {
        // No dialog is shown on a screen that is already finishing.
        if (isFinishing())
            return;
        dismissBaseProgressDialog();

        // The reply is expected as a JSON string with an integer error_code, where 0 means
        // success; any other code shows error_name through the base class dialog.
        JSONObject json = new JSONObject((String) response);

        if (json.getInt("error_code") != 0) {
            initAlertDialog(json.getString("error_name"));
        } else {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            }).create();
            // The success dialog can't be cancelled, so its OK button is the only way out, and it
            // closes this screen.
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.successfully));
            alert.setMessage(getString(R.string.sms_email_sent));
            alert.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFinishing()) {
            return;
        }
        // Every request code is handled alike: the progress dialog shown on send is closed and the
        // contacts are reloaded.
        dismissBaseProgressDialog();
        loadData();
    }

    private void sendSMS(String phoneNumber, String message) {
        // Strips spaces, brackets and dashes from the whole joined list, so (12) 3-4;56 becomes
        // 1234;56; the semicolons stay as separators.
        String number = phoneNumber.replace(" ", "").replace("(", "").replace(")", "").replace("-", "");

        Uri uri = Uri.parse(String.format("smsto:%s", number));
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", message);
        // Started for a result so that returning from the SMS app closes the progress dialog.
        startActivityForResult(intent, SMS_REQUEST_CODE);
    }

    private void sendSMSToServer() {
        // mcc and mnc are inherited from the base class. The cause goes as a 1-based number, so
        // the first spinner item is sent as 1. Accuracy is cut to whole metres and is 0 for the
        // 0,0 fallback.
        Service.getInstance(getApplicationContext()).sendEmMessage(
                mLocation.getLatitude(),
                mLocation.getLongitude(),
                (int) mLocation.getAccuracy(), mcc, mnc, mUserIDs,
                mCauseSpinner.getSelectedItemPosition() + 1, this
        );
    }

    private void showEmptyContactsAlertDialog() {
        // Shown when there are no contacts at all; Now opens the contact editor with request code
        // 1, and Later only closes the dialog.
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Intent intent = new Intent(CallEmergencyMessagesActivity.this, SettingsNewContactsActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

            }
        }).setTitle(R.string.emerg_contacts_empty)
                .setMessage(R.string.add_emerg_contacts)
                .setCancelable(false).show();
    }

    private void showSelectContactsAlertDialog() {
        // Shown when contacts exist but none is selected.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.emerg_msg_no_contact)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();

    }

}
