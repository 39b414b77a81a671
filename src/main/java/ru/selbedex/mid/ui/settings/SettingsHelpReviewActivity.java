/*
 * Collects free-text feedback and sends it through Service, with this activity receiving the
 * server's reply in success. A send starts only when the device is online and the field is not
 * empty. While the request runs a progress dialog is shown, and it is dismissed when the reply
 * arrives. A confirmed send ends in a dialog that closes the screen, while any other error code is
 * passed to initAlertDialog.
 */
package ru.selbedex.mid.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.EditTextHelper;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsHelpReviewActivity extends BaseActivity
    implements View.OnClickListener,
    ServiceHandler {

  /**
   * Created only when a request starts, so success checks for null before dismissing it.
   */
  private ProgressDialog progressDialog = null;

  protected EditText etFeedback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_settings_help_review);
    super.onCreate(savedInstanceState);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("Отзыв о приложении");
    }

    etFeedback = findViewById(R.id.etFeedback);

    Button btnSendFeedback = findViewById(R.id.btnSendFeedback);
    btnSendFeedback.setOnClickListener(this);
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnSendFeedback:
        if (!NetworkHelper.isConnected(this)) {
          ToastHelper.showToast(R.string.check_connection);
        } else {
          // Empty input marks the field with the "notEmpty" error and sends nothing.
          if (!TextUtils.isEmpty(etFeedback.getText().toString())) {
            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.download));
            Service.getInstance(getApplicationContext()).sendFeedback(etFeedback.getText().toString(), this);
          } else {
            EditTextHelper.setErrorForm(this, etFeedback, getResources().getString(R.string.notEmpty));
          }
        }
        break;
    }
  }

  @Override
  public void success(Object resultObject) throws JSONException {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // The reply must be a JSON string with "error_code", and a non-zero code also needs
    // "error_name"; otherwise JSONException propagates.
    JSONObject result = new JSONObject((String) resultObject);
    int errorCode = result.getInt("error_code");
    if (errorCode == 0) {
      new AlertDialog.Builder(this)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // The screen stays open until the user presses OK, then closes.
              SettingsHelpReviewActivity.this.finish();
            }
          })
          .setTitle("Отзыв отправлен")
          .setMessage("Ваш отзыв успешно отправлен")
          .show();
    } else {
      String errorName = result.getString("error_name");
      initAlertDialog(errorName);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.clear();
    return true;
  }
}
