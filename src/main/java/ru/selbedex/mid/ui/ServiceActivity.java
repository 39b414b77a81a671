/*
 * Lets the user send a dialing rule to the server for a country, operator and network codes. The
 * network codes and operator arrive as intent extras. The country comes from the saved location
 * id, from the network's country ISO code, or from a list screen the user opens. The send button
 * posts the rule and comment through Service with a progress dialog; success closes the screen and
 * failure keeps it.
 */
package ru.selbedex.mid.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.androidquery.AQuery;

import org.json.JSONException;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.settings.SettingsLocationCountryListActivity;

public class ServiceActivity extends BaseActivity implements android.view.View.OnClickListener, ServiceHandler{

    private AQuery mAq = null;
    private CountrySimple country;
    private ProgressDialog progressDialog;

    /**
     * Read from the MCC, MNC and OPERATOR extras; they stay null when no extras are given and are
     * sent as they are.
     */
    private String mMcc;
    private String mMnc;
    private String mOperator;
    /**
     * Country id sent with the rule; 0 from preferences means no country saved yet.
     */
    private int mCountryId = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_service);

        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.service);

        mAq = new AQuery(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            mMcc = extras.getString("MCC");
            mMnc = extras.getString("MNC");
            mOperator = extras.getString("OPERATOR");
        }

        setCountryName();

        mAq.id(R.id.activity_service_btn_select_country).clicked(this);
        mAq.id(R.id.activity_service_btn_send).clicked(this);
    }

    private void setCountryName() {
        // A saved id that no longer matches a country also falls back to the network country.
        mCountryId = PrefsHelper.getLocationCountryId(this);
        if(mCountryId != 0){
            country = CountrySimple.getCountry(mCountryId);
            if(country != null){
                mAq.id(R.id.activity_service_tv_country).text(country.getName());
            }else{
                setNetworkCountry();
            }


        }else{
            setNetworkCountry();
        }

    }

    private void setNetworkCountry() {
        TelephonyManager telephonyManager=(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = "";
        if (telephonyManager != null) {
            networkCountryIso = telephonyManager.getNetworkCountryIso();
        }
        // The network ISO code is lowercase, so it is uppercased before lookup; an empty code
        // skips the lookup.
        country = TextUtils.isEmpty(networkCountryIso) ? null : CountrySimple.getCountry(networkCountryIso.toUpperCase());
        if(country!=null){
            mCountryId = country.getId();
            // A country found this way is saved, so the next start reads it from preferences.
            PrefsHelper.saveLocationCountryId(this,mCountryId);
            mAq.id(R.id.activity_service_tv_country).text( country.getName() );
        } else {
            // The label stays empty and mCountryId keeps its earlier value when no country can be
            // found.
            ToastHelper.showToast(getString(R.string.cant_define_country_name));
        }
    }

    @Override
    public void onClick(android.view.View v) {
        switch (v.getId()){
            case R.id.activity_service_btn_select_country:
                Intent intent = new Intent(ServiceActivity.this, SettingsLocationCountryListActivity.class);
                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(intent,1);
                break;
            case R.id.activity_service_btn_send:
                // Without a connection nothing is sent and no progress dialog is created.
                if(NetworkHelper.isConnected(ServiceActivity.this)) {
                    progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.requesting));

                    String rule = mAq.id(R.id.activity_service_et_rule).getText().toString();
                    String comment = mAq.id(R.id.activity_service_et_rule_comment).getText().toString();
                    // A missing country sends an empty country code rather than failing.
                    Service.getInstance(getApplicationContext()).sendDialingRule(mCountryId,mMcc,mMnc,rule,mOperator,comment,
                            country!=null ? country.getCountryCode() : "" ,this);
                }else{
                    ToastHelper.showToast(R.string.check_connection);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 1){
            // No data, as when the list screen is left without a choice, keeps the current
            // country.
            if(data == null)return;
            // The list screen's countryId and countryName extras are used as they are, and the id
            // is saved as the location country.
            mCountryId = data.getIntExtra("countryId",0);
            country = CountrySimple.getCountry(mCountryId);
            PrefsHelper.saveLocationCountryId(this, mCountryId);
            String name = data.getStringExtra("countryName");
            mAq.id(R.id.activity_service_tv_country).text(name);
        }
    }

    @Override
    public void success(Object obj) throws JSONException {
        // Any success reply closes the screen without inspecting it.
        exit();
    }


    /**
     * A failed send keeps the screen, so the report can be sent again.
     */
    @Override
    public void failed(String msg) {
       if(progressDialog!=null)progressDialog.dismiss();
       ToastHelper.showToast(getString(R.string.cant_connect_to_server));
    }

    /**
     * A sent report ends here: the progress dialog closes, the toast is shown and the screen
     * finishes.
     */
    private void exit(){
        if(progressDialog!=null)progressDialog.dismiss();
        ToastHelper.showToast(getString(R.string.message_sent_successfully));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the screen has no option entries.
        return true;
    }
}
