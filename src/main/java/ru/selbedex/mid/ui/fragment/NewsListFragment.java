/*
 * Shows a paged list of news for one selected country or for all countries, fetching pages from
 * the network when connected and from stored news otherwise. After initCountrySpinner, mCountries
 * holds exactly one entry, and its id drives every request, the adapter's country label and the
 * saved preference, so it must be filled before initNewsRecycler reads it. Each load passes the
 * current list size as the offset, and reloadNews empties the list first so paging restarts at
 * zero. Fetched pages are saved, appended to mNewsList and announced to the adapter by showNews,
 * which also stops the refresh spinner and toggles the empty text.
 */
package ru.selbedex.mid.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.NewsRecyclerAdapter;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.db.model.news.News;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.wrapper.NewsWrapper;
import ru.selbedex.mid.ui.news.NewsAgencyActivity;
import ru.selbedex.mid.ui.news.NewsItemActivity;
import ru.selbedex.mid.ui.settings.SettingsLocationCountryListActivity;

public class NewsListFragment extends Fragment implements ServiceHandler, SwipeRefreshLayout.OnRefreshListener, NewsClickListener {

    /**
     * Spinner adapter backed by mCountries itself, so edits to that list appear after
     * notifyDataSetChanged.
     */
    private ArrayAdapter<CountrySimple> adapterCountries;
    private NewsRecyclerAdapter mNewsAdapter;
    /**
     * Holds one entry once initCountrySpinner runs; index 0 is the current choice, and id 0 means
     * all countries.
     */
    private List<CountrySimple> mCountries = new ArrayList<>();
    /**
     * The same list instance is handed to mNewsAdapter, and its size is the paging offset for the
     * next load.
     */
    private List<News> mNewsList = new ArrayList<>();
    private TextView mTextViewEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Root view from onCreateView, searched by the findViewById helper.
     */
    private View mView;

    /**
     * Request code for the country chooser, matched in onActivityResult.
     */
    public static final int NEWS_COUNTRY_CHOOSE = 222;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.mView = inflater.inflate(R.layout.fragment_news_list, null);
        return this.mView;
    }

    /**
     * Searches the inflated root, so it works only after onCreateView has set mView.
     */
    private View findViewById(int id) {
        return mView.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        if (getActivity() == null) return;

        setHasOptionsMenu(true);
        mTextViewEmpty = (TextView) findViewById(R.id.tvEmpty);
        // Must run before initNewsRecycler, which reads mCountries.get(0) for the adapter's label.
        initCountrySpinner();
        initNewsRecycler();

        // Offline at start loadNews reads the stored news.
        loadNews();
    }

    private void initNewsRecycler() {

        if (getActivity() == null) return;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // The all-countries entry (id 0) gets an empty label; any other entry passes its name.
        mNewsAdapter = new NewsRecyclerAdapter(getActivity(), mNewsList, mCountries.get(0).getId() != 0 ? mCountries.get(0).getName() : "", this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_news);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mNewsAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onRefresh() {
        // Pull to refresh discards the loaded pages and starts again from offset 0.
        reloadNews();
    }

    private void initCountrySpinner() {

        if (getActivity() == null) return;

        AppCompatSpinner spCountry = (AppCompatSpinner) findViewById(R.id.sCountry);
        // Entry with id 0, so the list has an element even when no country id is stored.
        mCountries.add(new CountrySimple(0, getString(R.string.all_countries), "xx"));
        adapterCountries = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mCountries);
        adapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(adapterCountries);

        // A saved id above 0 replaces that entry with the stored country, restoring the id last
        // written by loadNews.
        int countryId = PrefsHelper.getNewsCountryId(getActivity());
        if (countryId > 0) {
            mCountries.clear();
            mCountries.add(CountrySimple.getCountry(countryId));
            adapterCountries.notifyDataSetChanged();
        }
        spCountry.setSelection(0);
        // Returning true consumes every touch, so the spinner never opens its own dropdown;
        // lifting the finger opens the country list activity with the allCountries extra set
        // instead.
        spCountry.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Intent intent = new Intent(getActivity().getApplicationContext(), SettingsLocationCountryListActivity.class);
                intent.putExtra("allCountries", true);
                // Started from the host activity, so the result is delivered to the activity;
                // setCountry is public and applies a choice directly.
                getActivity().startActivityForResult(intent, NEWS_COUNTRY_CHOOSE);
            }
            return true;
        });
    }

    private void reloadNews() {
        // The count is taken before clearing because notifyItemRangeRemoved needs the number of
        // rows shown, e.g. 30 rows gives notifyItemRangeRemoved(0, 30).
        int oldCount = mNewsList.size();

        mNewsList.clear();
        if (mNewsAdapter != null)
            mNewsAdapter.notifyItemRangeRemoved(0, oldCount);
        loadNews();
    }

    private void loadNews() {

        if (getActivity() == null || getActivity().isFinishing()) return;

        // Every load records the current country id, so initCountrySpinner restores it next time.
        PrefsHelper.saveNewsCountryId(getActivity().getApplicationContext(), mCountries.get(0).getId());

        if (NetworkHelper.isConnected(getActivity())) {
            // The offset is the number of items already loaded; the reply arrives in success or
            // failed.
            Service.getInstance(getActivity()).getNews(mNewsList.size(), mCountries.get(0).getId(), this);
        } else {
            loadFromCache();
        }
    }

    private void loadFromCache() {
        // Stored news for the same offset and country; the size of this copy is the number of new
        // rows passed to showNews.
        List<News> news = new ArrayList<>(News.getAll(mNewsList.size(), mCountries.get(0).getId()));

        mNewsList.addAll(news);
        mNewsAdapter.setCountryName(mCountries.get(0).getId() != 0 ? mCountries.get(0).getName() : "");
        showNews(news.size());
    }

    /**
     * Notifies only the rows just added, e.g. 20 rows plus 10 new gives
     * notifyItemRangeInserted(20, 10). The empty text is shown only when nothing came in and the
     * list is empty, and hidden otherwise.
     */
    private void showNews(int countNewItems) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (countNewItems == 0 && mNewsList.isEmpty()) {
            showEmptyList();
        } else {
            mTextViewEmpty.setVisibility(View.GONE);
            mNewsAdapter.notifyItemRangeInserted(mNewsList.size() - countNewItems, countNewItems);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful chooser result is applied; a missing countryId extra gives 0, the
        // all-countries id.
        if (requestCode == NEWS_COUNTRY_CHOOSE && resultCode == Activity.RESULT_OK) {
            int countryId = data.getIntExtra("countryId", 0);
            String countryName = data.getStringExtra("countryName");
            String countryCode = data.getStringExtra("countryCode");
            setCountry(new CountrySimple(countryId, countryName, countryCode));
        }
    }

    /**
     * The selection is replaced before the activity check, so the choice is kept even when the
     * reload is skipped.
     */
    public void setCountry(CountrySimple country) {
        mCountries.clear();
        mCountries.add(country);

        if (getActivity() == null || getActivity().isFinishing()) return;

        if (adapterCountries != null)
            adapterCountries.notifyDataSetChanged();

        // Clears the list and loads from offset 0 for the new country.
        reloadNews();
    }

    @Override
    public void success(Object object) throws JSONException {
        // Replies arriving after the fragment is detached are ignored.
        if (!isAdded()) return;
        try {
            // Parsed with Gson from the reply's string form; any exception here or below lands in
            // the catch, which shows a toast and still ends the refresh.
            NewsWrapper newsWrapper = new Gson().fromJson(object.toString(), NewsWrapper.class);
            // A non-zero error code leaves the list unchanged; the refresh still ends.
            if (newsWrapper.getErrorCode() == 0) {
                List<News> news = new ArrayList<>(newsWrapper.getNews());
                // Saved before display so that later offline loads through loadFromCache can
                // return this page.
                News.saveAll(news);
                mNewsList.addAll(news);
                mNewsAdapter.setCountryName(mCountries.get(0).getId() != 0 ? mCountries.get(0).getName() : "");
                showNews(news.size());
            } else {
                showNews(0);
            }
        } catch (Exception exc) {
            ToastHelper.showToast(R.string.error_try_later);
            showNews(0);
        }
    }

    @Override
    public void success(Object object, Integer requestId) throws JSONException {
    }

    @Override
    public void failed(String errorMsg) {
        // As in success, a failure that arrives after the fragment is detached is dropped.
        if (!isAdded()) return;
        // A blank message falls back to the generic connection error text.
        initAlertDialog(TextUtils.isEmpty(errorMsg) ? getString(R.string.errorConnect) : errorMsg);
        // Stored news then fill the same offset the network request asked for.
        loadFromCache();
    }

    @Override
    public void failed(String errorMsg, Integer requestId) {
    }

    private void showEmptyList() {
        // Guards an empty list, which would otherwise throw on get(0).
        String countryName = mCountries.isEmpty() ? "" : mCountries.get(0).getName();
        // A name equal to this fixed literal gets the generic text; any other name is put into the
        // country-specific message.
        if (countryName.equals("Все страны")) {
            showNoConnectionText();
            return;
        }
        mTextViewEmpty.setText("Новости страны \"" + countryName + "\" временно недоступны.");
        mTextViewEmpty.setVisibility(View.VISIBLE);

    }

    private void showNoConnectionText() {
        mTextViewEmpty.setText("Новости временно недоступны.");
        mTextViewEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already in the menu before adding this fragment's two items, ids 2 and 0.
        menu.clear();
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.title_news_agency)).setIcon(R.drawable.icon_agency)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 0, Menu.NONE, "Навигация")
                .setIcon(R.drawable.icon_menu_closed).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2:
                Intent intent = new Intent(getActivity(), NewsAgencyActivity.class);
                startActivity(intent);
                return true;
            // Item 0 and any other id go to the default handling.
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void initAlertDialog(String message) {
        // Not cancelable, so it closes only through OK, whose listener adds nothing beyond the
        // dialog's own dismissal.
        new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setTitle(getResources().getString(R.string.errorTitle))
                .setMessage(message)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onClick(News news) {
        startItemActivity(news);
    }

    private void startItemActivity(News news) {
        // Item fields travel as extras under these keys, which the detail activity must read under
        // the same names.
        Intent intent = new Intent(getActivity(), NewsItemActivity.class);
        intent.putExtra("newsItemId", news.getId());
        intent.putExtra("newsItemTitle", news.getName());
        intent.putExtra("newsItemImageUrl", news.getImageDescriptionUrl());
        intent.putExtra("newsItemContent", news.getDescription());
        intent.putExtra("newsItemDate", news.getDate());
        startActivity(intent);
    }
}
