/*
 * Shows news notifications in a list, downloading them when connected and falling back to the
 * copies stored in the database. A download shows a progress dialog, and ParseResponceTask parses,
 * saves and re-reads the response on a background thread before onPostExecute installs an adapter
 * on the UI thread. newsNotifications is replaced by each database read rather than modified, and
 * an empty result shows the unavailable text instead of the list. Tapping an item saves status 1
 * on it and opens its detail screen.
 */
package ru.selbedex.mid.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.NewsNotificationAdapter;
import ru.selbedex.mid.db.model.news.NewsNotification;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.request.NewsNotificationResponse;
import ru.selbedex.mid.ui.news.NewsActivity;
import ru.selbedex.mid.ui.news.NewsAgencyActivity;
import ru.selbedex.mid.ui.news.NewsNotificationItemActivity;

public class NewsNotificationFragment extends Fragment implements ServiceHandler, NewsNotificationClickListener {

    private RecyclerView mRecyclerNewsNotification;
    /**
     * Replaced wholesale by NewsNotification.getAll(), including from the background task's
     * thread.
     */
    private List<NewsNotification> newsNotifications = new ArrayList<>();
    private LinearLayout emptyLL;
    /**
     * Kept so getNewsNotification can reuse a dialog still showing and later code can dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.fragment_news_notification, null);

        mRecyclerNewsNotification = root.findViewById(R.id.lvNewsNotification);
        mRecyclerNewsNotification.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        emptyLL = root.findViewById(R.id.notificationEmptyLL);
        // Offline at creation, only the unavailable text and a toast appear; stored notifications
        // are read through getNewsNotification's offline branch or through failed.
        if (!NetworkHelper.isConnected(getActivity())) {
            showNoConnectionText();
            showNoConnectionToast();
        } else {
            getNewsNotification();
        }
        return root;
    }

    public void showNoConnectionToast() {
        ToastHelper.showToast(R.string.check_connection);
    }

    private void getNewsNotification() {
        if (getActivity() != null && NetworkHelper.isConnected(getActivity())) {

            // Avoids stacking a second dialog if one is still showing from an earlier request.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.download));
            }
            // The reply arrives in success or failed.
            Service.getInstance(getActivity().getApplicationContext()).getNewsNotification(this);

        } else {
            getLocalNotification();
        }
    }

    private void getLocalNotification() {
        // A null or empty result shows the unavailable text and leaves the recycler without an
        // adapter.
        newsNotifications = NewsNotification.getAll();
        if (newsNotifications == null || newsNotifications.size() == 0) {
            showNoConnectionText();
            return;
        }
        NewsNotificationAdapter adapter = new NewsNotificationAdapter(getActivity(), newsNotifications, this);
        // The layout manager is set together with the adapter, so the recycler gets neither until
        // there is data.
        mRecyclerNewsNotification.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerNewsNotification.setAdapter(adapter);
    }

    @Override
    public void success(Object object) throws JSONException {
        // The reply is cast to String; parsing and database work run off the UI thread in
        // ParseResponceTask.
        new ParseResponceTask().execute((String) object);
    }

    @Override
    public void success(Object object, Integer requestId) throws JSONException {
    }

    @Override
    public void failed(String errorMsg) {
        // A failure that arrives after the fragment is detached is dropped.
        if (!isAdded()) return;
        initAlertDialog(TextUtils.isEmpty(errorMsg) ? getString(R.string.errorConnect) : errorMsg);
        // Stored notifications are shown after the error dialog.
        getLocalNotification();
    }

    @Override
    public void failed(String errorMsg, Integer requestId) {
    }

    @Override
    public void onClick(NewsNotification newsNotification) {
        // Status 1 is saved before the detail screen opens.
        newsNotification.setStatus(1);
        NewsNotification.save(newsNotification);
        startItemActivity(newsNotification);
    }

    private void initAlertDialog(String message) {
        // No dialog once the activity is gone or finishing; otherwise any progress dialog is
        // dismissed first so only the error shows.
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (progressDialog != null) progressDialog.dismiss();
        new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                })
                .setTitle(getResources().getString(R.string.errorTitle))
                .setMessage(message)
                .setCancelable(false)
                .show();
    }

    private void startItemActivity(NewsNotification newsNotification) {
        Intent intent = new Intent(getActivity(), NewsNotificationItemActivity.class);
        intent.putExtra("newsItemTitle", newsNotification.getName());
        intent.putExtra("newsItemGeo", newsNotification.getGeo());
        intent.putExtra("newsItemContent", newsNotification.getDescription());
        intent.putExtra("newsItemDate", newsNotification.getDate());
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.title_news_agency)).setIcon(R.drawable.icon_agency)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.navigation))
                .setIcon(R.drawable.icon_menu_closed).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2:
                Intent intent = new Intent(getActivity(), NewsAgencyActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void showNoConnectionText() {
        // Hides the list and shows the empty container with its fixed text.
        mRecyclerNewsNotification.setVisibility(View.GONE);
        TextView textView = emptyLL.findViewById(R.id.tvEmpty);
        textView.setText(R.string.emergency_information_is_temporarily_unavailable);
        emptyLL.setVisibility(View.VISIBLE);
    }

    /**
     * erCode starts at 0, so after a JSONException thrown before it is read onPostExecute shows
     * the stored notifications.
     */
    class ParseResponceTask extends AsyncTask<String, Void, Void> {
        /**
         * Both fields are written in doInBackground and read in onPostExecute.
         */
        private int erCode;
        private String erName;

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject jsonRootObject = new JSONObject(params[0]);
                // A missing or non-integer error_code throws before erCode is set, leading to the
                // stored-data path.
                erCode = jsonRootObject.getInt("error_code");
                erName = jsonRootObject.getString("error_name");
                if (erCode == 0) {
                    NewsNotificationResponse response = new NewsNotificationResponse(params[0]);
                    NewsNotification.saveAll(response.parse());
                    // What is shown is what the database returns after saving, not the parsed
                    // response itself.
                    newsNotifications = NewsNotification.getAll();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response shows the stored notifications, as a failed request does.
                newsNotifications = NewsNotification.getAll();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissal is skipped once the activity is gone or finishing.
            if (progressDialog != null && getActivity() != null && !getActivity().isFinishing())
                progressDialog.dismiss();
            // A non-zero error code shows error_name in a dialog and leaves the list as it was.
            if (erCode != 0) {
                initAlertDialog(erName);
                return;
            }
            // Zero items, whether from the server or the database, show the unavailable text.
            if (newsNotifications.size() == 0) {
                showNoConnectionText();
                return;
            }
            // The adapter is attached only while the fragment is added; the cast below requires
            // the host to be a NewsActivity.
            if (isAdded()) {
                NewsNotificationAdapter adapter = new NewsNotificationAdapter(getActivity(), newsNotifications, NewsNotificationFragment.this);
                mRecyclerNewsNotification.setLayoutManager(new LinearLayoutManager(getActivity()));
                mRecyclerNewsNotification.setAdapter(adapter);
                NewsActivity newsActivity = ((NewsActivity) getActivity());
                if (newsActivity != null)
                    newsActivity.updateBallunNotification();
            }
            super.onPostExecute(result);
        }

    }
}
