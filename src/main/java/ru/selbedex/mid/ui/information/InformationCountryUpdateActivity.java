/*
 * Refreshes the locally stored data for the countries named in the query extra and returns
 * RESULT_OK to the caller. onCreate sends the query as a download request, and success hands the
 * reply string to a background AsyncTask. That task saves each country and fetches its images and
 * videos. onPostExecute then sets the result and finishes the screen on the main thread.
 */
package ru.selbedex.mid.ui.information;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.CountryInfo;
import ru.selbedex.mid.helper.FileDownloader;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.BaseActivity;

public class InformationCountryUpdateActivity extends BaseActivity implements ServiceHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information_country_update);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Обновление справочников");
            // Up navigation and the home button are disabled in the action bar while the update
            // runs.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        String query = "";
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            query = extras.getString("query");
        }

        // A missing extras bundle or an empty query shows a toast and finishes at once, before any
        // request is made.
        if (TextUtils.isEmpty(query)) {
            Toast.makeText(this, "Нет доступных для обновления справочников", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Service.getInstance(getApplicationContext()).downloadCountry(query, this);
    }

    @Override
    public void success(Object result) throws JSONException {
        // The result is cast to String, so any other result type throws ClassCastException here;
        // parsing and saving run off the main thread.
        new ParseResult().execute(new String[]{(String) result});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    class ParseResult extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject object = new JSONObject(params[0]);
                JSONArray jsonArray = object.getJSONObject("data").getJSONArray("list");

                // A JSONException at any country stops the loop, leaving earlier countries saved
                // and later ones skipped, yet onPostExecute still reports RESULT_OK.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject country = jsonArray.getJSONObject(i);

                    CountryInfo.saveCountryDownload(new CountryInfo(country));
                    FileDownloader.downloadGallery(country.getJSONArray("gallery"), "country", "image", InformationCountryUpdateActivity.this);
                    FileDownloader.downloadGallery(country.getJSONArray("video"), "country", "video", InformationCountryUpdateActivity.this);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
