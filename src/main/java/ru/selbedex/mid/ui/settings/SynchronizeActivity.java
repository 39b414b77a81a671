/*
 * Runs a server data synchronisation when the screen opens and closes with RESULT_OK once the
 * reply is applied. onCreate first checks updateIsEnabled and the network, then adds an updating
 * label, shows a non-cancelable progress dialog and calls Service.synchronize with itself as
 * handler. success hands the raw reply to SynchronizeTask, which parses it off the main thread
 * through SynchronizationParser. A server error or unreadable reply, like a failed request, ends
 * in failed, whose error dialog finishes the activity on OK.
 */
package ru.selbedex.mid.ui.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.SynchronizationParser;
import ru.selbedex.mid.ui.BaseActivity;

public class SynchronizeActivity extends BaseActivity implements ServiceHandler {

	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_information_country_size);

		super.onCreate(savedInstanceState);

        // With updates disabled only an alert is shown and no request is sent.
        if(!updateIsEnabled()) {
            initAlertDialog(getString(R.string.update_is_disabled), true);
        } else {

            // Without a network the request is never sent and the rest of the screen is not built.
            if (!this.hasNetworkConnection(this)) {
                initAlertDialog(true);
                return;
            }

            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(R.string.data_synch);

            LinearLayout layout = findViewById(R.id.llInformationSize);
            layout.setPadding(10, 10, 10, 10);

            TextView textView = new TextView(this);
            textView.setTextSize(18);
            textView.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(tvLayoutParams);
            textView.setPadding(0, 0, 20, 10);
            textView.setText(R.string.updating);
            layout.addView(textView);

            this.showProgressDialog();
            Service service = Service.getInstance(this.getApplicationContext());
            service.synchronize(this);

        }
	}
	
	/**
	 * Built once and reused on later calls; it cannot be cancelled by the user, so only the reply
	 * handling or onDestroy closes it.
	 */
	private void showProgressDialog() {
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.download));
			pd.setIndeterminate(true);
			pd.setCancelable(false);
		}
		pd.show();
	}
	
	private void dismissProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog from outliving the activity's window.
		dismissProgressDialog();	
		super.onDestroy();
	}
	
	@Override
	public void success(Object result) {
		// The reply is parsed in SynchronizeTask rather than on the main thread; the cast expects
		// the service to deliver it as a String.
		new SynchronizeTask().execute((String) result);
	}

	@Override
	public void failed(String result) {
		// As in SynchronizeTask: a destroyed activity's window takes no dialog.
		if(isDestroyed())
			return;
		if (pd != null) pd.dismiss();

		// OK finishes the screen without setting a result.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
			    .create();
		alertDialog.setTitle(R.string.error);
		alertDialog.setMessage(getString(R.string.error_connect));
		alertDialog.show();
	}
	
	private class SynchronizeTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... param) {
			
			try {
				// param[0] is the reply string passed in by success.
				JSONObject reply = new JSONObject(param[0]);
				// A server error carries no update, so nothing is synchronised either.
				if (reply.getInt("error_code") != 0)
					return false;
				JSONObject data = reply.getJSONObject("data");
				SynchronizationParser.parse(data);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean parsed) {
			
			if(isDestroyed())
				return;
			// A reply that was an error or could not be read synchronised nothing: it ends as a
			// failed request.
			if(!parsed) {
				failed(null);
				return;
			}
			
			// Only a parsed reply gets here: RESULT_OK is set, a short toast confirms the update
			// and the screen finishes.
			dismissProgressDialog();
			
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			
			Toast.makeText(SynchronizeActivity.this, getString(R.string.updated), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.removeItem(0);
		return true;
	}
}
