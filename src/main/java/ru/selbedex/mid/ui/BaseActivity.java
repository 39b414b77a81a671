/*
 * Base for the app's screens. It wires the toolbar, the four bottom navigation buttons and a menu
 * item that shows or hides them, and gives subclasses helpers for network checks, storage paths,
 * error dialogs and the update check. Server replies come back through the success and failed
 * callbacks, which dismiss the progress dialog and show an alert when error_code is non-zero.
 * checkLastUpdate asks the service for update stamps at most once per 12 hours and compares them
 * with the local TypeUpdateDate values. Newer stamps lead to a dialog listing the stale sections
 * or straight to SynchronizeActivity.
 */
package ru.selbedex.mid.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.TypeUpdateDate;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.call.CallActivity;
import ru.selbedex.mid.ui.information.InformationActivity;
import ru.selbedex.mid.ui.news.NewsActivity;
import ru.selbedex.mid.ui.registration.RegistrationActivity;
import ru.selbedex.mid.ui.route.RoutesActivity;
import ru.selbedex.mid.ui.settings.SynchronizeActivity;
import ru.selbedex.mid.utils.Utility;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener{
    public static final String myLogs = "myLogs";

    protected final static int TAB_NEWS = 0;
    protected final static int TAB_INFO = 1;
    protected final static int TAB_ABROAD = 2;
    protected final static int TAB_CALL = 3;

    protected Toolbar mToolbar;

    protected int mSelectedTab;

    protected static Context context;

    protected ProgressDialog progressDialog;
    protected JSONObject nativeData;

    protected AQuery mAq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both steps look up views, so a subclass must call setContentView before super.onCreate
        // or the toolbar and navigation are skipped.
        initToolbar();
        initNavigation();
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initToolbar(){
        mToolbar = findViewById(R.id.toolbar);
        // A layout without a toolbar keeps the theme's default action bar, if it has one.
        if(mToolbar != null) setSupportActionBar(mToolbar);
    }

    private void toggleNavigationTabLayout(){
        View tabLayout = findViewById(R.id.layout_navigation);     // get tab container
        // Screens without the navigation container ignore the toggle.
        if(tabLayout == null) return;
        int visibility= tabLayout.getVisibility();
        tabLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void initNavigation(){
        // Once the container exists, all four buttons must be in the layout, otherwise
        // setOnClickListener throws NullPointerException.
        if(findViewById(R.id.layout_navigation) == null) return;

        Button buttonNews = findViewById(R.id.button_to_news);
        Button buttonInformation = findViewById(R.id.button_to_information);
        Button buttonAbroad = findViewById(R.id.button_to_out_of_border);
        Button buttonCall = findViewById(R.id.button_to_call);

        // Only the button of the current screen type gets the accent colour; RoutesActivity
        // highlights the abroad button.
        if(this instanceof NewsActivity){
            buttonNews.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        else if(this instanceof InformationActivity){
            buttonInformation.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        else if(this instanceof RoutesActivity){
            buttonAbroad.setTextColor(getResources().getColor(R.color.colorAccent));
        }
        else if(this instanceof CallActivity){
            buttonCall.setTextColor(getResources().getColor(R.color.colorAccent));
        }


        buttonNews.setOnClickListener(this);
        buttonInformation.setOnClickListener(this);
        buttonAbroad.setOnClickListener(this);
        buttonCall.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the id that onOptionsItemSelected matches to toggle the navigation bar and
        // that ContentActivity removes.
        MenuItem item = menu.add(0, 0, 0, getString(R.string.navigation))
                .setIcon(R.drawable.icon_menu_closed);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable drawable = menu.findItem(0).getIcon();
        // SRC_IN keeps the icon's shape and fills it with the accent colour.
        drawable.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
                toggleNavigationTabLayout();
                return true;
            // The up arrow enabled in onCreate acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the activity's
        // window.
        dismissBaseProgressDialog();
        super.onDestroy();
    }


    protected void dismissBaseProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * True when a Wi-Fi or mobile network reports connected. Other network types are ignored.
     * mobile is set for any connected mobile network.
     */
    protected boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        // Network types are matched by their type name, case-insensitively, so entries of any
        // other name are skipped.
        NetworkInfo[] networkInfoLst = connectivityManager.getAllNetworkInfo();

        boolean result = false;
        boolean wifi = false;
        boolean mobile = false;

        // The loop does not stop at the first connected network, so every Wi-Fi and mobile entry
        // is logged.
        for (NetworkInfo networkInfo : networkInfoLst) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()) {
                    Log.v(myLogs, "WIFI CONNECTION AVAILABLE");
                    wifi = true;
                } else {
                    Log.v(myLogs, "WIFI CONNECTION NOT AVAILABLE");
                }
            }

            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected()) {
                    Log.v(myLogs, "MOBILE INTERNET CONNECTION  AVAILABLE");
                    mobile = true;
                } else {
                    Log.v(myLogs, "MOBILE INTERNET CONNECTION NOT AVAILABLE");
                }
            }
        }
        if (wifi || mobile) {
            result = true;
        }
        return result;
    }

    public boolean updateIsEnabled() {
        SharedPreferences sharedPreferences = getSharedPreferences("ru.selbedex.mid.Prefs", Context.MODE_PRIVATE);
        // A missing TypeConnection key reads as 0 and disables updates; any non-zero value enables
        // them.
        int type = sharedPreferences.getInt("TypeConnection", 0);
        if (type != 0)
                return true;
        else
            return false;
    }

    /**
     * For package a.b with dir "img", the path is the external storage root plus
     * /Android/data/a.b/img/ when storage is mounted, otherwise /data/data/a.b/img/. An empty or
     * null dir adds no subfolder.
     */
    public static String getStoragePath(Context context, String dir) {
        String stateExt = Environment.getExternalStorageState();
        String path = "/data/data/" + context.getPackageName() + "/";
        String externalPath = Environment.getExternalStorageDirectory().toString()
                + "/Android/data/" + context.getPackageName() + "/";
        if (Environment.MEDIA_MOUNTED.equals(stateExt)) {
            path = externalPath;
        }
        if (!TextUtils.isEmpty(dir)) {
            path += dir + "/";
        }
        File file = new File(path);
        // An existing directory is left alone; mkdirs also creates missing parents. A failure is
        // only logged, and the path is still returned.
        if (!file.isDirectory() && !file.mkdirs()) {
            Log.e(BaseActivity.class.getName(),
                    context.getString(R.string.unable_to_makedir));
        }

        return path;
    }

    public static String getStoragePath(Context context) {
        return getStoragePath(context, "");
    }

    /**
     * The reply must be a String or the cast throws ClassCastException, and a reply without
     * error_code throws JSONException. When error_code is 0 nothing more happens here, so
     * subclasses override this to use the data.
     */
    public void success(Object json) throws JSONException {
        if(isFinishing()) return;
        dismissBaseProgressDialog();
        JSONObject jsonObject = new JSONObject((String) json);
        if (jsonObject.getInt("error_code") != 0) {
            String errorName = jsonObject.getString("error_name");
            initAlertDialog(errorName);
        }
    }

    /**
     * Behaves exactly like the one-argument version; status is not read.
     */
    public void success(Object json, Integer status) throws JSONException {
        if(isFinishing()) return;
        dismissBaseProgressDialog();
        JSONObject jsonObject = new JSONObject((String) json);
        if (jsonObject.getInt("error_code") != 0) {
            String errorName = jsonObject.getString("error_name");
            initAlertDialog(errorName);
        }
    }

    /**
     * msg is ignored; the user always sees the generic connection-error text.
     */
    public void failed(String msg) {
        initAlertDialog();
    }

    public void failed(String msg, Integer status) {
        initAlertDialog();
    }


    protected void initAlertDialog(){
        initAlertDialog(getResources().getString(R.string.errorConnect));
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK; when finish is true that press
     * also closes the screen.
     */
    protected void initAlertDialog(String message, boolean finish){
        if(isFinishing()) return;
        dismissBaseProgressDialog();
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if(finish) finish();
                })
                .setTitle(getResources().getString(R.string.errorTitle))
                .setMessage(message)
                .setCancelable(false)
                .show();

    }

    protected void initAlertDialog(String message){
        initAlertDialog(message, false);
    }

    protected void initAlertDialog(boolean finish){
        initAlertDialog(getResources().getString(R.string.errorConnect), finish);
    }

    /**
     * CLEAR_TOP removes the activities above an existing MainActivity in the task, and this screen
     * finishes as well.
     */
    protected void startDefaultActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    protected void checkLastUpdate() {
        // Times are in seconds, and 43200 seconds is 12 hours. For example, a last ask at T and
        // now at T + 43201 sends a new request. The time is stored before the request, so a failed
        // request still waits another 12 hours. Otherwise the active-countries dialog is shown at
        // once.
        long now = System.currentTimeMillis() / 1000;
        long last = MySharedPreferences.getLastTimeAskedAboutUpdate(this);
        if (now - last > 43200) {
            MySharedPreferences.setLastTimeAskedAboutUpdate(this, System.currentTimeMillis() / 1000);
            Service.getInstance(getApplicationContext()).synchronizeLast(getLastUpdateServiceHandler());
        }
        else Utility.showActiveCountriesDialog(this);
    }


    protected ServiceHandler getLastUpdateServiceHandler() {
        return new ServiceHandler() {

            @Override
            public void success(Object json) throws JSONException {
                // A screen left before the reply starts nothing and shows no dialog.
                if (isFinishing() || isDestroyed()) return;
                // A missing data object or any missing key below throws JSONException out of this
                // callback.
                JSONObject reply = new JSONObject((String) json);
                JSONObject data = reply.getJSONObject("data");
                // Any one of these eight stamps being newer than the local one counts as an
                // update; for example, a server category of 5 against a local 3 is enough.
                boolean isUpdate = (data.getInt("category") > TypeUpdateDate
                        .getLastUpdate("category"))
                        || (data.getInt("emergency_info") > TypeUpdateDate
                        .getLastUpdate("emergency_info"))

                        || (data.getInt("reference") > TypeUpdateDate
                        .getLastUpdate("reference"))
                        || (data.getInt("country") > TypeUpdateDate
                        .getLastUpdate("country"))
                        || (data.getInt("institution") > TypeUpdateDate
                        .getLastUpdate("institution"))
                        || (data.getInt("dialing") > TypeUpdateDate
                        .getLastUpdate("dialing"))
                        || (data.getInt("institutionlegal") > TypeUpdateDate
                        .getLastUpdate("institutionlegal"))
                        || (data.getInt("legalaid") > TypeUpdateDate
                        .getLastUpdate("legalaid"));
                if(isUpdate) {
                    updateContent(data);
                } else {
                    // With only activecountries newer, SynchronizeActivity opens for result 1234
                    // and the active-countries dialog is shown as well.
                    if(data.getInt("activecountries") > TypeUpdateDate.getLastUpdate("activecountries")) {
                        Intent intent = new Intent(BaseActivity.this, SynchronizeActivity.class);
                        startActivityForResult(intent, 1234);
                        actionIfNoAvailableUpdates();
                    } else {
                        actionIfNoAvailableUpdates();
                    }
                }
            }

            // The remaining callbacks do nothing, so an error reply or a failed request shows no
            // dialog during the update check.
            @Override
            public void success(Object json, Integer status) throws JSONException {

            }

            @Override
            public void failed(String msg) {

            }

            @Override
            public void failed(String msg, Integer status) {

            }
        };
    }

    protected void actionIfNoAvailableUpdates() {
        Utility.showActiveCountriesDialog(this);
    }

    /**
     * Builds the dialog text from the confirmation prefix plus one line per stale section.
     * legalaid can trigger the update check but adds no line here, so when it alone is newer the
     * dialog shows only the prefix.
     */
    protected void updateContent(JSONObject data) throws JSONException {
        String text = getString(R.string.dictionary_update_confirm);
        // category and emergency_info share one line, and reference and country share the next.
        if ((data.getLong("category") > TypeUpdateDate.getLastUpdate("category"))
                || (data.getLong("emergency_info") > TypeUpdateDate.getLastUpdate("emergency_info")))
            text = text + "\"Советы выезжающим за границу\"\n";

        if ((data.getLong("reference") > TypeUpdateDate.getLastUpdate("reference"))
                || (data.getLong("country") > TypeUpdateDate.getLastUpdate("country"))) {
            text = text + "\"Справочник стран\"\n";
        }
        if (data.getLong("institution") > TypeUpdateDate.getLastUpdate("institution")) {
            text = text + "\"Список учреждений\"\n";
        }
        if (data.getLong("dialing") > TypeUpdateDate.getLastUpdate("dialing")) {
            text = text + "\"Правила дозвона\"\n";
        }
        if (data.getLong("institutionlegal") > TypeUpdateDate.getLastUpdate("institutionlegal")) {
            text = text + "\"Юридическая помощь за границей РФ\"\n";
        }

        showWhatNeedUpdate(text);
    }

    /**
     * Update opens SynchronizeActivity for result 1234, and Later shows the active-countries
     * dialog. An exception while building or showing is printed and swallowed, so in that case no
     * dialog appears.
     */
    protected void showWhatNeedUpdate(String formatMessage) {
        AlertDialog.Builder dialog;
        try {
            dialog = new AlertDialog.Builder(this);
            dialog.setTitle(this.getString(R.string.attention_please));
            dialog.setMessage(formatMessage);
            dialog.setIcon(android.R.drawable.ic_dialog_info);

            dialog.setPositiveButton(this.getString(R.string.Update),
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseActivity.this,
                                    SynchronizeActivity.class);
                            startActivityForResult(intent, 1234);
                        }
                    });

            dialog.setNegativeButton(this.getString(R.string.Later),
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utility.showActiveCountriesDialog(BaseActivity.this);
                        }
                    });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // The abroad button opens RegistrationActivity, and any unknown id falls back to
        // NewsActivity.
        Intent intent;
        switch (v.getId()){
            case R.id.button_to_news:
                intent = new Intent(BaseActivity.this, NewsActivity.class);
                break;

            case R.id.button_to_information:
                intent = new Intent(BaseActivity.this, InformationActivity.class);
                break;

            case R.id.button_to_out_of_border:
                intent = new Intent(BaseActivity.this, RegistrationActivity.class);
                break;

            case R.id.button_to_call:
                intent = new Intent(BaseActivity.this, CallActivity.class);
                break;

            default:
                intent = new Intent(BaseActivity.this, NewsActivity.class);
        }
        // MainActivity is started first with CLEAR_TOP, so the back stack is cut back to it and
        // the chosen screen opens on top of it.
        Intent intentToMain = new Intent(BaseActivity.this, MainActivity.class);
        intentToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentToMain);
        startActivity(intent);

    }
}
