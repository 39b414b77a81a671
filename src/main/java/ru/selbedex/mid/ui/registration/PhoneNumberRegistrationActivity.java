/*
 * First step of phone registration: the user types a number and requests an SMS code through
 * Service.getRegCode, which on success opens ConfirmPhoneNumberActivity. If a code is already
 * present, the user can send number and code directly through Service.sendRegCode. The activity is
 * itself the ServiceHandler for the code request, so its success and failed methods handle that
 * reply, while the send request uses an anonymous handler. Text watchers gate the buttons:
 * NumberFormatter runs checkNumber on each edit to enable the get-code button, and the code
 * watcher enables the send button. startDefaultActivity ends the screen and opens MainActivity
 * first only on a first run.
 */
package ru.selbedex.mid.ui.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.MainActivity;

public class PhoneNumberRegistrationActivity extends BaseActivity implements ServiceHandler, View.OnClickListener {


	private static final String IS_FROM_REGISTRATION = "is_from_registration";

	/**
	 * Request code matched in onActivityResult, where a returning result ends the screen through
	 * startDefaultActivity.
	 */
	static final int SEND_SMS_REQUEST = 0;

	/**
	 * Held statically, so each onCreate replaces them. checkNumber, the focus listener and
	 * showToast read these shared references.
	 */
	private static Context regContext;

	private static EditText etNumber;

	private static EditText etCode;

	/**
	 * Refilled from the fields on every click, so it reflects the current input and not only what
	 * onCreate read.
	 */
	private String code;

	private String number;

	/**
	 * Read from the "EXTRAS_FIRST_RUN" extra; it decides whether startDefaultActivity opens
	 * MainActivity before finishing.
	 */
	private boolean isFirstRun = false;

	private Button btnSkip;

	private Button btnGetCode;

	private Button btnSendCode;

	private boolean isFromRegistrationItemActivity = false;



	public static Intent getActivityIntent(final Context context, final boolean isFromRegistration){
		final Intent returnIntent = new Intent(context, PhoneNumberRegistrationActivity.class);
		returnIntent.putExtra(IS_FROM_REGISTRATION, isFromRegistration);
		return returnIntent;
	}


	@Override public void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.activity_device_registration);

		super.onCreate(savedInstanceState);

		final ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null) {
			supportActionBar.setTitle(R.string.registration);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		// getBooleanExtra returns false when the extra is missing, so a plain launch counts as not
		// first run.
		isFirstRun = (getIntent().getBooleanExtra("EXTRAS_FIRST_RUN", false));
		if(getIntent().getExtras() != null) {
			isFromRegistrationItemActivity = getIntent().getExtras().getBoolean(IS_FROM_REGISTRATION);
		}

		regContext = getApplicationContext();

		// An unregistered user is redirected to RegistrationActivity. finish() does not stop
		// onCreate, so the view setup below still runs.
		if (!MySharedPreferences.getUserRegistered(PhoneNumberRegistrationActivity.this)) {
			startActivity(new Intent(PhoneNumberRegistrationActivity.this, RegistrationActivity.class));
			finish();
		}

		etNumber = findViewById(R.id.etNumber);
		etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					// Focusing an empty number field seeds it with "+7", which matches the prefix
					// checkNumber tests for.
					if (etNumber.getText().toString().equals("")) {
						etNumber.setText("+7");
					}
				}
			}
		});
		etCode = findViewById(R.id.etCode);

		btnSkip = findViewById(R.id.btnSkip);
		btnGetCode = findViewById(R.id.btnGetCode);
		btnSendCode = findViewById(R.id.btnSendCode);

		btnSkip.setOnClickListener(this);
		btnGetCode.setOnClickListener(this);
		btnSendCode.setOnClickListener(this);

		// Stays disabled until a code is prefilled or the code watcher sees non-empty text.
		btnSendCode.setEnabled(false);

		etNumber.clearFocus();

		// A code kept in preferences is prefilled and enables sending at once.
		// ConfirmPhoneNumberActivity clears it to "" after a successful confirmation.
		code = MySharedPreferences.getRegCode(this);
		if (!code.equals("")) {
			etCode.setText(code);
			btnSendCode.setEnabled(true);
		}
		// The watchers are added after the prefill above, so that setText does not run them.
		etNumber.addTextChangedListener(new NumberFormatter());
		etCode.addTextChangedListener(getCodeWatcher());

	}

	@Override public void success(final Object response) throws JSONException {
		try {
			if (isFinishing()) return;
			dismissBaseProgressDialog();
			btnGetCode.setEnabled(true);
			// Any reply re-enables the get-code button before parsing, so a parse failure still
			// leaves it usable.
			nativeData = new JSONObject((String) response);
			final int responseCode = nativeData.getInt("error_code");
			String errorMessage;
			// A nonzero code starts from a generic message: 701, 702 and 704 map to specific
			// strings, 705 shows the server's "error_name" text, and any other code keeps the
			// generic one.
			if (responseCode != 0) {
				errorMessage = getString(R.string.error_try_later);
				switch (responseCode) {
					case 701: {
						errorMessage = getString(R.string.wrong_phone);
						break;
					}
					case 702: {
						errorMessage = getString(R.string.new_code_limit_3_minutes);
						break;
					}
					case 704: {
						errorMessage = getString(R.string.phone_number_already_registered);
						break;
					}
					case 705: {
						errorMessage = nativeData.getString("error_name");
						break;
					}
				}
				Toast.makeText(PhoneNumberRegistrationActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			} else {
				// On success the digits-only number stored by the get-code click is passed on, so
				// ConfirmPhoneNumberActivity shows and sends that form.
				MySharedPreferences.setAtLeastOneNumberAdded(this, true);
				startActivity(ConfirmPhoneNumberActivity.getActivityIntent(PhoneNumberRegistrationActivity.this, number, isFromRegistrationItemActivity));
			}
		} catch (final JSONException e) {
			e.printStackTrace();
			// A malformed reply is treated like a network failure and ends in the error dialog
			// below.
			failed(e.getMessage());
		}
	}

	@Override public void failed(final String msg) {
		if (isFinishing()) return;
		dismissBaseProgressDialog();
		btnGetCode.setEnabled(true);
		initAlertDialog();
	}

	@Override public void success(final Object response, final Integer code) throws JSONException {

	}

	@Override public void failed(final String msg, final Integer code) {

	}

	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case SEND_SMS_REQUEST:
				startDefaultActivity();
				break;
		}
	}

	@Override protected void startDefaultActivity() {
		// On a first run MainActivity is opened with CLEAR_TOP before this screen finishes.
		// Otherwise finishing just reveals whatever screen is beneath.
		if (isFirstRun) {
			final Intent intent = new Intent(PhoneNumberRegistrationActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}


	@Override protected void initAlertDialog() {
		// Returns without a dialog once the activity is finishing. BadTokenException is caught for
		// a window that can no longer show one. The dialog's OK button ends the screen through
		// startDefaultActivity.
		if (isFinishing()) return;
		dismissBaseProgressDialog();
		//noinspection all
		try {
			(new AlertDialog.Builder(this)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int which) {
					startDefaultActivity();
				}
			}).setTitle(R.string.errorTitle).setMessage(R.string.errorConnect).show();
		} catch (final WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	@Override public void onClick(final View v) {
		// Both inputs are read on every click, and a null Editable becomes "", so each button case
		// sees the current text.
		number = etNumber.getText() != null ?  etNumber.getText().toString() : "";
		code = etCode.getText() != null ?  etCode.getText().toString() : "";
		switch (v.getId()) {
			case R.id.btnSkip:

				// From RegistrationItemActivity, CLEAR_TOP returns to that existing screen and
				// closes this one above it. Otherwise MainActivity's flag is set so it will raise
				// its unregistered-number dialog.
				if(isFromRegistrationItemActivity){
					final Intent intent = new Intent(this, RegistrationItemActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				}else{

					MainActivity.setShowNumberNotRegisteredDialog(true);
					final Intent intent = new Intent(regContext, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				break;
			case R.id.btnGetCode:
				if (etNumber.hasFocus()) {
					etNumber.clearFocus();
				}
				number = number.replace("+", "");
				number = number.replace("(", "");
				number = number.replace(")", "");
				number = number.replace(" ", "");
				number = number.replace("\u00A0", "");
				number = number.replace("-", "");

				// The button is disabled until success or failed re-enables it, so one request is
				// pending at a time.
				MySharedPreferences.setHasCode(this, true);
				btnGetCode.setEnabled(false);
				Service.getInstance(PhoneNumberRegistrationActivity.this).getRegCode(PhoneNumberRegistrationActivity.this, number);
				break;
			case R.id.btnSendCode:
				// The typed code confirms the typed number (digits only), as on ConfirmPhoneNumberActivity.
				btnSendCode.setEnabled(false);
				Service.getInstance(PhoneNumberRegistrationActivity.this).sendRegCode(new ServiceHandler() {

					@Override public void success(final Object response) throws JSONException {
						if (isFinishing()) return;
						btnSendCode.setEnabled(true);
						final int errorCode = new JSONObject((String) response).getInt("error_code");
						if (errorCode != 0) {
							// 703 means the code was wrong; any other nonzero code gets the
							// generic try-later message and the screen stays open.
							Toast.makeText(PhoneNumberRegistrationActivity.this, errorCode == 703 ? R.string.reg_wrong_code : R.string.error_try_later, Toast.LENGTH_SHORT).show();
							return;
						}
						MySharedPreferences.setAtLeastOneNumberConfirmed(PhoneNumberRegistrationActivity.this, true);
						MainActivity.setShowNumberNotRegisteredDialog(false);
						// Clears the stored code so a later visit does not prefill it, matching
						// what ConfirmPhoneNumberActivity does after a success.
						MySharedPreferences.setRegCode(PhoneNumberRegistrationActivity.this, "");
						startDefaultActivity();
					}

					@Override public void failed(final String msg) {
						btnSendCode.setEnabled(true);
						// Routes to the activity's own failed, which shows the connection-error
						// dialog whose OK button ends the screen.
						PhoneNumberRegistrationActivity.this.failed(msg);
					}

					@Override public void success(final Object response, final Integer code) throws JSONException {

					}

					@Override public void failed(final String msg, final Integer code) {

					}
				}, number.replaceAll("\\D", ""), code);
				break;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		return true;
	}

	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				Toast.makeText(regContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	class NumberFormatter extends PhoneNumberFormattingTextWatcher {

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			final String acceptedString = s.toString();
			checkNumber(acceptedString);
			super.onTextChanged(s, start, before, count);
		}
	}

	private void checkNumber(String acceptedString) {
		// Spaces and dashes are removed before measuring. An empty field is reset to "+", and that
		// setText runs the watcher again with a length of 1, which changes nothing.
		acceptedString = acceptedString.replace(" ", "");
		acceptedString = acceptedString.replace("-", "");
		if (acceptedString.length() == 0) {
			etNumber.setText("+");
			etNumber.setSelection(1);
		} else if (acceptedString.length() > 2) {
			if (acceptedString.charAt(0) == '+' && acceptedString.charAt(1) == '7') {
				if (acceptedString.length() >= 12) {

					btnGetCode.setEnabled(true);
				} else {

					btnGetCode.setEnabled(false);
				}
			} else {

				if (acceptedString.length() >= 9) {
					btnGetCode.setEnabled(true);
				} else {
					btnGetCode.setEnabled(false);
				}

			}
		}

	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	private TextWatcher getCodeWatcher() {
		return new TextWatcher() {

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Sending is possible only while the code field holds text, whether typed or
				// prefilled in onCreate.
				if (TextUtils.isEmpty(etCode.getText().toString())) {
					btnSendCode.setEnabled(false);
				} else {
					btnSendCode.setEnabled(true);
				}
			}
		};
	}

}
