// Stand-in for Google Maps' CameraUpdateFactory: camera moves to a point, a point and zoom, or bounds fitted into the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height) -> {
            LatLng sw = bounds.southwest;
            LatLng ne = bounds.northeast;
            // An empty span gives an infinite zoom, which the map clamps to its maximum.
            double pixelsPerDegree = Math.min(Math.max(width - 2 * padding, 1) / (ne.longitude - sw.longitude),
                    Math.max(height - 2 * padding, 1) / (ne.latitude - sw.latitude));
            return new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2),
                    (float) Projection.zoomFor(pixelsPerDegree));
        });
    }
}
