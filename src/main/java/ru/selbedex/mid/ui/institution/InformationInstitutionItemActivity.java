/*
 * Shows a tabbed pager of institutions for one country, filled from one of three sources: a
 * country passed in the intent extras, a server request around the current location, or the local
 * database when there is no network, no location fix or the request fails. onResume picks the
 * source. The online path goes through Service with this activity as the ServiceHandler, so the
 * reply arrives in success() or failed(). Every path ends by refilling the shared mInstitutions
 * list and telling the pager adapter to refresh. A location broadcast receiver, registered in
 * onResume and unregistered in onPause, repeats the online request whenever a new fix is
 * broadcast.
 */
package ru.selbedex.mid.ui.institution;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.InstitutionPagerAdapter;
import ru.selbedex.mid.db.model.Institution;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.LocationHelper;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.request.InstitutionResponse;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.MainActivity;

/**
 * Класс активити списка учреждений.
 */
public class InformationInstitutionItemActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    private ViewPager mInstitutionPager;
    private InstitutionPagerAdapter mInstitutionPagerAdapter;
    private TabLayout mInstitutionTabLayout;
    private FragmentTransaction fTrans;
    private Location mCurrentLocation;
    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mLocBr;

    /**
     * The same list object is handed to the adapter in initViewPager, so every refresh clears and
     * refills it in place; assigning a new list would leave the adapter showing stale data.
     */
    private List<Institution> mInstitutions = new ArrayList<>();

    /**
     * 0 means no country is known. In that case getListLocal tries to work the country out from
     * the mobile network, and success() resets the value to 0 before parsing each reply.
     */
    private int countryId = 0;
    private String countryName = "Неизвестная страна";
    /**
     * Set once country extras arrive in onResume; from then on getInstitutionList reads the
     * database for that country instead of asking the server.
     */
    private boolean mIsShowList = false;
    /**
     * When true, there is no GPS check or progress dialog, and the receiver never triggers an
     * online refresh.
     */
    private boolean mIsLocalCountryList = false;    // если учреждения мид

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's onCreate runs with the
        // content view already in place.
        setContentView(R.layout.activity_information_institution_item);
        super.onCreate(savedInstanceState);
        initViewPager();
        setTitle(getString(R.string.title_information_next_to_me));
        mIsLocalCountryList = getIntent().getBooleanExtra("EXTRAS_LOCAL_COUNTRY", false);
        // May be null if no fix has been taken yet; every later use checks for null first.
        mCurrentLocation = LocationHelper.getCurrentLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any extras at all make this non-null, including EXTRAS_LOCAL_COUNTRY on its own, and
        // that switches to the country-list branch below.
        final Bundle bundle = getIntent().getExtras();
        // Registered on every resume and unregistered in onPause, so registrations stay paired.
        registerLocBr();

        if (!mIsLocalCountryList) {
            // With GPS off the method returns here, before the country extras are read and before
            // any list is loaded.
            if (!LocationHelper.checkGpsEnabled(this)) {
                return;
            }

            // Started only if it is not already running; onPause stops it.
            if (!LocationHelper.isChecking()) {
                LocationHelper.startCheckingLocation();
            }

            // This dialog is dismissed by success(), getLocal() or createAlertDialog(), whichever
            // runs first. One still showing from an earlier resume is dismissed before it is
            // replaced.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.locating));
        }

        final Bundle b = new Bundle();
        b.putBoolean("fromLocator", bundle == null);

        if (bundle != null) {
            //обработка полученных из Bundle данных для списка по указанной стране
            countryId = bundle.getInt("countryID", 0);
            // May be null if the extra is missing; it is passed unchanged to setTitle and later to
            // getLocal.
            countryName = bundle.getString("countryName");
            setTitle(countryName);
            mIsShowList = true;
        }
        // Runs on every resume, so returning to the activity reloads the list.
        getInstitutionList();
    }

    /**
     * Инициализация viewpager'а.
     */
    private void initViewPager() {
        mInstitutionPager = findViewById(R.id.institution_viewpager);
        mInstitutionTabLayout = findViewById(R.id.institution_tab_layout);
        mInstitutionPagerAdapter = new InstitutionPagerAdapter(getSupportFragmentManager(), mInstitutions);
        mInstitutionTabLayout.setupWithViewPager(mInstitutionPager);
        mInstitutionPager.setAdapter(mInstitutionPagerAdapter);
    }

    private void registerLocBr() {
        // Created once and reused, so the same instance can be unregistered in onPause.
        if (mLocBr == null) {
            mLocBr = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // The stored fix is refreshed even in local-country mode, so later database
                    // reads can pass its coordinates.
                    mCurrentLocation = LocationHelper.getCurrentLocation();
                    if (mIsLocalCountryList) {
                        return;
                    }

                    // Without a network connection the new fix is only stored and the list stays
                    // as it is.
                    if (hasNetworkConnection(getApplicationContext())) {
                        getListOnline();
                    }
                }
            };
        }

        final IntentFilter intentFilter = new IntentFilter(MainActivity.UPDATE_LOCATION_INTENT);
        registerReceiver(mLocBr, intentFilter);
    }

    private void getInstitutionList() {
        // Sources are tried in this order: a country given in the extras, the database when
        // offline, and otherwise the server.
        if (mIsShowList) {
            getLocal(countryId, countryName);
        } else {
            if (!hasNetworkConnection(this)) {
                //если сети нет, показываем локальную версию списка
                ToastHelper.showToast(R.string.check_connection);
                // This is the country id saved by success() from the last server reply. If it maps
                // to no known country, it is reset to 0 so getListLocal falls back to the network
                // country code.
                countryId = PrefsHelper.getLocationCountryId(this);
                final CountrySimple country = CountrySimple.getCountry(countryId);
                if (country != null) {
                    countryName = country.getName();
                } else {
                    countryId = 0;
                }
                getListLocal();
            } else {
                //получаем с сервера
                getListOnline();
            }
        }
    }

    private void getListOnline() {
        // The request answers through success() or failed() on this activity; without a fix the
        // database is used instead.
        if (mCurrentLocation != null) {
            Service.getInstance(getApplicationContext()).getInstitution(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), this);
        } else {
            getListLocal();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location polling and the receiver are stopped together, so no broadcast triggers a
        // request while the activity is paused.
        if (LocationHelper.isChecking()) {
            LocationHelper.stopCheckingLocation();
        }
        if (mLocBr != null) {
            unregisterReceiver(mLocBr);
        }
    }

    /**
     * Диалоговое окно, которое появляется, если мы не смогли определить наш текущий адрес/страну.
     */
    private void createAlertDialog() {
        // The progress dialog is dismissed first so it does not cover the alert; the OK button
        // only closes the alert.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.unable_to_find_location))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public void success(final Object response) throws JSONException {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // По умолчанию
        countryName = "Не определено";
        countryId = 0;

        List<Institution> institutions = new ArrayList<>();

        try {
            // The response must be a JSON string. Malformed text or a missing error_code throws
            // JSONException, which is handled below by falling back to the database.
            final JSONObject jsonObject = new JSONObject((String) response);
            final int errorCode = jsonObject.getInt("error_code");
            // A non-zero error_code is not treated as a failure: the list ends up empty, countryId
            // stays 0, and the pager is refreshed with the label "Не определено".
            if (errorCode == 0) {
                final InstitutionResponse institutionResponse = new InstitutionResponse((String) response, mCurrentLocation);
                institutions = institutionResponse.parse();

                if (institutions.size() > 0) {
                    // The first institution's country stands for the whole reply. It is saved so
                    // the offline branch of getInstitutionList can reuse it.
                    countryId = institutions.get(0).getCountryId();
                    PrefsHelper.saveLocationCountryId(this, countryId);
                }

                // Stores the reply so later offline reads through Institution.getAll can show it.
                Institution.saveAll(institutions);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            getListLocal();
            return;
        }

        if (countryId != 0) {
            final CountrySimple country = CountrySimple.getCountry(countryId);

            if (country != null) {
                countryName = country.getName();
            }
        }

        // Cleared and refilled in place because the adapter holds this same list.
        mInstitutions.clear();
        mInstitutions.addAll(institutions);

        if (mInstitutionPagerAdapter != null) {
            mInstitutionPagerAdapter.notifyFragments(countryName);
        }
    }

    @Override
    public void failed(final String errorMessage) {
        // Any server error falls back to the database.
        getListLocal();
    }

    private void getListLocal() {
        //получаем id страны по коду, чтобы показать учреждения страны из базы (если таковые есть)
        if (countryId == 0) {
            CountrySimple country = null;
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // The network country code is upper-cased (for example "fr" becomes "FR") and
                // looked up as a country, which needs no location fix.
                country = CountrySimple.getCountry(tm.getNetworkCountryIso().toUpperCase());
            }
            // The alert appears only when the network code gives no country, there is no location
            // fix, and the activity is not in local-country mode. The database read below still
            // runs, with countryId 0.
            if (country != null) {
                countryId = country.getId();
                countryName = country.getName();
            } else if (!mIsLocalCountryList && mCurrentLocation == null) {
                //если не смогли определить страну, показываем диалог
                createAlertDialog();
            }
        }
        getLocal(countryId, countryName);
    }

    /**
     * The parameters shadow the fields of the same names, so the caller decides which country to
     * show; 0 is passed straight to the database query.
     */
    public void getLocal(final int countryId, final String countryName) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        final List<Institution> toAddToList = new ArrayList<>();

        // With a fix, the database query also receives the coordinates.
        if (mCurrentLocation != null) {
            toAddToList.addAll(Institution.getAll(countryId, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
        } else {
            toAddToList.addAll(Institution.getAll(countryId));
        }

        mInstitutions.clear();
        mInstitutions.addAll(toAddToList);

        if (mInstitutionPagerAdapter != null) {
            // The list itself is replaced at once; only the fragment refresh is posted to this
            // thread's looper and runs 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInstitutionPagerAdapter.notifyFragments(countryName);
                }
            }, 500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Removes the menu item with id 0 and returns true, so the rest of the options menu is
        // still shown.
        menu.removeItem(0);

        return true;
    }
}
