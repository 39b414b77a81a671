/*
 * Draws the shapes of one notification on a Google map. onCreate finishes with a toast when the
 * "newsItemGeo" extra is missing, empty or "[]"; otherwise it requests the map asynchronously.
 * onMapReady then parses the same extra in setPoints, which dispatches each shape by type to a
 * show method. Each of these adds map objects and widens the shared boundsBuilder with every
 * coordinate. Point and route stops are also collected in markers, which feeds the list under the
 * map and decides whether the legend menu item appears.
 */
package ru.selbedex.mid.ui.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.MarkerAdapter;
import ru.selbedex.mid.extentions.MapWrapperLayout;
import ru.selbedex.mid.extentions.OnInfoWindowElemTouchListener;
import ru.selbedex.mid.helper.LocationHelper;
import ru.selbedex.mid.ui.BaseActivity;

public class NewsNotificationMapActivity extends BaseActivity implements OnMapReadyCallback {

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Holds markers from point and route shapes only, in JSON order, since lines and polygons add
     * none; the list adapter and the legend item read it.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    private LinearLayout llLegend;
    /**
     * Created anew by setPoints and filled by the show methods; the camera listener builds it
     * later, so it must by then hold at least one coordinate.
     */
    private LatLngBounds.Builder boundsBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_fragment);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Экстренная информация");
        }

        Intent args = getIntent();
        String newsItemGeo = args.getStringExtra("newsItemGeo");
        // These checks stop the map from being requested for absent or empty geometry.
        if (TextUtils.isEmpty(newsItemGeo) || newsItemGeo.equals("[]")) {
            Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

       llLegend = findViewById(R.id.llLegend);

        // If the fragment is not found, the map is never requested and no shapes are drawn.
        mMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        Intent args = getIntent();
        String newsItemGeo = args.getStringExtra("newsItemGeo");

        mMap = googleMap;
        if (mMap != null) {
            try {
                setPoints(newsItemGeo);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show();
                finish();
            }
            // This still runs after a parse error, listing whatever markers were added before the
            // failure.
            MarkerAdapter adapter = new MarkerAdapter(this, markers);
            ListView listView = findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Tapping a row pans the camera to that marker at the current zoom and opens
                    // its info window.
                    Marker m = adapter.getItem(position);
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(m.getPosition());
                    mMap.animateCamera(cameraUpdate);
                    m.showInfoWindow();
                }
            });
            // The menu may have been created before the map was ready; the legend item needs the
            // markers.
            invalidateOptionsMenu();
        }
    }

    private void setPoints(String newsItemGeo) throws JSONException {
        // Expects an array of objects with "type", "name" and "data", where data is an array of
        // {lat, lng} objects; e.g. [{"type":"point","name":"A","data":[{"lat":55.7,"lng":37.6}]}]
        // adds one marker.
        JSONArray shapes = new JSONArray(newsItemGeo);
        boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < shapes.length(); i++) {
            JSONObject shape = shapes.getJSONObject(i);
            // Types match regardless of case, and an object with an unknown type is skipped
            // without reading its name or data.
            String type = shape.getString("type");
            if (type.equalsIgnoreCase("point")) showPoint(shape.getJSONArray("data"), shape.getString("name"));
            if (type.equalsIgnoreCase("line")) showLine(shape.getJSONArray("data"), shape.getString("name"));
            if (type.equalsIgnoreCase("polygon")) showPolygon(shape.getJSONArray("data"), shape.getString("name"));
            if (type.equalsIgnoreCase("route")) showRoute(shape.getJSONArray("data"), shape.getString("name"));
        }
        // With no coordinate included (unknown types or empty data) there is nothing to show: an
        // error, as for an empty array.
        try {
            // LatLngBounds.Builder.build throws IllegalStateException when nothing was included;
            // rethrowing it as JSONException lets onMapReady treat it like malformed JSON.
            boundsBuilder.build();
        } catch (IllegalStateException e) {
            throw new JSONException("no coordinates in " + newsItemGeo);
        }

        // Fit all shapes once, capping the zoom at 17
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // The fit waits for the first camera change because newLatLngBounds with padding needs
            // a laid-out map; the listener removes itself so later user moves are left alone.
            public void onCameraChange(CameraPosition position) {
                // 50 is the padding in pixels kept between the bounds and the map edges.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
                CameraPosition pos = mMap.getCameraPosition();
                // Tight bounds, such as a single point, would zoom in very far, so the zoom is
                // brought down to 17 around the same centre.
                if (pos.zoom > 17){
                    LatLng latLng = new LatLng(pos.target.latitude, pos.target.longitude);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                }
                mMap.setOnCameraChangeListener(null);
            }
        });
        // The my-location layer is turned on only if permission was already granted; nothing is
        // requested here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) mMap.setMyLocationEnabled(true);
    }

    private void showPoint(final JSONArray data, String title) throws JSONException {
        for (int j = 0; j < data.length(); j++) {
            JSONObject dotValue = data.getJSONObject(j);
            // Every entry in data becomes its own marker titled with the shape's name, so one
            // point shape can add several markers.
            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng"))).title(title));

            boundsBuilder.include(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng")));

            markers.add(marker);
        }
    }

    private void showLine(final JSONArray data, String title) throws JSONException {
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int j = 0; j < data.length(); j++) {
            JSONObject dotValue = data.getJSONObject(j);
            polylineOptions.add(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng")));
            boundsBuilder.include(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng")));
        }
        // A line is drawn green, 10 pixels wide, and adds no marker to the list.
        polylineOptions.color(Color.GREEN);
        polylineOptions.width(10);
        mMap.addPolyline(polylineOptions);
    }

    private void showPolygon(final JSONArray data, String title) throws JSONException {
        PolygonOptions polygonOptions = new PolygonOptions();
        for (int j = 0; j < data.length(); j++) {
            JSONObject dotValue = data.getJSONObject(j);
            polygonOptions.add(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng")));
            boundsBuilder.include(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng")));
        }
        polygonOptions.strokeColor(Color.RED);
        // Stroke and fill use the same red.
        polygonOptions.fillColor(Color.RED);
        mMap.addPolygon(polygonOptions);
    }

    private void showRoute(final JSONArray data, String title) throws JSONException {
        // Each route shape initialises the wrapper layout again and replaces the map's single info
        // window adapter, so the last route's adapter serves every marker, point markers included.
        final MapWrapperLayout mapWrapperLayout = findViewById(R.id.map_relative_layout);
        // 39 + 20 dp goes to MapWrapperLayout.init after conversion to pixels for the screen
        // density.
        mapWrapperLayout.init(mMap, getPixelsFromDp(this, 39 + 20));

        // MarkerInfoWindowAdapter
        final ViewGroup infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.info_map_window, null);
        if (infoWindow == null) return;

        final TextView infoTitle = infoWindow.findViewById(R.id.tvRouteTitle);
        final Button infoButton = infoWindow.findViewById(R.id.btnShowRoute);
        // getInfoContents hands this listener the route marker through setMarker, and
        // onClickConfirmed receives a marker to route to.
        final OnInfoWindowElemTouchListener infoButtonListener = new OnInfoWindowElemTouchListener(infoButton,
                getResources().getDrawable(R.drawable.info_map_button),
                getResources().getDrawable(R.drawable.info_map_button)) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                LatLng destination = marker.getPosition();
                Location location = LocationHelper.getCurrentLocation();
                // Without a known location the start falls back to 0.0,0.0; e.g. destination
                // 55.7,37.6 gives saddr=0.0,0.0&daddr=55.7,37.6.
                double currentLatitude = location != null ? location.getLatitude() : 0.0;
                double currentLongitude = location != null ? location.getLongitude() : 0.0;
                // The ACTION_VIEW intent opens the URL in whatever app handles it, such as a maps
                // app or a browser.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&saddr=" + currentLatitude + "," + currentLongitude + "&daddr=" + destination.latitude + "," + destination.longitude));
                startActivity(intent);
            }
        };
        infoButton.setOnTouchListener(infoButtonListener);

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the map's default window frame and makes the map ask
                // getInfoContents for the body.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                infoTitle.setText(marker.getTitle());
                // Only markers carrying the "route" snippet from showRoute get the directions
                // button; other markers show just the title.
                if (marker.getSnippet() != null && marker.getSnippet().equals("route")) {
                    infoButton.setVisibility(View.VISIBLE);
                    infoButtonListener.setMarker(marker);
                } else {
                    infoButton.setVisibility(View.GONE);
                }
                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
                // The same inflated view is refilled and returned for every marker.
                return infoWindow;
            }
        });

        for (int j = 0; j < data.length(); j++) {
            JSONObject dotValue = data.getJSONObject(j);
            // The snippet "route" is what the info window adapter checks to show the button.
            Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng"))).snippet("route").title(title));

            boundsBuilder.include(new LatLng(dotValue.getDouble("lat"), dotValue.getDouble("lng")));

            markers.add(marker);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the map is ready only the navigation item is added, and the legend item needs at
        // least one marker.
        if (mMap != null) {
            if (markers.size() > 0)
                menu.add(Menu.NONE, 1, Menu.NONE, "Легенда")
                        .setIcon(R.drawable.menu_legend_icon)
                        .setCheckable(true)
                        .setChecked(true)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Id 0 is not matched in onOptionsItemSelected and is passed to the superclass.
        menu.add(Menu.NONE, 0, Menu.NONE, "Навигация")
                .setIcon(R.drawable.icon_menu_closed)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Id 1 is the legend item; it toggles the legend layout's visibility and leaves
                // the item's checked state unchanged.
                if (llLegend.getVisibility() == View.VISIBLE) {
                    llLegend.setVisibility(View.GONE);
                } else {
                    llLegend.setVisibility(View.VISIBLE);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel; e.g. 59 dp at density 1.5 gives
        // 88.5 + 0.5 = 89, while at density 2.0 it gives 118.5, which truncates to 118.
        return (int) (dp * scale + 0.5f);
    }
}
