/*
 * Shows a fixed list of four call options and routes a tap on each to its own screen. The first
 * three options need at least one confirmed phone number; without one, a registration-needed
 * dialog appears instead. The fourth option skips that check. Each route goes through
 * checkPermissionAndRun, so a screen opens only after fine location permission is granted.
 */
package ru.selbedex.mid.ui.call;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.github.florent37.runtimepermission.RuntimePermission;

import java.util.ArrayList;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ItemsAdapter;
import ru.selbedex.mid.db.model.IItem;
import ru.selbedex.mid.db.model.Item;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.RegistrationManager;
import ru.selbedex.mid.utils.Utility;

public class CallActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_call);
        super.onCreate(savedInstanceState);
        ListView lvInformation = findViewById(R.id.lvInformation);
        // The order of additions fixes the click positions below: position 2 is the
        // CallActivityItemText5 entry and position 3 is the CallActivityItemText4 entry.
        ArrayList<IItem> arList = new ArrayList<>();
        arList.add(new Item(getString(R.string.CallActivityItemText1), getString(R.string.CallActivityItemSubtext1)));
        arList.add(new Item(getString(R.string.CallActivityItemText2), getString(R.string.CallActivityItemSubtext2)));
        arList.add(new Item(getString(R.string.CallActivityItemText5), getString(R.string.CallActivityItemSubtext5)));
        arList.add(new Item(getString(R.string.CallActivityItemText4), getString(R.string.CallActivityItemSubtext4)));
        ItemsAdapter itemAdapter = new ItemsAdapter(this, arList);
        lvInformation.setAdapter(itemAdapter);

        lvInformation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the add order above; any other position falls through the
                // switch and does nothing.
                switch (position) {
                    case 0:
                        if (MySharedPreferences.getAtLeastOneNumberConfirmed(CallActivity.this))
                            checkPermissionAndRun(() -> startActivity(new Intent(CallActivity.this.getApplicationContext(), CallEmergencyActivity.class)));
                        else RegistrationManager.showRegNeededAlertDialog(CallActivity.this, false);
                        break;
                    case 1:
                        if (MySharedPreferences.getAtLeastOneNumberConfirmed(CallActivity.this))
                            checkPermissionAndRun(() -> startActivity(new Intent(CallActivity.this.getApplicationContext(), CallBackActivity.class)));
                        else RegistrationManager.showRegNeededAlertDialog(CallActivity.this, false);
                        break;
                    case 2:
                        if (MySharedPreferences.getAtLeastOneNumberConfirmed(CallActivity.this))
                            checkPermissionAndRun(() -> startActivity(new Intent(CallActivity.this, CallCSActivity.class)));
                        else RegistrationManager.showRegNeededAlertDialog(CallActivity.this, false);
                        break;
                    // The emergency messages screen opens without the confirmed-number check,
                    // behind the permission request only.
                    case 3:
                        checkPermissionAndRun(() -> startActivity(new Intent(CallActivity.this, CallEmergencyMessagesActivity.class)));
                        break;
                }
            }
        });
    }

    /**
     * Requests ACCESS_FINE_LOCATION and runs the given action only on acceptance, never on a
     * denial. A plain denial shows a toast. A permanent denial shows a different toast and also
     * opens the app's system settings page.
     */
    private void checkPermissionAndRun(Runnable runnable) {
        RuntimePermission.askPermission(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .onAccepted((result) -> runnable.run())
                .onDenied((result) -> ToastHelper.showToast(getString(R.string.permission_location), Toast.LENGTH_LONG))
                .onForeverDenied((result) -> {
                    ToastHelper.showToast(getString(R.string.permission_location_settings), Toast.LENGTH_LONG);
                    Utility.showAppSettings(CallActivity.this);
                }).ask();
    }
}
