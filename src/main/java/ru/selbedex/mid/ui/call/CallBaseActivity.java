/*
 * Shared base for the call screens: it reads the network operator codes, tracks the device
 * location and country code, and offers dialogs and helpers to subclasses. A subclass must call
 * setData in onCreate, because it creates the broadcast receiver that onResume registers and
 * onPause unregisters. Location arrives either directly in onStart or through the location-update
 * broadcast, and each fix reaches the subclass through updateInfo. A country-code broadcast
 * refreshes currentCountryCode. mAttached is set in setData and cleared in onDestroy, so the
 * delayed location check does nothing once the screen is gone.
 */
package ru.selbedex.mid.ui.call;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.ActiveCountry;
import ru.selbedex.mid.helper.LocationHelper;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.information.InformationCategoryListActivity;
import ru.selbedex.mid.ui.institution.InformationInstitutionActivity;
import ru.selbedex.mid.utils.DataManager;
import ru.selbedex.mid.utils.Utility;

public abstract class CallBaseActivity extends BaseActivity implements ServiceHandler {


    protected ProgressBar mPbSOS;
    protected TextView mTvSosMessage;

    protected String mnc = "";
    protected String mcc = "";
    protected String mOperatorName = "";
    private ProgressDialog pdLocation;
    /**
     * May be null until a fix arrives; the broadcast receiver, getLocation and setAccuracy all
     * replace it from LocationHelper.
     */
    protected Location location;
    protected MyApp app;
    private static final String RUSSIAN_COUNTRY_CODE = "RU";
    /**
     * Null until a location or a country-code broadcast sets it; isRussianCode and isActiveCountry
     * both treat null as false.
     */
    protected String currentCountryCode = null;
    protected boolean mIsFromBackground = false;

    protected BroadcastReceiver mBr;
    private boolean mAttached = false;
    protected TextView mUnderButtonText;

    protected void setData() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // getNetworkOperator returns the MCC followed by the MNC, so "25001" gives mcc "250" and
        // mnc "01". When the value is null or empty, both fields keep their empty defaults.
        String mccMnc = manager == null ? null : manager.getNetworkOperator();
        mOperatorName = manager == null ? "" : manager.getNetworkOperatorName();
        if (mccMnc != null && mccMnc.length() > 0) {
            mcc = mccMnc.substring(0, 3);
            mnc = mccMnc.substring(3);
        }

        // The receiver is created here, before onResume registers it.
        initBr();
        mAttached = true;
        try {
            // The emergency messages screen has no under-button text, so the view is neither
            // looked up nor set there; the catch only prints any failure from this lookup.
            if (!(this instanceof CallEmergencyMessagesActivity)) {
                mUnderButtonText = findViewById(R.id.underButtonTv);
                mUnderButtonText.setText(getResources().getQuantityString(R.plurals.request_hold_5_sec, 5, 5));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mPbSOS = findViewById(R.id.pbSOS);
        mTvSosMessage = findViewById(R.id.tvSOSMessage);
        // A subclass returning 0 or less keeps the layout's own SOS message text.
        if (getSosMessageId() > 0) {
            mTvSosMessage.setText(getSosMessageId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location polling runs only while the screen is in the foreground: it stops here and
        // restarts in onResume.
        if (LocationHelper.isChecking())
            LocationHelper.stopCheckingLocation();
        // Pairs with registerBr in onResume, so the receiver is registered once per resume and
        // released on each pause.
        if (mBr != null) {
            unregisterReceiver(mBr);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With GPS off the initial location read is skipped.
        if (!LocationHelper.checkGpsEnabled(this))
            return;
        getLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAttached = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the GPS check so country-code updates still arrive when GPS is off.
        registerBr();

        if (!LocationHelper.checkGpsEnabled(this))
            return;

        if (!LocationHelper.isChecking())
            LocationHelper.startCheckingLocation();
    }

    private void initBr() {
        if (mBr == null) {
            mBr = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A location update closes the waiting dialog, rereads the stored location and
                    // passes it to updateInfo only when it is non-null.
                    if (action != null && action.equals(MainActivity.UPDATE_LOCATION_INTENT)){
                        if (pdLocation != null)
                            pdLocation.dismiss();
                        location = LocationHelper.getCurrentLocation();
                        if (location != null)
                            updateInfo(location);
                    }else if(action != null && action.equals("INTENT_UPDATE_COUNTRY_CODE")) {
                        currentCountryCode = DataManager.getInstance().getCountryCode();
                    }
                }
            };
        }
    }

    private void registerBr(){
        IntentFilter intFilt = new IntentFilter(MainActivity.UPDATE_LOCATION_INTENT);
        intFilt.addAction("INTENT_UPDATE_COUNTRY_CODE");
        registerReceiver(mBr, intFilt);
    }

    private void getLocation() {
        // updateInfo is called even with a null location, so subclasses see the no-fix state. With
        // a network, a missing fix then opens the waiting dialog, and a present fix yields a
        // country code from its coordinates, which is then clarified.
        location = LocationHelper.getCurrentLocation();
        updateInfo(location);
        if (hasNetworkConnection(this)) {
            if (location == null) {
                showLocDetectingDialog();
            } else {
                currentCountryCode = Utility.getCountryCode(this, location.getLatitude(), location.getLongitude());
                Utility.clarifyCountryIfNeeded(this, currentCountryCode, location.getLatitude(), location.getLongitude());
            }
        } else {
            Toast.makeText(this, R.string.check_connection, Toast.LENGTH_LONG).show();
        }
    }

    private void showLocDetectingDialog() {
        // Indeterminate wait. After 10 s the dialog is closed, and if there is still no location
        // the user is told to go outside. One still shown from an earlier start is closed first.
        if (pdLocation != null && pdLocation.isShowing())
            pdLocation.dismiss();
        // This four-argument show makes an indeterminate dialog that is not cancelable, so only
        // the broadcast or the 10 s timer closes it.
        pdLocation = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.loc_detecting), true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // mAttached is false after onDestroy, so the delayed run neither touches dialogs
                // nor shows a toast for a destroyed screen.
                if (!mAttached)
                    return;
                if (pdLocation != null && pdLocation.isShowing())
                    pdLocation.dismiss();
                location = LocationHelper.getCurrentLocation();
                if (location == null) {
                    Toast.makeText(CallBaseActivity.this, R.string.no_loc_go_outside, Toast.LENGTH_LONG).show();
                }
            }
        }, 10000);
    }

    /**
     * Picks a plural form from the last two digits of |number|. Examples: 1, 21 and 101 give s1; 2–4
     * and 22–24 give s2; 11–19 and 111 give s3; 5–10, 20 and 25 give s3. Zero returns s2 before
     * these rules apply.
     */
    protected String plurals(int number, String s1, String s2, String s3) {
        if (number == 0)
            return s2;

        // Math.abs lets negative counts follow the same rules, so -21 gives s1 and -13 gives s3.
        int lastTwoDigits = Math.abs(number) % 100;
        int lastDigit = lastTwoDigits % 10;

        // Checked before the last digit so that 11–19 take s3 even where the last digit would
        // match s1 or s2; 12 gives s3, not s2.
        if ((lastTwoDigits > 10) && (lastTwoDigits < 20)) {
            return s3;
        } else if ((lastDigit > 1) && (lastDigit < 5)) {
            return s2;
        } else if (lastDigit == 1) {
            return s1;
        } else {
            return s3;
        }
    }

    /**
     * Not cancelable; OK finishes the activity, so the user leaves the screen when no location is
     * available.
     */
    protected void createLocationIsNullAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.LocationIsNull)
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CallBaseActivity.this.finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected boolean isRussianCode() {
        return currentCountryCode != null && currentCountryCode.equals(RUSSIAN_COUNTRY_CODE);
    }

    protected boolean isActiveCountry() {
        // Null or empty codes are rejected before ActiveCountry is consulted.
        return !(currentCountryCode == null || currentCountryCode.equals("")) && ActiveCountry.isActiveCountry(currentCountryCode);
    }

    /**
     * Same pattern as the location alert: the only way out is Close, which finishes the activity.
     */
    protected void showCantCallDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CallBaseActivity.this.finish();
                            }
                        });
        builder.show();
    }

    protected abstract int getSosMessageId();

    protected abstract void updateInfo(Location location);

    /**
     * Colours the accuracy text: 1–100 m uses the good-accuracy colour, 101–500 m yellow, and 0,
     * anything above 500 or a null location red. Accuracy is truncated to whole metres, so 99.8
     * shows as 99 with its word chosen by plurals. The location field is refreshed from
     * LocationHelper, not from the parameter.
     */
    protected void setAccuracy(Location location) {
        TextView tvAccuracyValue = findViewById(R.id.accuracyValue);
        ImageView ivAccuracy = findViewById(R.id.imageAccuracy);
        if (location != null) {
            this.location = LocationHelper.getCurrentLocation();
            int accuracy = (int) location.getAccuracy();
            tvAccuracyValue.setText(" " + accuracy + " " + plurals(accuracy, getString(R.string.plural_meter), getString(R.string.plural_of_meter), getString(R.string.plural_meters)));
            if (accuracy <= 100 && accuracy > 0) {
                tvAccuracyValue.setTextColor(getResources().getColor(R.color.good_accuracy));
            } else if (accuracy <= 500 && accuracy > 0) {
                tvAccuracyValue.setTextColor(Color.YELLOW);
            } else {
                tvAccuracyValue.setTextColor(Color.RED);
            }
        } else {
            tvAccuracyValue.setTextColor(Color.RED);
        }
    }

    protected void showAbout(){
        Intent intent = new Intent(CallBaseActivity.this, InformationCategoryListActivity.class);
        intent.putExtra("category","about");
        startActivity(intent);
    }

    protected void showInstitution(){
        Intent intent = new Intent(CallBaseActivity.this, InformationInstitutionActivity.class);
        startActivity(intent);
    }

    protected void showSiteFromUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    /**
     * Shows the bundled emergency-message page in a non-cancelable dialog. Links in the page are
     * intercepted: two asset paths open the about category and the institution list, and any other
     * link goes to an ACTION_VIEW intent. Returning true keeps the WebView from loading links
     * itself. Yes closes the dialog and then runs action if it is non-null; No finishes the
     * activity.
     */
    public void showMessageEmergencyAlert(final Runnable action, int title) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptLayout = layoutInflater.inflate(R.layout.view_alert_webview, null);
        WebView wv = (WebView) promptLayout;
        // The inflated view is cast directly, so the layout's root must be a WebView.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.loadUrl("file:///android_asset/files/message_emergency.html");
        wv.setBackgroundColor(Color.TRANSPARENT);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.equals("file:///android_asset/files/about")){
                    showAbout();
                } else if(url.equals("file:///android_asset/files/institutions")){
                    showInstitution();
                }else {
                    showSiteFromUrl(url);
                }
                return true;
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptLayout);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (action != null) {
                            action.run();
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * No option items appear on the call screens unless a subclass overrides this.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }
}
