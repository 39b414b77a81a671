/*
 * Shows one stored route or place, looked up by the "routeId" extra, and lets the user send it to
 * the server or open its editor. onCreate binds the views and calls loadData, which reads the
 * Route, its Arrive stops and its WithMe companions and rebuilds the screen. showArrive and
 * addArrive add one row per stop and extend the shared routeTitle string as they go, so the title
 * text is only complete after they finish. Records with departure country 0 hide the departure
 * block, get no extra destination row and are sent with the point calls rather than the route
 * calls. Server replies come back through success, and edits come back through onActivityResult,
 * which reloads.
 */
package ru.selbedex.mid.ui.route;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.db.model.route.Arrive;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.db.model.route.WithMe;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.helper.SpinnerHelper;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.service.request.RouteRequest;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.utils.RegistrationManager;

public class RoutesItemActivity extends BaseActivity implements View.OnClickListener, ServiceHandler {

    private TextView textRoutesItemTitle;
    private TextView textRoutesItemSaveTime;
    private LinearLayout llArriveContainer;
    private LinearLayout llWithMeCreate;
    private LinearLayout llSendMID;
    private String routeTitle;
    private TextView departurePlace;
    private TextView departureBeginDate;
    /**
     * Taken from the "routeId" extra and 0 when the extra is absent; used as the key for
     * Route.get, Arrive.get and WithMe.getAll.
     */
    private Integer mId;


    private Route route;
    /**
     * Set on each loadData and read later by showArrive, addArrive and onClick; it stays false if
     * no route was found.
     */
    private boolean isPlace = false;
    /**
     * Loaded once in onCreate; every country name on screen is found by passing a country id to
     * SpinnerHelper.getPosition and indexing this list.
     */
    private List<CountrySimple> countries;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_routes_item);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mId = intent.getIntExtra("routeId",0);

        countries = CountrySimple.getAllCountries();

        textRoutesItemTitle = findViewById(R.id.textRoutesItemTitile);
        departurePlace = findViewById(R.id.textRoutesItemDepartureTitle);

        departureBeginDate = findViewById(R.id.begin_departure_date);

        textRoutesItemSaveTime = findViewById(R.id.textRoutesItemSaveTime);
        llWithMeCreate = findViewById(R.id.llWithMeCreate);
        llArriveContainer = findViewById(R.id.llArriveContainer);
        llSendMID = findViewById(R.id.llSendMID);
        Button btnSendMID = findViewById(R.id.btnSendMID);
        btnSendMID.setOnClickListener(this);

        Button btnChangeRoutes = findViewById(R.id.btnChangeRoutes);
        btnChangeRoutes.setOnClickListener(this);

        loadData();
    }



    public void loadData(){

        route = Route.get(mId);

        // With no stored route the method stops here, and the views keep whatever the layout
        // defines.
        if(route == null) return;

        List<Arrive> arrives = Arrive.get(mId);

        // a record without a departure country is a place, not a route
        isPlace = route.getCountryIdDeparture() == 0;


        if(isPlace){
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.title_new_places));
            }
        }else{
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.title_route_item));
            }
        }

        // The send block is only made visible here, for routes still in the created state; it is
        // hidden again only by a successful reply in success.
        if(route.getStatus() == Route.STATUS_CREATED) llSendMID.setVisibility(View.VISIBLE);

        if(isPlace){
            routeTitle = "";
            findViewById(R.id.ll_departure).setVisibility(View.GONE);
        }else {
            // The title starts as "Country, City" of the departure; addArrive later appends " -
            // Country, City" for each stop, so a route with one stop reads "A, X - B, Y".
            routeTitle = countries.get(SpinnerHelper.getPosition(countries,route.getCountryIdDeparture())).getName() + ", " + route.getCityDeparture();

            departurePlace.setText(routeTitle);

            if(route.getDateDepartureDate() > 0){
                // Dates are treated as seconds since the epoch and multiplied by 1000 because
                // DateFormat.format takes milliseconds; 0 or less counts as not set.
                departureBeginDate.setText(DateFormat.format("dd MMMM yyyy", route.getDateDepartureDate() * 1000));
            }else{
                departureBeginDate.setText(R.string.does_not_set);
            }

        }

        textRoutesItemSaveTime.setText(route.getSaveTimeHuman());



        // Cleared first because loadData runs again after an edit, and without this the companion
        // rows would be added a second time.
        llWithMeCreate.removeAllViews();

        List<WithMe> wmList = WithMe.getAll(mId);

        ImageView withMeIcon = findViewById(R.id.imageView5);

        // The header and the icon appear only when there is at least one companion; a null or
        // empty list hides the icon and adds no rows.
        if(wmList != null && wmList.size() != 0) {

            TextView withMeTitle = new TextView(this);

            withMeTitle.setTextSize(16);

            withMeTitle.setTypeface(null, Typeface.BOLD);

            withMeTitle.setTextColor(getResources().getColor(R.color.colorAccent));

            withMeTitle.setText(R.string.with_me);

            llWithMeCreate.addView(withMeTitle);

            withMeIcon.setVisibility(View.VISIBLE);
        }else{

            withMeIcon.setVisibility(View.GONE);
        }

        if(wmList != null && wmList.size() > 0) {

            for (WithMe withMe : wmList) {

                TextView textViewList = new TextView(this);

                textViewList.setTypeface(null, Typeface.BOLD);

                textViewList.setTextColor(Color.BLACK);

                textViewList.setPadding(0, 10, 0, 5);

                // Each companion is shown as last name, first name and patronymic separated by
                // single spaces.
                textViewList.setText(withMe.getLastName() + " " + withMe.getFirstName() + " " + withMe.getPatronymic());

                llWithMeCreate.addView(textViewList);
            }
        }

        // showArrive must run before the title is set, because addArrive appends every stop to
        // routeTitle.
        showArrive(arrives);
        textRoutesItemTitle.setText(routeTitle);
    }

    /**
     * Rebuilds the stop rows: one row per stored Arrive, then, for routes only, a final row made
     * from the route's own destination country, city and date, marked as the last one.
     */
    private void showArrive(List<Arrive> arrives) {
        llArriveContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater service is unavailable no rows are added, and routeTitle keeps only the
        // departure part.
        if(inflater == null) return;

        for (Arrive arrive : arrives) {
            // Inflated with a null parent, so the row's root layout parameters from XML are not
            // applied before it is added to the container.
            View convertView = inflater.inflate(R.layout.route_item_arrive_view, null);
            addArrive(convertView, arrive, false);
        }

        if(!isPlace){
            View convertView = inflater.inflate(R.layout.route_item_arrive_view, null);
            addArrive(convertView,new Arrive(route.getCountryIdDestination(),route.getCityDestination(),route.getDestinationDate(),0), true);
        }
    }

    private void addArrive(View convertView, Arrive arrive, boolean lastOne) {
        TextView tvTitle = convertView.findViewById(R.id.arrive_target);
        TextView tvDeparture = convertView.findViewById(R.id.departure_in);

        if(!isPlace){
            // Routes already start the title with the departure, so each stop is joined with " -
            // "; for places no separator is added and stop names are appended directly.
            routeTitle += " - "; //add arrow width spaces
        }

        routeTitle += countries.get(SpinnerHelper.getPosition(countries,arrive.getCountryId())).getName() + ", " + arrive.getCity();

        tvTitle.setText(countries.get(SpinnerHelper.getPosition(countries,arrive.getCountryId())).getName() + ", " + arrive.getCity());
        // The departure label repeats the same "Country, City" text as the arrival label.
        tvDeparture.setText(tvTitle.getText());

        long arrival, departure;

        // For places every row shows the record's departure date as its arrival and the stop's
        // arrive date as its departure; routes use the stop's own pair.
        if(isPlace){
            arrival = route.getDateDepartureDate();
            departure = arrive.getArriveDate();
        }else {
            departure = arrive.getDepartureDate();
            arrival = arrive.getArriveDate();
        }
        TextView arriveDate = convertView.findViewById(R.id.arrive_date);
        arriveDate.setText(DateFormat.format("dd MMMM yyyy", arrival * 1000));
        // Three cases: a positive departure date is formatted; 0 on the final destination row
        // hides the departure part; 0 on any other row shows the "not set" text.
        if(departure > 0){
            TextView departureDate = convertView.findViewById(R.id.departure_date);
            departureDate.setText(DateFormat.format("dd MMMM yyyy", departure * 1000));
        }else if (lastOne){
            convertView.findViewById(R.id.departure).setVisibility(View.GONE);
        }else{
            TextView departureDate = convertView.findViewById(R.id.departure_date);
            departureDate.setText(R.string.does_not_set);
        }

        llArriveContainer.addView(convertView);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendMID:
                // Sending needs at least one confirmed phone number; otherwise the
                // registration-required dialog is shown and nothing is sent.
                if(MySharedPreferences.getAtLeastOneNumberConfirmed(RoutesItemActivity.this)) {
                    try {
                        JSONObject jsonObject = new RouteRequest(route).getJSONObject();
                        Service service = Service.getInstance(RoutesItemActivity.this);

                        if(isPlace){
                            // An external id of 0 means the server has not stored this record yet,
                            // so it is created; otherwise it is edited under that id. The local id
                            // is passed along as the callback id.
                            if(route.getExternalId() == 0) {
                                service.savePoint(jsonObject.toString(),this,route.getId());
                            }else{
                                service.editPoint(jsonObject.toString(),route.getExternalId(),this,route.getId());
                            }

                        }else {
                            if(route.getExternalId() == 0) {
                                service.saveRoute(jsonObject.toString(), this, route.getId());
                            }else{
                                service.editRoute(jsonObject.toString(), route.getExternalId(),this,route.getId());
                            }
                        }

                        // The progress dialog opens after the request has been started, unless one
                        // is already showing; success closes it through dismissBaseProgressDialog.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = ProgressDialog.show(RoutesItemActivity.this, "", getResources().getString(R.string.download));
                        }
                    } catch (JSONException e) {
                        // If building the request JSON fails, the error is only printed; no
                        // request is made and no dialog appears.
                        e.printStackTrace();
                    }
                }else {
                    RegistrationManager.showRegNeededAlertDialog(RoutesItemActivity.this,false);
                }
                break;
            case R.id.btnChangeRoutes:
                if(route != null) {
                    if (isPlace) {
                        Intent intentNP = new Intent(RoutesItemActivity.this, NewPlacesActivity.class);
                        intentNP.putExtra("placeId", route.getId());
                        // Request code 1; onActivityResult ignores the code and reloads on any
                        // RESULT_OK that carries data.
                        startActivityForResult(intentNP, 1);
                    } else {
                        Intent intent = new Intent(RoutesItemActivity.this, NewRoutesActivity.class);
                        intent.putExtra("routeId", route.getId());
                        startActivityForResult(intent, 1);
                    }
                }
                break;
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning true leaves this screen with an empty options menu.
        menu.clear();
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back sets RESULT_OK with an empty but non-null intent, so a caller that started
        // this screen for a result receives data.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data is ignored even when it is RESULT_OK.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            loadData();
        }
    }


    @Override
    public void success(Object response, Integer id) throws JSONException {
        // Replies that arrive after the screen has started finishing are dropped, so no dialog or
        // toast is shown on a closing activity.
        if (isFinishing()) return;
        dismissBaseProgressDialog();

        JSONObject json = new JSONObject((String)response);

        // error_code 0 means success: the route is marked sent, and a returned data.route_id
        // becomes its external id, so the next send edits the record instead of creating it.
        if (json.getInt("error_code") == 0) {
            Toast.makeText(this, getString(R.string.successfully_synchronized), Toast.LENGTH_SHORT).show();
            route.setStatus(Route.STATUS_SENT);
            try {
                if(json.getJSONObject("data").has("route_id")) {
                    route.setExternalId(json.getJSONObject("data").getInt("route_id"));
                }
            }catch (JSONException e){

            }
            Route.save(route);
            llSendMID.setVisibility(View.GONE);
        } else {
            // Otherwise the server's error_name is shown; the status is unchanged and the send
            // block stays visible for another try.
            initAlertDialog(json.getString("error_name"));
        }
    }
}
