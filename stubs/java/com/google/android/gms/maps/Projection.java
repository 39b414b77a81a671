// Stand-in for Google Maps' Projection: a plain linear (equirectangular) mapping between LatLng and map-view pixels for the current camera; 256 px span 360 degrees at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double pixelsPerDegree;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
    }

    static double zoomFor(double pixelsPerDegree) {
        return Math.log(pixelsPerDegree * 360 / 256) / Math.log(2);
    }

    public Point toScreenLocation(LatLng location) {
        // Latitude scales like longitude here, while Google Maps' Mercator projection stretches it
        // toward the poles.
        return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) * pixelsPerDegree),
                (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) / pixelsPerDegree,
                camera.target.longitude + (point.x - width / 2.0) / pixelsPerDegree);
    }
}
