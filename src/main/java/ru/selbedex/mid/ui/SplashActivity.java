/*
 * Shows the splash screen, asks for external storage permissions and then moves on. When granted,
 * it starts a one-time copy of bundled assets in the background unless a saved flag says they were
 * already copied, then opens the next screen from Utility and finishes. Denial closes the app with
 * a toast; permanent denial also opens the app's system settings. The error dialog and the service
 * failure callback both continue to the same next screen.
 */
package ru.selbedex.mid.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.github.florent37.runtimepermission.RuntimePermission;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MidAssetManager;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.utils.Utility;

public class SplashActivity extends BaseActivity {

    protected ProgressDialog mProgressDialog;
    protected AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        RuntimePermission.askPermission(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .onAccepted((result) -> {
                    boolean isAssetsCopied = MySharedPreferences.getAssetsCopied(this);
                    // The copy runs in the background while startNeededActivity runs at once,
                    // without waiting for it.
                    if (!isAssetsCopied) {
                        new AsyncTask<Void, Void, Void>() {

                            private ProgressDialog progressDialog;

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected Void doInBackground(Void... voids) {
                                MidAssetManager.copy(SplashActivity.this);
                                // The flag is saved only after the copy returns, so a copy cut
                                // short by the process ending is retried on the next launch.
                                MySharedPreferences.setAssetsCopied(SplashActivity.this, true);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                            }
                        }.execute();
                    }

                    startNeededActivity();

                })
                .onDenied((result) -> {
                    ToastHelper.showToast(getString(R.string.permission_storage), Toast.LENGTH_LONG);
                    finish();
                })
                .onForeverDenied((result) -> {
                    finish();
                    ToastHelper.showToast(getString(R.string.permission_storage_settings), Toast.LENGTH_LONG);
                    // Opens the app settings, where the user can grant storage access after
                    // refusing it for good.
                    Utility.showAppSettings(this);
                })
                .ask();

    }

    /**
     * A failed service call still moves on to the next screen.
     */
    public void serviceDidFailWithMessage(String errorMessage) {
        startNeededActivity();
    }

    @Override
    protected void initAlertDialog() {
        // Closes any progress dialog first, so it does not stay open under the error dialog.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        mAlertDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startNeededActivity();
                    }
                }).create();

        mAlertDialog.setTitle(R.string.errorTitle);
        mAlertDialog.setMessage(getResources().getString(R.string.errorConnect));
        // Not cancelable, so the next screen is reached only through OK.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    protected void startNeededActivity() {
        // The next screen's intent comes from Utility with true, and finishing keeps the splash
        // out of the back stack.
        startActivity(Utility.getIntentFromFabric(true));
        finish();
    }

}
