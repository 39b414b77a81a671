/*
 * Shows the detail page of one institution, read from the database by the id in the intent extras,
 * together with a distance string passed alongside it. onCreate fills each field and hides every
 * row whose value is empty. It then builds phone rows from a JSON phone list and from a single
 * emergency number. Each phone row has a button that is dragged to the right to place a call once
 * the CALL_PHONE permission is granted. The website row opens a context menu that offers to open
 * the address in a browser or copy it to the clipboard.
 */
package ru.selbedex.mid.ui.institution;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.florent37.runtimepermission.PermissionResult;
import com.github.florent37.runtimepermission.RuntimePermission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Institution;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.ContentActivity;
import ru.selbedex.mid.utils.Utility;

/**
 * Класс страницы учреждения МИД из списка.
 */
public class InformationInstitutionMidItemActivity extends BaseActivity {
    /**
     * These are the keys of each object in the phone JSON array: "name" gives a department header
     * and "values" holds its numbers. A name equal to "default" gets no header.
     */
    private static final String ARRAY_OF_NUMBERS = "values";
    private static final String DEPARTMENT_NAME = "name";
    private static final String DEPARTMENT_DEFAULT_NAME = "default";

    private LinearLayout phonesLL;
    private TextView tvWeb;
    private TextView phonesTitle;
    /**
     * Set to false on each touch-down and to true once a call request has been made, so one drag
     * triggers at most one request.
     */
    private Boolean cancelEvent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.institution_adapter);
        super.onCreate(savedInstanceState);
        // Without an id extra, or when no institution has that id, the method returns early. The
        // layout is then left as inflated, with no title set here.
        int id = 0;
        if(getIntent().getExtras() != null) {
            id = getIntent().getExtras().getInt("id", 0);
        }
        // Shown unchanged in the distance row; null or empty hides that row.
        final String distance = getIntent().getStringExtra("distance");
        if(id==0) {return;}
        final Institution institution = Institution.get(id);
        if(institution==null) {return;}

        final TextView name = findViewById(R.id.name);
        // The name and English name use the single-view overload because they have no separate
        // title view.
        changeTextView(name, institution.getName());

        final TextView nameEng = findViewById(R.id.name_eng);
        changeTextView(nameEng, institution.getNameEng());

        final TextView address = findViewById(R.id.address);
        final TextView underButtonTv = findViewById(R.id.underButtonTv);
        // underButtonTv serves as the address title, so both it and its parent are hidden when
        // there is no address.
        changeTextView(underButtonTv, address, institution.getAddress());

        final TextView hours = findViewById(R.id.hours);
        final TextView hoursTitle = findViewById(R.id.textView4);
        changeTextView(hoursTitle, hours, institution.getHours());

        final TextView fax = findViewById(R.id.fax);
        final TextView faxTitle = findViewById(R.id.textView5);
        changeTextView(faxTitle, fax, institution.getFax());

        final TextView email = findViewById(R.id.email);
        final TextView mailTitle = findViewById(R.id.textView6);
        changeTextView(mailTitle, email, institution.getEmail());

        final TextView web = findViewById(R.id.web);
        final TextView webTitle = findViewById(R.id.textView7);
        changeTextView(webTitle, web, institution.getWeb());

        final TextView regions = findViewById(R.id.regions);
        final TextView regionsTitle = findViewById(R.id.textView8);
        changeTextView(regionsTitle, regions, institution.getRegions());

        final String addressEng = institution.getAddressEng();
        final TextView addressEngTv = findViewById(R.id.addressEng);
        if(addressEng!=null && !addressEng.isEmpty()) {
            addressEngTv.setText(addressEng);
            addressEngTv.setVisibility(View.VISIBLE);
        } else {
            addressEngTv.setVisibility(View.GONE);
        }

        final String addressOriginal = institution.getAddressOrig();
        final TextView addressOrigTv = findViewById(R.id.addressOrig);
        if(addressOriginal!=null && !addressOriginal.isEmpty()) {
            addressOrigTv.setText(addressOriginal);
            addressOrigTv.setVisibility(View.VISIBLE);
        } else {
            addressOrigTv.setVisibility(View.GONE);
        }

        // The links and additional buttons each open ContentActivity with their text as the
        // "content" extra. Either one is hidden when its text is empty.
        if (institution.getLinks() != null && !institution.getLinks().isEmpty()) {
            findViewById(R.id.links).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(InformationInstitutionMidItemActivity.this, ContentActivity.class);
                    intent.putExtra("content", institution.getLinks());
                    startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.links).setVisibility(View.GONE);
        }

        if (institution.getAdditional() != null && !institution.getAdditional().isEmpty()) {
            findViewById(R.id.additional).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(InformationInstitutionMidItemActivity.this, ContentActivity.class);
                    intent.putExtra("content", institution.getAdditional());
                    startActivity(intent);
                }
            });
        } else {
            findViewById(R.id.additional).setVisibility(View.GONE);
        }

        // The container two levels above the additional button is hidden only when both links and
        // additional are empty.
        if(TextUtils.isEmpty(institution.getLinks()) && TextUtils.isEmpty(institution.getAdditional())) {
            ((View) findViewById(R.id.additional).getParent().getParent()).setVisibility(View.GONE);
        } else {
            ((View) findViewById(R.id.additional).getParent().getParent()).setVisibility(View.VISIBLE);
        }

        final TextView distanceTitle = findViewById(R.id.textView11);
        final TextView distanceTv = findViewById(R.id.distance);
        changeTextView(distanceTitle, distanceTv, distance);

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mail address is taken from the displayed text, so it is whatever
                // changeTextView set.
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", email.getText().toString(), null));
                startActivity(Intent.createChooser(intent, "Отправить email..."));
            }
        });
        email.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        tvWeb = web;
        // The web view is registered for the context menu and also opens it on a plain click, so a
        // single tap brings up the site options.
        registerForContextMenu(tvWeb);
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContextMenu(view);
            }
        });
        tvWeb.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        phonesLL = findViewById(R.id.phonesLL);
        final LinearLayout emergencyPhonesLL = findViewById(R.id.emergencyPhonesLL);

        // The emergency number gets an inflated header and one phone row. The emergency block and
        // its parent are hidden when there is no emergency number.
        if (institution.getEmergencyPhone() != null && !institution.getEmergencyPhone().isEmpty()) {
            final TextView phoneTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.institution_emergency_phone_tv, null);
            // If inflation gives no view, the method returns here, so the regular phones and the
            // page title below are not set up.
            if(phoneTitle==null) {return;}
            phoneTitle.setText(getResources().getString(R.string.emergency_phone));
            emergencyPhonesLL.addView(phoneTitle);

            addPhoneToView(emergencyPhonesLL, institution.getEmergencyPhone());
            emergencyPhonesLL.setVisibility(View.VISIBLE);
            ((View) emergencyPhonesLL.getParent()).setVisibility(View.VISIBLE);
        } else {
            emergencyPhonesLL.setVisibility(View.GONE);
            ((View) emergencyPhonesLL.getParent()).setVisibility(View.GONE);
        }

        phonesTitle = findViewById(R.id.textView3);
        try {
            // getPhone() is expected to hold a JSON array. If it does not parse, the error is
            // logged, no regular phones are shown, and the phones title stays visible.
            addPhonesToView(new JSONArray(institution.getPhone()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setTitle("Учреждение");
    }

    /**
     * When text is null or empty, hides the title, the value and the title's parent row together.
     * Otherwise it sets only the value and leaves the title text as it is in the layout.
     */
    private void changeTextView(final TextView title, final TextView info, final String text) {
        if (text == null || text.isEmpty()) {
            title.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
            ((View) title.getParent()).setVisibility(View.GONE);
        } else {
            info.setText(text);
        }
    }

    /**
     * Hides only the given view. It also treats the literal string "null" as empty, which the
     * three-view overload does not.
     */
    private void changeTextView(final TextView info, final String text) {
        if (text == null || text.isEmpty() || text.equalsIgnoreCase("null")) {
            info.setVisibility(View.GONE);
        } else {
            info.setText(text);
        }
    }

    /**
     * Метод для внесения списка телефонов для определенного отдела/типа учреждения.
     * @param phoneArray JSONArray
     */
    private void addPhonesToView(final JSONArray phoneArray) {
        // With a null array nothing is added and the phones title keeps its visibility.
        if (phoneArray == null) {
            return;
        }

        // A JSONException ends the loop at the element that caused it; rows already added stay on
        // screen.
        try {
            // The title is hidden only when the array is empty.
            if(phoneArray.length() <= 0) {
                phonesTitle.setVisibility(View.GONE);
            }

            // Example: [{"name":"Visa","values":["a","b"]},{"name":"default","values":["c"]}] adds
            // a "Visa" header, rows for a and b, then a row for c with no header.
            for (int i = 0; i < phoneArray.length(); i++) {
                final JSONObject jsonObject = (JSONObject) phoneArray.get(i);
                if (jsonObject.has(DEPARTMENT_NAME) && !jsonObject.getString(DEPARTMENT_NAME).equals(DEPARTMENT_DEFAULT_NAME)) {
                    final TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.phone_tv, null);
                    textView.setText(jsonObject.getString(DEPARTMENT_NAME));
                    phonesLL.addView(textView);
                }
                if (jsonObject.has(ARRAY_OF_NUMBERS) && jsonObject.getJSONArray(ARRAY_OF_NUMBERS).length() > 0) {
                    for (int j = 0; j < jsonObject.getJSONArray(ARRAY_OF_NUMBERS).length(); j++) {
                        addPhoneToView(phonesLL, jsonObject.getJSONArray(ARRAY_OF_NUMBERS).get(j).toString());
                    }
                }
            }
        } catch (final JSONException ignored) {}
    }

    /**
     * Inflates one phone row, adds it to the given layout and attaches the drag-to-call touch
     * handling to its button. The number stays captured in the handler and is used for the call.
     */
    private void addPhoneToView(final LinearLayout layout, final String phone) {
        final FrameLayout fl = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.phone_fl, null);
        final TextView phoneTv = fl.findViewById(R.id.phone);
        phoneTv.setText(phone);
        // Padding is in raw pixels: 5 on each side, not scaled by density.
        fl.setPadding(5, 5, 5, 5);
        layout.addView(fl);
        ((ImageButton) fl.findViewById(R.id.imageButton)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // One dp in pixels, truncated to int where it is used for margins; at a density of
                // 2.0 it becomes 2.
                final float scale = getResources().getDisplayMetrics().density;
                final int touchAction = motionEvent.getAction();
                switch (touchAction) {
                    // On touch-down, the ancestor four levels up, and those above it, are told not
                    // to intercept, so a scrolling parent does not take over the horizontal drag.
                    // cancelEvent is also reset for this gesture.
                    case MotionEvent.ACTION_DOWN:
                        ((LinearLayout) view.getParent().getParent().getParent().getParent()).requestDisallowInterceptTouchEvent(true);
                        cancelEvent = false;
                        break;
                    // Lifting the finger snaps the button back to its resting margins (one dp on
                    // the left, top and right), even after a call was started.
                    case MotionEvent.ACTION_UP: {
                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
                        params.setMargins((int) scale, (int) scale, (int) scale, 0);
                        view.setLayoutParams(params);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        final View segment = (View) view.getParent();
                        // Raw X is measured from the screen's left edge and compared with the
                        // segment's width. The call therefore fires when the finger is that far
                        // from the screen edge.
                        if (motionEvent.getRawX() >= segment.getWidth()) {
                            // кнопку дотянули до края: звоним
                            if (!cancelEvent) {
                                // Asks for CALL_PHONE. On acceptance, the grant is checked again
                                // before ACTION_CALL starts, and any exception when starting the
                                // call shows the no-SIM toast.
                                RuntimePermission.askPermission(InformationInstitutionMidItemActivity.this)
                                        .request(Manifest.permission.CALL_PHONE)
                                        .onAccepted((final PermissionResult result) -> {
                                            final Intent intent = new Intent(Intent.ACTION_CALL);
                                            intent.setData(Uri.parse("tel:" + phone));
                                            if (ActivityCompat.checkSelfPermission(InformationInstitutionMidItemActivity.this,
                                                                                   Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                                try {
                                                    startActivity(intent);
                                                } catch (final Exception e) {
                                                    ToastHelper.showToast(getString(R.string.error_no_sim));
                                                }
                                            }
                                        })
                                        .onDenied((final PermissionResult result) -> ToastHelper.showToast(getString(R.string.permission_phone), Toast.LENGTH_LONG))
                                        .onForeverDenied((final PermissionResult result) -> {
                                            // After a permanent denial, the user is also sent to
                                            // the app's settings page to grant the permission
                                            // there.
                                            ToastHelper.showToast(getString(R.string.permission_phone_settings), Toast.LENGTH_LONG);
                                            Utility.showAppSettings(InformationInstitutionMidItemActivity.this);
                                        })
                                        .ask();
                                // Marks this gesture as used, so further moves past the edge do
                                // not ask again until the next touch-down.
                                cancelEvent = true;
                            }
                        } else if (motionEvent.getRawX() - view.getWidth() <= 0) {
                            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
                            params.setMargins((int) scale, (int) scale, (int) scale, 0);
                            view.setLayoutParams(params);
                        } else {
                            // Otherwise the left margin makes the button's right edge follow the
                            // finger: a width of 100 px and a raw X of 300 give a left margin of
                            // 200.
                            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
                            params.setMargins((int) motionEvent.getRawX() - view.getWidth(), (int) scale, (int) scale, 0);
                            view.setLayoutParams(params);
                        }
                        break;
                    default:
                        break;
                }
                // Every event is consumed, so the button never receives a normal click.
                return true;
            }
        });
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Ids 1 to 3 are the ones handled in onContextItemSelected; other views get the default
        // menu.
        if (v.getId() == R.id.web) {
            menu.add(Menu.NONE, 1, Menu.NONE, "Перейти на сайт");
            menu.add(Menu.NONE, 2, Menu.NONE, "Скопировать адрес");
            menu.add(Menu.NONE, 3, Menu.NONE, "Отмена");
            menu.setHeaderTitle("Перейти на сайт консульского департамента?");
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The displayed text is used as the URL exactly as it appears.
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tvWeb.getText().toString()));
                startActivity(browserIntent);
                break;
            case 2:
                // If the manager is null, nothing is copied.
                final ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                CharSequence cs = tvWeb.getText().toString();
                final ClipData clipData = ClipData.newPlainText("label", cs);
                if (manager != null) {
                    manager.setPrimaryClip(clipData);
                }
                break;
            // Id 3 ("Отмена") lands here and only closes the menu.
            default:
                closeContextMenu();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Removes the menu item with id 0 and returns true, so the rest of the options menu is
        // still shown.
        menu.removeItem(0);

        return true;
    }
}
