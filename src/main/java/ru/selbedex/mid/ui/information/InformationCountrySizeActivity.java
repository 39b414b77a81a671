/*
 * Shows how much data downloading a chosen set of countries will take, then starts that download.
 * onCreate joins the country ids from the intent into a comma-separated query and requests a size
 * preview. success draws one row per country plus a total row and wires the download button.
 * Tapping the button sends a second request with the same query. Its result goes to the
 * CountryDownloader service along with a Messenger wrapping the handler, and the screen then
 * closes. Both requests report to the same success and failed callbacks, so the type field tells
 * success which reply it holds.
 */
package ru.selbedex.mid.ui.information;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.service.CountryDownloader;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.DataHolder;

public class InformationCountrySizeActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    /**
     * Application context captured in onCreate; success reads the display density through it and
     * also uses it to start CountryDownloader just before this activity finishes.
     */
    private Context context;

    // 1 - sizes preload request, 2 - country download request
    private int type = 1;

    /**
     * Container that success fills with country rows; it is only looked up when a query was built,
     * so it stays null when the intent carried no ids.
     */
    private LinearLayout llInformationSize;

    // Receives the message from CountryDownloader when the download is done
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Clicks the downloaded button through InformationCountryActivity's static field, if
            // set. This can happen after this screen has finished, because the handler travels to
            // the service inside a Messenger.
            if (InformationCountryActivity.btnDownloaded != null)
                InformationCountryActivity.btnDownloaded.performClick();

            ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CountryDownloader.NOTIFICATION_ID + 1);
        }
    };

    /**
     * Comma-separated country ids sent with both the preload and the download request; empty when
     * the intent had no ids, which makes the download button return early.
     */
    private String query;


    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information_country_size);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("Загрузка стран");

        context = getApplicationContext();

        ArrayList<Integer> countryIds = getIntent().getIntegerArrayListExtra("selectedCountry");
        // With ids [5, 12, 7] the loop builds the query "5,12,7". A null or empty list skips the
        // request and the progress dialog, leaving the screen without rows.
        if (countryIds != null && !countryIds.isEmpty()) {
            query = String.valueOf(countryIds.get(0));
            for (int i = 1; i < countryIds.size(); i++)
                query += "," + countryIds.get(i);

            progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.download));

            // This activity is the ServiceHandler, so the reply arrives in success or failed; type
            // already holds 1 from its initializer at this point.
            Service.getInstance(getApplicationContext()).getPreload(query, this);

            type = 1;
            llInformationSize = findViewById(R.id.llInformationSize);

        } else
            query = "";
    }

    @Override
    public void success(Object result) throws JSONException {

        // A reply that arrives after the user left the screen is dropped without touching views or
        // dialogs.
        if (isFinishing())
            return;

        dismissBaseProgressDialog();

        // A malformed body or a missing error_code throws JSONException out of this method, since
        // only the row-building block below catches it.
        JSONObject json = new JSONObject(result.toString());

        // A non-zero error_code shows the server's error_name through the base alert and builds
        // nothing.
        if (json.getInt("error_code") != 0) {
            initAlertDialog(json.getString("error_name"));
        } else {

            JSONObject jsonData = json.getJSONObject("data");
            switch (type) {
                case 1:

                    try {
                        // Missing list or common_size keys throw before any row is added. A
                        // failure inside the loop keeps the rows already added and never wires the
                        // download button.
                        JSONArray jsonArray = jsonData.getJSONArray("list");
                        String commonSize = jsonData.getString("common_size");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject country = jsonArray.getJSONObject(i);

                            String name = country.getString("name");
                            String size = country.getString("size");

                            LinearLayout linearLayoutItem = new LinearLayout(this);
                            linearLayoutItem.setOrientation(LinearLayout.HORIZONTAL);

                            TextView tvItemName = new TextView(this);
                            tvItemName.setTextSize(18);
                            tvItemName.setTextColor(Color.parseColor("#783e27"));
                            tvItemName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f));
                            // Converts 20 and 10 dp to pixels by screen density; at density 2.0
                            // they become 40 and 20 px, used as right and bottom padding on the
                            // name.
                            int dp20 = (int) (20 * context.getResources().getDisplayMetrics().density);
                            int dp10 = (int) (10 * context.getResources().getDisplayMetrics().density);
                            tvItemName.setPadding(0, 0, dp20, dp10);
                            tvItemName.setText(name);

                            TextView tvItemSize = new TextView(this);
                            tvItemSize.setTextSize(18);
                            tvItemSize.setTextColor(Color.BLACK);
                            tvItemSize.setGravity(Gravity.RIGHT);
                            tvItemSize.setText(size);


                            linearLayoutItem.addView(tvItemName);
                            linearLayoutItem.addView(tvItemSize);

                            ImageView separator = new ImageView(this);
                            separator.setBackgroundResource(R.drawable.separator);

                            LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // The last country's separator gets a 3 px minimum height and no
                            // margin, and every earlier one gets a 10 px bottom margin; with a
                            // single country only the first branch runs.
                            if (i == jsonArray.length() - 1) {
                                separator.setMinimumHeight(3);
                            } else {
                                separatorLayoutParams.setMargins(0, 0, 0, 10);
                            }

                            separator.setLayoutParams(separatorLayoutParams);

                            llInformationSize.addView(linearLayoutItem);
                            llInformationSize.addView(separator);
                        }

                        // A closing total row with a fixed label and the server's common_size
                        // follows the country rows, styled with a grey label and a bold value.
                        LinearLayout linearLayoutItem = new LinearLayout(this);
                        linearLayoutItem.setOrientation(LinearLayout.HORIZONTAL);

                        TextView tvItemName = new TextView(this);
                        tvItemName.setTextSize(18);
                        tvItemName.setTextColor(Color.parseColor("#8c8c8c"));

                        int dp20 = (int) (20 * context.getResources().getDisplayMetrics().density);
                        int dp10 = (int) (10 * context.getResources().getDisplayMetrics().density);
                        tvItemName.setPadding(0, dp10, dp20, dp10);
                        tvItemName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f));
                        tvItemName.setText("Общий объем загрузки");

                        TextView tvItemSize = new TextView(this);
                        tvItemSize.setTextSize(18);
                        tvItemSize.setTypeface(Typeface.DEFAULT_BOLD);
                        tvItemSize.setTextColor(Color.parseColor("#993333"));
                        tvItemSize.setGravity(Gravity.RIGHT);
                        tvItemSize.setText(commonSize);

                        linearLayoutItem.addView(tvItemName);
                        linearLayoutItem.addView(tvItemSize);

                        llInformationSize.addView(linearLayoutItem);

                        // The click listener is only set here, so onClick receives download taps
                        // only after a successful preload.
                        findViewById(R.id.button_download).setOnClickListener(this);
                        findViewById(R.id.button_download).setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    dismissBaseProgressDialog();


                    break;
                case 2:
                    dismissBaseProgressDialog();

                    // The whole download reply is passed to CountryDownloader inside a DataHolder,
                    // with a Messenger around handler for the completion message; the activity
                    // then finishes without waiting.
                    Intent i = new Intent(context, CountryDownloader.class);
                    i.putExtra(CountryDownloader.EXTRA_MESSENGER, new Messenger(handler));
                    i.putExtra(CountryDownloader.LOAD_DATA, new DataHolder(result.toString()));
                    context.startService(i);

                    finish();

                    break;
            }
        }
    }

    @Override
    public void failed(String msg) {

        if (isFinishing())
            return;

        dismissBaseProgressDialog();

        // Any failure, from either the preload or the download request, shows a fixed connection
        // error whose OK button closes the activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create();
        alertDialog.setTitle("Ошибка");
        alertDialog.setMessage("Невозможно подключиться к серверу, попробуйте позже");
        alertDialog.show();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_download:

                // Guards against an empty query, the case where onCreate received no ids.
                if (TextUtils.isEmpty(query))
                    return;

                progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.download));

                // type switches to 2 before the request is sent, so that success treats the reply
                // as download data rather than size rows.
                type = 2;
                Service.getInstance(getApplicationContext()).downloadCountry(query, this);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Drops the menu item with id 0 if present and returns true so the menu is still shown.
        menu.removeItem(0);
        return true;
    }

}
