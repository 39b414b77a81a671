/*
 * Shows institutions as azure markers on a Google map, with a list below it. Tapping a marker
 * fills the list with every institution at that marker's location, tapping the map empties it, and
 * tapping a list row opens the institution's details. update() stores the latest list, own
 * position and zoom, and redraws at once if the map is ready; otherwise onMapReady draws the
 * stored data when the asynchronously requested map arrives. mMarkerHashMap links each drawn
 * marker back to its institution for tap handling.
 */
package ru.selbedex.mid.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.InstitutionAdapter;
import ru.selbedex.mid.db.model.Institution;
import ru.selbedex.mid.ui.institution.InformationInstitutionMidItemActivity;

public class MapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {
    private View view;
    private InstitutionAdapter mAdapter;
    private List<Institution> myInstitutions;
    /**
     * Backs the list adapter and is changed in place before notifyDataSetChanged is called; a new
     * adapter built in onCreateView still shares it.
     */
    private ArrayList<Institution> mInstitutionList = new ArrayList<>();
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private LatLng myLatLng;
    private float myZoom;
    /**
     * The marker whose institutions the list shows; it is set back to null by a map tap.
     */
    private Marker mSelectedMarker;
    private HashMap<Marker, Institution> mMarkerHashMap = new HashMap<>();

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Draws the list last kept by update(), also one kept before the map was ready.
        mMap = googleMap;
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.clear();
        addMarkersToMap(myInstitutions, myLatLng, myZoom);
    }

    /**
     * Shows the marker title, which holds the institution distance. Since getInfoWindow never
     * returns null, the map uses its view as the whole window and getInfoContents is not reached.
     * It inflates through getActivity, so it needs an attached fragment.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow = getActivity().getLayoutInflater()
                .inflate(R.layout.custom_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        private void render(Marker marker, View view) {
            if (marker.getTitle() != null) {
                ((TextView) view.findViewById(R.id.title)).setText(marker.getTitle());
            } else {
                ((TextView) view.findViewById(R.id.title)).setText("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent;
        // A view kept from an earlier call is detached from its old parent before a new one is
        // inflated; if inflation fails, that old view is used again.
        if (view != null) {
            parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        try {
            view = inflater.inflate(R.layout.fragment_information_institution_map, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        setUpMapIfNeeded();
        setUpInfoLayout(view);
        return view;
    }

    private void setUpMapIfNeeded() {
        // The map is requested once per fragment instance, and later calls keep the cached
        // fragment.
        if (mMapFragment == null) {
            mMapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            if (mMapFragment != null) {
                mMapFragment.getMapAsync(this);
            }
        }
    }

    private void setUpInfoLayout(View view) {
        final ListView mListView = view.findViewById(R.id.lvInfo);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Positions match the adapter directly because this list has no header.
                Institution item = mAdapter.getItem(position);

                Intent intent = new Intent(getActivity(),
                        InformationInstitutionMidItemActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("distance", item.getDistance());
                startActivity(intent);
            }
        });
        mAdapter = new InstitutionAdapter(getActivity(), mInstitutionList);

        mListView.setAdapter(mAdapter);
    }

    public void update(List<Institution> list, LatLng myLocation, float zoom) {
        // Without a map the list is kept for onMapReady to draw.
        myInstitutions = list;
        myLatLng = myLocation;
        myZoom = zoom;
        if (mMap != null) {
            mMap.clear();
            mMarkerHashMap.clear();
            addMarkersToMap(myInstitutions, myLatLng, myZoom);
        }
    }

    private void addMarkersToMap(List<Institution> list, LatLng myLocation, float zoom) {
        // Nothing is drawn without a map or without institutions, so the camera stays where it
        // was.
        if (mMap == null || list == null || list.isEmpty())
            return;

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng latLng = list.get(0).getLatLng();
        if (latLng != null) {
            // Jumps first to the first institution at the given zoom, so the map shows something
            // before it has loaded.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        }

        for (Institution institution : list) {
            builder.include(institution.getLatLng());
            Marker marker = mMap.addMarker(new MarkerOptions().position(institution.getLatLng()).title(
                    institution.getDistance()).icon(
                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            mMarkerHashMap.put(marker, institution);
        }

        if (myLocation != null) {
            // Own position joins the bounds so that both it and the markers fit.
            builder.include(myLocation);
        }

        // Fitting the bounds waits for the map to load, since newLatLngBounds without a size needs
        // the map's layout. The padding is 50 px and the zoom is capped at 17, so a single
        // institution near the user is not shown at maximum zoom.
        mMap.setOnMapLoadedCallback(()->
        {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                final CameraPosition cameraPosition = mMap.getCameraPosition();
                if (cameraPosition.zoom > 17f) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, 17f));
                }
        });

        // The my-location layer is enabled only when fine location permission is granted, because
        // the call requires it.
        if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Tapping the selected marker again, or another marker at the same position, returns true.
        // That consumes the tap and leaves the list and the info window as they are.
        if (mSelectedMarker != null &&
                marker.getPosition().equals(mSelectedMarker.getPosition())) {
            return true;
        } else {
            mSelectedMarker = marker;
        }

        Institution institution = mMarkerHashMap.get(marker);

        mInstitutionList.clear();

        // A marker with no recorded institution leaves the list empty.
        if (institution != null) {
            for (Institution item : myInstitutions) {
                // Several institutions can share one location, so all of them are listed for a
                // single marker.
                if (item.hasSameLocation(institution)) {
                    mInstitutionList.add(item);
                }
            }
        }

        mAdapter.notifyDataSetChanged();

        // Returning false lets the map apply its default marker behaviour: it shows the info
        // window and moves the camera to the marker.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mSelectedMarker = null;
        mInstitutionList.clear();
        mAdapter.notifyDataSetChanged();
    }
}
