/*
 * Lets the user enter or edit a contact's name, phone and email, validates them, sends them to the
 * server and stores them locally once the server accepts. onCreate wires the views and text
 * watchers; when the launching intent has extras, loadData fills the form from the stored contact
 * with that rowID. The save button runs the checks in onClick, which share the checkError flag
 * with setErrorForm, and only an attempt with no failed check reaches saveData and the Service.
 * The ServiceHandler callback success then saves the Contact and closes the screen with RESULT_OK.
 * The picker icon asks for the contacts permission, and onActivityResult copies the picked number
 * and name into the form.
 */
package ru.selbedex.mid.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.florent37.runtimepermission.RuntimePermission;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Contact;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.Utility;

public class SettingsNewContactsActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    /**
     * Local row of the contact being edited: 0 for a new contact, and loadData also resets it to 0
     * when the stored row has no name.
     */
    protected Integer rowID;

    /**
     * Set by saveData to 1 for a create request and 0 for an update; success reads it to decide
     * whether the reply carries a new server id.
     */
    protected Integer contactFlag = 1;

    private EditText etContactPhone;
    private EditText etContactName;
    private EditText etContactEmail;
    /**
     * True while no validation error has been raised in the current save attempt; setErrorForm
     * clears it, and onClick saves only if it is still true.
     */
    private boolean checkError;

    /**
     * Values loaded by loadData; a field still equal to them skips the duplicate lookup, so an
     * edited contact is not reported as a duplicate of itself.
     */
    private String oldNumber = "";
    private String oldEmail = "";

    /**
     * Model that saveData fills and success persists; an apiId of 0 selects the create request,
     * any other apiId the update.
     */
    private Contact contact ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_new_contact);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Добавить контакт");
        }

        this.contact = new Contact();

        Button btnSaveNewContact = findViewById(R.id.btnSaveNewContact);
        btnSaveNewContact.setOnClickListener(this);
        ImageView ivSelectContact = findViewById(R.id.ivSelectContact);
        ivSelectContact.setOnClickListener(this);

        etContactName = findViewById(R.id.etContactName);
        etContactPhone = findViewById(R.id.etContactPhone);
        etContactEmail = findViewById(R.id.etContactEmail);

        setTextWatchers();

        Intent intent = getIntent();
        // Any extras switch to edit mode; a missing rowID extra yields 0.
        if (intent.getExtras() != null) {
            rowID = intent.getIntExtra("rowID", 0);
            loadData();
        } else {
            rowID = 0;
        }
    }

    private void setTextWatchers() {
        etContactPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // Keeps a leading "+" in the phone field
        etContactPhone.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Deleting the only remaining character (empty source, dest length 1) puts
                        // "+" back instead, so erasing the field always leaves "+".
                        if (source.length() == 0 && dest.length() == 1)
                            return "+";
                        else {
                            // Otherwise the insert gains a "+" prefix when neither the field nor
                            // the insert starts with one: typing 7 into an empty field gives "+7".
                            // setText runs this filter with an empty dest, so a picked or loaded
                            // number without "+" is prefixed too.
                            if(!dest.toString().startsWith("+") && !source.toString().startsWith("+"))
                                return "+" + source;
                            else
                                return source;
                        }
                    }
                }
        });

        // Each field drops its error mark as soon as it is edited, so a message from the last save
        // attempt does not stay on screen.
        etContactPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrorForm(etContactPhone);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        etContactName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrorForm(etContactName);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        etContactEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrorForm(etContactEmail);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btnSaveNewContact:

                String contactName = etContactName.getText().toString();
                String contactPhone = etContactPhone.getText().toString();
                String contactEmail = etContactEmail.getText().toString();

                // Reset before the checks so setErrorForm focuses only the first invalid field and
                // any error blocks saving.
                this.checkError = true;

                if (TextUtils.isEmpty(contactName)) {
                    this.setErrorForm(etContactName, this.getResources().getString(R.string.notEmpty));
                } else {
                    this.clearErrorForm(etContactName);
                }

                // At least one way to reach the contact is required; this case shows a toast
                // rather than a field error.
                if (contactPhone.equals("") && contactEmail.equals("")) {
                    Toast.makeText(this, "Необходимо ввести номер телефона или Email", Toast.LENGTH_LONG).show();
                    this.checkError = false;
                } else {
                    this.clearErrorForm(this.etContactPhone);

                    // The duplicate lookup runs only when the number differs from the loaded one.
                    // The digit count ignores formatting: "+7 912 345-67-8" has 10 digits and is
                    // rejected, while a lone "+" (length 1) skips the check.
                    if (!this.oldNumber.equals(contactPhone) && Contact.hasPhone(contactPhone)) {
                        this.setErrorForm(this.etContactPhone, "Контакт с таким номером уже существует");
                    } else if (contactPhone.length() > 1 && contactPhone.replaceAll("\\D", "").length() < 11) {
                        this.setErrorForm(this.etContactPhone, "Номер телефона должен содержать не менее 11 цифр");
                        this.checkError = false;
                    }
                }

                // An empty email is allowed; a non-empty one must match the email pattern and, if
                // changed from oldEmail, must not belong to another contact.
                if (!TextUtils.isEmpty(contactEmail)) {
                    if (!isValidEmail(contactEmail)) {
                        this.setErrorForm(this.etContactEmail, "Неверный Email адрес");
                    } else {
                        if (!this.oldEmail.equals(contactEmail) && Contact.hasEmail(contactEmail))
                            this.setErrorForm(this.etContactEmail, "Контакт с таким Email уже существует");
                        else
                            this.clearErrorForm(etContactEmail);
                    }
                }

                // Errors clear checkError through setErrorForm, and the empty phone-and-email case
                // clears it directly.
                if(this.checkError) {
                    this.saveData();
                }

                break;

            case R.id.ivSelectContact:

                // The permission library answers through onAccepted, onDenied or onForeverDenied;
                // the last sends the user to the app settings, where the permission can still be
                // granted.
                RuntimePermission.askPermission(SettingsNewContactsActivity.this)
                        .request(android.Manifest.permission.READ_CONTACTS)
                        .onAccepted((result) -> {
                            if(ActivityCompat.checkSelfPermission(SettingsNewContactsActivity.this
                                    , android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                Intent pickContact = new Intent(Intent.ACTION_GET_CONTENT);
                                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                                // onActivityResult does not check this request code 1 or the
                                // result code; any returned data is handled the same way.
                                startActivityForResult(pickContact, 1);
                            }
                        })
                        .onDenied((result) -> ToastHelper.showToast(getString(R.string.permission_contacts), Toast.LENGTH_LONG))
                        .onForeverDenied((result) -> {
                            ToastHelper.showToast(getString(R.string.permission_contacts_settings), Toast.LENGTH_LONG);

                            Utility.showAppSettings(SettingsNewContactsActivity.this);
                        })
                        .ask();

                break;
        }
    }

    /**
     * Null gives false; otherwise the whole text must match the platform email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void saveData(){

        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.requesting));

        Service service = Service.getInstance(getApplicationContext());

        String phone = etContactPhone.getText().toString();

        this.contact.setName(etContactName.getText().toString())
                .setPhone(phone.length() >= 11 ? phone : "")
                .setEmail(this.etContactEmail.getText().toString());

        // An apiId of 0 means the server has no record yet, so a create request is sent and its
        // reply brings the new id; otherwise the update names the record by apiId.
        if (this.contact.getApiId() == 0) {
            this.contactFlag = 1;
            service.createEmContact(this.contact.getName(), this.contact.getPhone(), this.contact.getEmail(), this);
        } else {
            this.contactFlag = 0;
            service.updateEmContact(this.contact.getName(), this.contact.getPhone(), this.contact.getEmail(), this.contact.getApiId(), this);
        }
    }

    private void loadData() {
        // The form is filled only when the stored contact has a name; otherwise rowID drops to 0
        // and the fields stay as they are.
        this.contact = Contact.getById(rowID);

        if (this.contact == null) return;

        if (TextUtils.isEmpty(this.contact.getName())) {
            rowID = 0;
        } else {
            etContactName.setText(this.contact.getName());
            etContactPhone.setText(this.contact.getPhone());
            this.oldNumber = this.contact.getPhone();
            this.oldEmail = this.contact.getEmail();
            etContactEmail.setText(this.contact.getEmail());
        }
    }

    /**
     * Only the first error of an attempt takes focus, since checkError is true only until this
     * method first runs; the message is coloured with R.color.error across its full length.
     */
    protected void setErrorForm(EditText form, String textForm) {
        if (this.checkError) {
            form.requestFocus();
        }

        int color = getResources().getColor(R.color.error);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(textForm);
        spannableStringBuilder.setSpan(foregroundColorSpan, 0, textForm.length(), 0);
        form.setError(spannableStringBuilder);

        this.checkError = false;
    }

    protected void clearErrorForm(EditText form) {
        form.setError(null);
    }

    @Override
    public void success(Object result) throws JSONException {

        // A reply that arrives after the screen began finishing is ignored, so no dialog is opened
        // on a closing activity.
        if(this.isFinishing())
            return;

        dismissBaseProgressDialog();

        JSONObject json = new JSONObject((String) result);

        // A non-zero error_code shows the server's error_name and keeps the form open for another
        // try.
        if (json.getInt("error_code") != 0) {
            initAlertDialog(json.getString("error_name"));
        } else {

            // Only a create reply is read for data.id; in both cases the contact is stored locally
            // only after the server accepted it.
            if (this.contactFlag == 1) {
                JSONObject data = json.getJSONObject("data");

                this.contact.setApiId(data.getInt("id"));

                Contact.save(this.contact);
            } else
                Contact.save(this.contact);

            // The empty result intent carries nothing; RESULT_OK alone signals the save.
            setResult(RESULT_OK, new Intent());

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A null data intent, as on a cancelled pick, is ignored.
        if (data == null) return;

        Uri uri = data.getData();
        if (uri != null) {
            // The column indexes 0 and 1 read below follow this projection's order.
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String number = cursor.getString(0);
                        String userName = cursor.getString(1);

                        // Both fields are overwritten; the number passes through the phone filter
                        // and formatter like typed input.
                        etContactPhone.setText(number);
                        etContactName.setText(userName);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes any item with id 0 and returns true so the rest of the menu is still shown.
        menu.removeItem(0);
        return true;
    }
}
