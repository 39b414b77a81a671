/*
 * Entry screen with two routes to institution info. One opens the institution item screen for the
 * current location after fine location permission is granted. The other opens the country list
 * without asking for any permission. Unlike the country list route, the location route starts the
 * item screen with no country extras.
 */
package ru.selbedex.mid.ui.institution;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.github.florent37.runtimepermission.RuntimePermission;

import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.Utility;

public class InformationInstitutionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information_institution);
        super.onCreate(savedInstanceState);

        // The toolbar menu is cleared and the options menu invalidated, which rebuilds it through
        // onCreateOptionsMenu below.
        mToolbar.getMenu().clear();
        invalidateOptionsMenu();
        setTitle(getString(R.string.title_information_country_list));

        View btnLocalMap = findViewById(R.id.btnMyLocation);
        View btnAllMap = findViewById(R.id.btnAllInstitution);

        btnLocalMap.setOnClickListener(this);
        btnAllMap.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMyLocation:
                // A denied request only shows a toast; a permanent denial also opens the app
                // settings so the permission can be granted there.
                RuntimePermission.askPermission(InformationInstitutionActivity.this)
                        .request(Manifest.permission.ACCESS_FINE_LOCATION)
                        .onAccepted((result) ->
                                startActivity(new Intent(this, InformationInstitutionItemActivity.class)))
                        .onDenied(result ->
                                ToastHelper.showToast(getString(R.string.permission_location), Toast.LENGTH_LONG))
                        .onForeverDenied(result -> {
                            ToastHelper.showToast(getString(R.string.permission_location_settings), Toast.LENGTH_LONG);
                            Utility.showAppSettings(InformationInstitutionActivity.this);
                        })
                        .ask();

                break;
            case R.id.btnAllInstitution:
                startActivity(new Intent(this, InformationCountryListActivity.class));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Drops the item with id 0 from the rebuilt menu and returns true so the menu is
        // displayed.
        menu.removeItem(0);
        return true;
    }

}
