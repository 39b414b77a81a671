/*
 * Shows one emergency news notification as an HTML page in a WebView, with a button that opens its
 * geometry on a map. The item comes from one of two sources. Without a nonzero "newsItemId" extra,
 * it comes straight from intent extras. With one, it comes from a service request whose JSON reply
 * reaches success() and is parsed on a background task. Both paths fill the content, title, date
 * and geo fields and then call update(), which renders them. The map button asks for fine location
 * permission before launching the map activity with the geo JSON.
 */
package ru.selbedex.mid.ui.news;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.github.florent37.runtimepermission.PermissionResult;
import com.github.florent37.runtimepermission.RuntimePermission;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.NewsNotification;
import ru.selbedex.mid.helper.Formatter;
import ru.selbedex.mid.helper.HtmlGenerator;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.request.NewsNotificationResponse;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.Utility;

public class NewsNotificationItemActivity extends BaseActivity implements ServiceHandler {

    private WebView webView;
    private Button btnShowMap;
    /**
     * These fields are the state that update() renders; they start empty so the first render in
     * onCreate works before any server reply.
     */
    private String content = "";
    private String title = "";
    private String date = "";
    /**
     * Geo JSON array text; the exact text "[]" means no shapes and hides the map button.
     */
    private String geo = "[]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_item_news_notification);
        super.onCreate(savedInstanceState);
        setTitle(R.string.emergency_information);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent args = getIntent();
        // 0 is both the default for a missing extra and the signal to use the content passed in
        // the other extras.
        Integer newsItemId = args.getIntExtra("newsItemId", 0);

        // A nonzero id requests the item from the service with this activity as handler; the reply
        // comes back through success().
        if (newsItemId != 0)
            Service.getInstance(NewsNotificationItemActivity.this).getNewsNotificationItem(NewsNotificationItemActivity.this, newsItemId);
        else {
            content = args.getStringExtra("newsItemContent");
            title = args.getStringExtra("newsItemTitle");
            // The date extra is an int handed to Formatter.formateDate, 0 when absent.
            date = Formatter.formateDate(args.getIntExtra("newsItemDate", 0));
            geo = args.getStringExtra("newsItemGeo");
            // Substituting "[]" keeps geo non-null for the geo.equals call in update().
            if (geo == null) {
                geo = "[]";
            }
        }

        webView = findViewById(R.id.contentView);
        btnShowMap = findViewById(R.id.button);
        // JavaScript runs in the generated page, while pages loaded from file URLs may not read
        // other files or other origins.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Each tap asks for fine location first, and only acceptance opens the map; a
        // forever-denied answer shows a toast and opens the app settings instead.
        btnShowMap.setOnClickListener(v -> RuntimePermission.askPermission(NewsNotificationItemActivity.this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .onAccepted((PermissionResult result) -> openNewsNotificationMap())
                .onDenied((PermissionResult result) ->
                    ToastHelper.showToast(NewsNotificationItemActivity.this.getString(R.string.permission_location),
                            Toast.LENGTH_LONG))
                .onForeverDenied((PermissionResult result) -> {
                    ToastHelper.showToast(NewsNotificationItemActivity.this.getString(R.string.permission_location_settings),
                            Toast.LENGTH_LONG);
                    Utility.showAppSettings(NewsNotificationItemActivity.this);
                })
                .ask());
        // Renders at once; on the server path this shows the empty defaults until
        // ParseResponceTask calls update() again.
        update();
    }

    /**
     * Passes the raw geo JSON on; the map activity parses it itself and finishes when it is empty
     * or "[]".
     */
    private void openNewsNotificationMap() {
        Intent intent = new Intent(this, NewsNotificationMapActivity.class);
        intent.putExtra("newsItemGeo", geo);
        startActivity(intent);
    }

    private void update() {
        // onPostExecute can call this after the user has left the screen, so nothing is touched
        // then.
        if (isFinishing())
            return;

        if (geo.equals("[]")) {
            btnShowMap.setVisibility(View.GONE);
        } else {
            btnShowMap.setVisibility(View.VISIBLE);
        }

        // The HTML is loaded with the app's cache directory as base URL, so relative references in
        // the generated page resolve against it.
        String baseUrl = "file:///data/data/ru.selbedex.mid/cache/";
        String bodyContent = HtmlGenerator.generateForNewsNotification(content, title, date);
        webView.loadDataWithBaseURL(baseUrl, bodyContent, "text/html", "UTF-8", null);
        webView.setBackgroundColor(getResources().getColor(R.color.colorWindowBackground));
    }

    /**
     * Parses the service reply off the main thread and applies it on the main thread; as an inner
     * class it writes the activity's fields and calls update().
     */
    @SuppressLint("StaticFieldLeak")
    class ParseResponceTask extends AsyncTask<String, Void, Void> {

        /**
         * Set only when error_code is 0; otherwise it stays null, which onPostExecute checks.
         */
        private NewsNotification newsNotification;
        private int erCode;
        private String erName;

        /**
         * Parses off the main thread. If the JSON is malformed, erCode is set to -1, so
         * onPostExecute shows an error.
         */
        @Override
        protected Void doInBackground(String... strings) {
            try {
                JSONObject jObject = new JSONObject(strings[0]);
                erCode = jObject.getInt("error_code");
                erName = jObject.getString("error_name");
                // A nonzero error_code skips item parsing and keeps the server's erName for the
                // alert.
                if (erCode == 0) {
                    NewsNotificationResponse newsNotificationResponse = new NewsNotificationResponse(strings[0]);
                    newsNotification = newsNotificationResponse.parseItem();
                    // An item whose name is empty is not saved with status 1, yet onPostExecute
                    // still displays it, because it checks only for a null name.
                    if (!TextUtils.isEmpty(newsNotification.getName())) {
                        newsNotification.setStatus(1);
                        NewsNotification.save(newsNotification);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response is shown as an error.
                erCode = -1;
                erName = getString(R.string.error_try_later);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the activity is finishing, all UI work is skipped, including dismissing the
            // progress dialog.
            if (isFinishing()) {
                return;
            }
            dismissBaseProgressDialog();
            // A nonzero code, from the server or the -1 parse failure, shows erName in an alert,
            // and the page keeps its earlier content.
            if (erCode != 0) {
                initAlertDialog(erName);
            } else {
                if (newsNotification != null && newsNotification.getName() != null) {
                    content = newsNotification.getDescription();
                    title = newsNotification.getName();
                    date = Formatter.formateDate(newsNotification.getDate());
                    geo = newsNotification.getGeo();
                    update();
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    @Override
    public void success(Object object) throws JSONException {
        // The service calls this with the raw reply string; each reply gets a new task because an
        // AsyncTask instance can run only once.
        ParseResponceTask task = new ParseResponceTask();
        task.execute((String) object);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing leaves the action bar with no option items for this screen.
        menu.clear();
        return true;
    }
}
