// Stand-in for Google Maps' SupportMapFragment (Play services are not here): an empty view whose GoogleMap keeps what the app gives it; getMapAsync answers once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : pending)
            callback.onMapReady(map);
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null)
            callback.onMapReady(map);
        else
            pending.add(callback);
    }
}
