/*
 * Lets the user pick the app update mode and check for a newer version on demand. The mode is
 * stored in MySharedPreferences as "1" or "2" and saved as soon as the spinner selection changes.
 * The installed versionName is read from PackageManager and shown. The button asks Service for the
 * current version, and success compares the two with VersionHelper. When the installed version is
 * not current, a Да/Нет dialog offers to open the download URL from the same reply.
 */
package ru.selbedex.mid.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.helper.VersionHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsHelpUpdateActivity extends BaseActivity
    implements View.OnClickListener,
    ServiceHandler {

  /**
   * Set in success before the update dialog is shown; updateDialogListener reads it when Да is
   * pressed.
   */
  private String downloadUrl;
  /**
   * Stays null when the package manager is missing or the package info cannot be read.
   */
  private String appVersion;

  private Spinner sUpdate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_settings_help_update);
    super.onCreate(savedInstanceState);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("Настройка обновлений");
    }

    Button btnUpdate = findViewById(R.id.btnUpdate);
    btnUpdate.setOnClickListener(this);

    // Spinner positions map to stored modes: position 0 ("Авто") stores "1", position 1
    // ("Вручную") stores "2". loadData maps them back the same way.
    String[] data = new String[]{"Авто", "Вручную"};
    ArrayAdapter<String> modeAdapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, data);
    modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sUpdate = findViewById(R.id.sUpdate);
    sUpdate.setAdapter(modeAdapter);
    sUpdate.setPrompt("Настройка обновления");

    TextView tvVersion = findViewById(R.id.tvVersion);
    PackageInfo pInfo;
    try {
      if (getPackageManager() != null) {
        pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        appVersion = pInfo.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    tvVersion.setText("Текущая версия приложения " + appVersion);

    // Restores the spinner position from the stored mode before the selection listener is
    // attached.
    loadData();

    sUpdate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the spinner's current position, which matches the position argument; the mode is
        // saved right away, with no separate save step.
        int posId = sUpdate.getSelectedItemPosition();
        switch (posId) {
          case 0:
            MySharedPreferences.setAppUpdateMode(SettingsHelpUpdateActivity.this, "1");
            break;
          case 1:
            MySharedPreferences.setAppUpdateMode(SettingsHelpUpdateActivity.this, "2");
            break;  
          default:
            break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnUpdate:
        if (!NetworkHelper.isConnected(this)) {
          ToastHelper.showToast(R.string.check_connection);
        } else {
          // Assigns the progressDialog inherited from BaseActivity; the answer arrives later
          // through success.
          progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.download));
          Service.getInstance(getApplicationContext()).getActualAppVersion(this);
        }
        break;
    }
  }

  @Override
  public void success(Object resultObject) throws JSONException {
    // A reply that arrives after the screen started finishing is dropped, so no dialog is built
    // for a closing activity.
    if (isFinishing()) {
      return;
    }
    dismissBaseProgressDialog();
    // Expected shape: error_code 0 with a data object holding "version" and "url"; missing fields
    // throw JSONException to the caller.
    JSONObject result = new JSONObject((String) resultObject);
    int errorCode = result.getInt("error_code");
    if (errorCode == 0) {
      JSONObject data = result.getJSONObject("data");
      String version = data.getString("version");
      downloadUrl = data.getString("url");
      // Both buttons share updateDialogListener, and only the positive one does anything.
      if (!VersionHelper.isActualVersion(appVersion, version)) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Доступна новая версия");
        builder.setMessage("Обновить?");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton("Нет", updateDialogListener);
        builder.setPositiveButton("Да", updateDialogListener);
        builder.show();
      } else {
        // The version is already current: an informational dialog whose OK button only closes it.
        new AlertDialog.Builder(this)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            })
            .setTitle("Обновление")
            .setMessage("Вы используете последнюю версию приложения")
            .show();
      }
    } else {
      String errorName = result.getString("error_name");
      initAlertDialog(errorName);
    }
  }

  DialogInterface.OnClickListener updateDialogListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Нет falls through here and the dialog simply closes.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        // The action string equals Intent.ACTION_VIEW, so the system chooses an app to open the
        // URL.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(downloadUrl));
        startActivity(intent);
      }
    }
  };

  public void loadData() {
    // Any stored value other than "2" selects position 0; e.g. "1" gives 0 (Авто) and "2" gives 1
    // (Вручную).
    if (MySharedPreferences.getAppUpdateMode(this).equals("2")) {
      sUpdate.setSelection(1);
    } else {
      sUpdate.setSelection(0);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Removes any items already in the menu; returning true still lets the empty menu be shown.
    menu.clear();
    return true;
  }  
}
