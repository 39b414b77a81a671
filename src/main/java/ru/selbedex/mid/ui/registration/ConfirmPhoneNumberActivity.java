/*
 * Second step of phone confirmation: it shows which number a code was sent to, sends the typed
 * code with that number through Service.sendRegCode, and on success records that a number is
 * confirmed and sends the user onward. getActivityIntent packs the number and an origin flag, and
 * onCreate unpacks them. The flag later decides whether skip(), Back and the dialogs return to
 * RegistrationItemActivity or restart MainActivity in a new task. The send button is disabled
 * while a request is pending and re-enabled by the callbacks. On a first confirmation the user is
 * offered the chance to add another number through PhoneNumberRegistrationActivity.
 */
package ru.selbedex.mid.ui.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.utils.Utility;

public class ConfirmPhoneNumberActivity extends BaseActivity {

	/**
	 * Extra keys shared by getActivityIntent and onCreate, so both must use the same constant.
	 */
	private static final String PHONE_NUMBER = "phone_number";
	private static final String IS_FROM_REGISTRATION = "is_from_registration";



	@BindView(R.id.tvRegNumInfo) TextView tvRegNumInfo;
	@BindView(R.id.etCode) EditText etCode;
	@BindView(R.id.btnSendCode) Button buttonSendCode;

	private String mNumber = "";
	/**
	 * Stays false when the intent has no extras, so navigation then defaults to MainActivity.
	 */
	private Boolean isFromRegistrationItemActivity = false;


	public static Intent getActivityIntent(final Context context, final String number, final boolean isFromRegistration){
		final Intent intent = new Intent(context, ConfirmPhoneNumberActivity.class);
		intent.putExtra(PHONE_NUMBER, number);
		intent.putExtra(IS_FROM_REGISTRATION, isFromRegistration);
		return intent;
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.activity_confirm_phone_number);
		ButterKnife.bind(this);
		super.onCreate(savedInstanceState);
		final Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Without extras mNumber stays "", and that empty value is both formatted into the
			// info text and sent with the code.
			mNumber = bundle.getString(PHONE_NUMBER);
			isFromRegistrationItemActivity = bundle.getBoolean(IS_FROM_REGISTRATION);
		}

		tvRegNumInfo.setText(getString(R.string.reg_code_sent, Utility.getFormattedPhoneNumber(mNumber)));

		// Focuses the code field and asks the keyboard to open with SHOW_IMPLICIT, so the user can
		// type the SMS code at once.
		etCode.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(etCode, (InputMethodManager.SHOW_IMPLICIT));
	}

	@OnClick(R.id.btnSendCode)
	void onSendCodeButtonClick(final View view){
		// Blocks a second submission while this request is pending, and both callbacks below
		// re-enable the button. The request carries mNumber and the typed code, or "" when the
		// field's text is null.
		buttonSendCode.setEnabled(false);
		Service.getInstance(this).sendRegCode(new ServiceHandler() {

			@Override public void success(final Object response) throws JSONException {
				// A reply can arrive after the activity has begun finishing, and this return keeps
				// the callback from touching its views or dialogs.
				if (isFinishing()) return;
				dismissBaseProgressDialog();

				try {
					// Re-enabled before parsing, so a malformed response that throws still leaves
					// the button usable.
					buttonSendCode.setEnabled(true);
					nativeData = new JSONObject((String) response);
					// 0 means the code was accepted and 703 means it was wrong. Any other code
					// changes nothing here except the re-enabled button.
					final int errorCode = nativeData.getInt("error_code");
					switch (errorCode) {
						case 0:

							final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if (inputManager != null) {
								try {
									inputManager.hideSoftInputFromWindow(etCode.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								} catch (final Exception ignored) {}
							}

							// Must be read before the flag is set just below; read afterwards it
							// would always be false and the extra-number offer would never appear.
							final boolean firstTimePhoneConfirmed = !MySharedPreferences.getAtLeastOneNumberConfirmed(ConfirmPhoneNumberActivity.this);

							MySharedPreferences.setAtLeastOneNumberConfirmed(ConfirmPhoneNumberActivity.this, true);
							MainActivity.setShowNumberNotRegisteredDialog(false);

							// Clearing the stored code means
							// PhoneNumberRegistrationActivity.onCreate finds "" and does not
							// prefill its code field on a later visit.
							MySharedPreferences.setRegCode(ConfirmPhoneNumberActivity.this,"");

							if(firstTimePhoneConfirmed) {
								new AlertDialog.Builder(ConfirmPhoneNumberActivity.this)
										.setTitle(R.string.register_extra_phone_number_title)
										.setMessage(R.string.register_extra_phone_number_description)
										.setCancelable(false)
										.setPositiveButton(R.string.yes, (dialogInterface, i) -> {

											// The Yes branch does not call finish(), so this
											// screen stays in the back stack beneath the new
											// registration screen.
											startActivity(PhoneNumberRegistrationActivity.getActivityIntent(ConfirmPhoneNumberActivity.this, isFromRegistrationItemActivity));
										})
										.setNegativeButton(R.string.no, (dialogInterface, i) -> {

											// The No branch repeats skip(): a cleared new task for
											// MainActivity, or a CLEAR_TOP return to
											// RegistrationItemActivity.
											if(!isFromRegistrationItemActivity) {
												final Intent intent = new Intent(ConfirmPhoneNumberActivity.this, MainActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												startActivity(intent);
											}else{
												final Intent intent = new Intent(ConfirmPhoneNumberActivity.this, RegistrationItemActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
											finish();
										})
										.show();

							} else {
								final AlertDialog.Builder builder =(new AlertDialog.Builder(ConfirmPhoneNumberActivity.this)).setTitle(getString(R.string.dialog_reg_success_title));
								// A number was already confirmed earlier, so the dialog only
								// reports success, and its OK button leaves through skip().
								builder.setMessage(getString(R.string.phone_reg_done, Utility.getFormattedPhoneNumber(mNumber))).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton("ОК", (dialog, which) -> skip()).show();
							}
							break;
						case 703:
							showToast(getString(R.string.reg_wrong_code));
							break;
					}
				} catch (final JSONException e) {
					// Parsing errors are only logged, and the screen stays open with the send
					// button already re-enabled.
					e.printStackTrace();
				}

			}

			@Override public void failed(final String msg) {
				if (isFinishing()) return;
				dismissBaseProgressDialog();
				buttonSendCode.setEnabled(true);
				initAlertDialog();
			}

			// The status-code overloads of ServiceHandler have empty bodies here.
			@Override public void success(final Object response, final Integer code) throws JSONException {

			}

			@Override public void failed(final String msg, final Integer code) {

			}
		}, mNumber, etCode.getText() != null ?  etCode.getText().toString() : "");

	}


	private void showToast(final String text) {
		// Posting through runOnUiThread lets this be called from a thread other than the main one.
		runOnUiThread(() -> Toast.makeText(ConfirmPhoneNumberActivity.this, text, Toast.LENGTH_LONG).show());
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		// Clears any inflated items and returns true, so the options menu is shown empty.
		menu.clear();
		return true;
	}

	@OnClick(R.id.btnSecondPrev)
	public void onBackClick(final View view){
		// Calls the base class's onBackPressed directly and bypasses this class's override, so
		// this button always just pops the screen, even when the user came from
		// RegistrationItemActivity.
		super.onBackPressed();
	}

	@OnClick(R.id.btnSkip)
	public void onSkipButtonClick(final View view){
		skip();
	}

	/**
	 * Home starts a new task that clears the registration screens beneath it, so Back on home
	 * leaves the app. FLAG_ACTIVITY_CLEAR_TOP returns to an existing RegistrationItemActivity in
	 * the back stack and closes the screens above it.
	 */
	private void skip(){
		if(!isFromRegistrationItemActivity) {
			final Intent intent = new Intent(ConfirmPhoneNumberActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}else{
			final Intent intent = new Intent(ConfirmPhoneNumberActivity.this, RegistrationItemActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onBackPressed(){

		// From RegistrationItemActivity, system Back goes through skip() and returns to that
		// screen by CLEAR_TOP. Otherwise it is the default pop.
		if(isFromRegistrationItemActivity){
			skip();
		}else{
			super.onBackPressed();
		}
	}
}
