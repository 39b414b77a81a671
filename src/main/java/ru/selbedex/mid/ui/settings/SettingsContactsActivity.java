/*
 * Edits the emergency settings: a list of saved contacts, the sender name sent to the server, or
 * both, as chosen by the "type" extra. loadData reads the type and shows or hides the name block
 * and the contacts block to match. Adding a contact or tapping an existing one opens
 * SettingsNewContactsActivity for a result. When it returns with data, the list is rebuilt from
 * the database. Saving the name sends it to the server with this activity as the ServiceHandler.
 * The name is stored locally only after success() gets error_code 0.
 */
package ru.selbedex.mid.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ContactAdapter;
import ru.selbedex.mid.adapter.ItemClick;
import ru.selbedex.mid.db.model.Contact;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.RegistrationManager;

public class SettingsContactsActivity extends BaseActivity implements View.OnClickListener, ServiceHandler, ItemClick<Contact> {

    /**
     * Read once in onCreate and used by loadData on each reload, including after returning from
     * the contact editor.
     */
    private int type;
    /**
     * Type values: 1 shows contacts only, 2 shows the name only, 3 shows both. Any other value
     * falls into the name-only branch of loadData.
     */
    public static final int EMERGENCY_TYPE_CONTACTS = 1;
    public static final int EMERGENCY_TYPE_NAME = 2;
    public static final int EMERGENCY_TYPE_ALL = 3;
    /**
     * Reloaded from the database by loadData whenever the view needs rebuilding; it is not edited
     * in place.
     */
    private List<Contact> contacts;
    private EditText etNameSend;
    private RecyclerView lvContactsList;
    private LinearLayout nameLL;
    private NestedScrollView contactsLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_contacts);
        super.onCreate(savedInstanceState);

        nameLL = findViewById(R.id.emergencyNameLL);
        contactsLL = findViewById(R.id.emergencyContactsLL);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Экстренные контакты");
        }

        // With no extra this is 0, which loadData handles the same way as EMERGENCY_TYPE_NAME.
        type = getIntent().getIntExtra("type", 0);

        (findViewById(R.id.btnAddContact)).setOnClickListener(this);
        (findViewById(R.id.btnSaveContact)).setOnClickListener(this);

        etNameSend = findViewById(R.id.etNameSend);
        lvContactsList = findViewById(R.id.lvContactsList);
        // Pre-fills the field with the last name the server accepted, since the name is stored
        // only in success().
        etNameSend.setText(MySharedPreferences.getNameSend(this));

        loadData();
        // Keeps the keyboard hidden on entry even though the name field can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned Intent triggers a reload, whatever the request or result code; a null
        // Intent, as when the editor closes without setting a result, leaves the list as it is.
        if (data == null) {
            return;
        }

        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddContact:
                // Request code 1 is not checked when the result comes back.
                startActivityForResult(new Intent(this, SettingsNewContactsActivity.class), 1);
                break;
            case R.id.btnSaveContact:
                Boolean ok = true;
                if (!NetworkHelper.isConnected(this)) {
                    ToastHelper.showToast(R.string.check_connection);
                } else {
                    // An empty name marks the field with an error and sends nothing. The offline
                    // case also sends nothing, but shows only a toast.
                    if (TextUtils.isEmpty(etNameSend.getText().toString())) {
                        String error = getResources().getString(R.string.notEmpty);
                        etNameSend.setError(error);
                        ok = false;
                    }

                    if (ok) {
                        // progressDialog is the inherited field that dismissBaseProgressDialog
                        // closes when the reply arrives.
                        progressDialog = ProgressDialog.show(this, "",
                                                             getResources().getString(R.string.requesting));
                        Service.getInstance(getApplicationContext()).saveSMSName(etNameSend.getText().toString(), this);
                        // Moves focus to the root layout, away from the text field, while the
                        // request runs.
                        findViewById(R.id.activitySettingsContactsLayout).requestFocus();
                    }
                }
                break;
        }
    }

    private void loadData() {
        // Types 1 and 3 build the contact list; type 3 also shows the name block and the contacts
        // title. Any other type, including the default 0, shows only the name block.
        if (type == EMERGENCY_TYPE_ALL || type == EMERGENCY_TYPE_CONTACTS) {
            contacts = Contact.getAll();
            // A new adapter and layout manager are created on each call, so a reload fully
            // replaces the old list.
            ContactAdapter adapter = new ContactAdapter(this, contacts, this);
            lvContactsList.setLayoutManager(new LinearLayoutManager(this));
            lvContactsList.setAdapter(adapter);
            if (type == EMERGENCY_TYPE_ALL) {
                nameLL.setVisibility(View.VISIBLE);
                findViewById(R.id.tvContactsTitle).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.tvContactsTitle).setVisibility(View.GONE);
                nameLL.setVisibility(View.GONE);
            }
            contactsLL.setVisibility(View.VISIBLE);
        } else {
            if (getSupportActionBar() != null) {
                // Replaces the title set in onCreate, since this branch shows only the name.
                getSupportActionBar().setTitle(R.string.name);
            }
            findViewById(R.id.tvContactsTitle).setVisibility(View.GONE);
            contactsLL.setVisibility(View.GONE);
            nameLL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void success(Object response) throws JSONException {
        // Skips all work if the activity is closing, so no dialog or toast is shown on a screen
        // that is going away.
        if (isFinishing()) {
            return;
        }
        // Stop spinning wheel
        dismissBaseProgressDialog();

        // The response is expected to be a JSON string. A missing error_code or bad JSON throws
        // JSONException to the caller.
        JSONObject jsonObject = new JSONObject((String) response);
        int errorCode = jsonObject.getInt("error_code");

        if (errorCode == 0) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            RegistrationManager.setHavePersonalDataToDelete(true);
            // The typed text is saved now, not when the button was pressed; if the user edits the
            // field while the request runs, the new text is stored.
            MySharedPreferences.setNameSend(this, etNameSend.getText().toString());
            Toast toast = Toast.makeText(this, R.string.successTitle, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // On any non-zero code, the server's error_name text is shown as-is in a dialog.
            String errorName = jsonObject.getString("error_name");
            initAlertDialog(errorName);
        }
    }

    @Override
    public void onItemClick(Contact contact) {
        Intent intent = new Intent(this, SettingsNewContactsActivity.class);
        // Passing rowID makes the editor open this contact; the add button passes no extra.
        intent.putExtra("rowID", contact.getId());
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without changing the menu, so any items added by BaseActivity stay visible.
        return true;
    }
}
