package ru.selbedex.mid.extentions;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps the map so that touches on a shown info window reach that window's views. The map draws
 * the window as a picture above the marker, so the touch is moved into the window's own
 * coordinates: centred over the marker, its bottom bottomOffsetPx above the marker's point.
 */
public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap mMap;
    private int mBottomOffsetPx;
    private Marker mMarker;
    private View mInfoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPx) {
        mMap = map;
        mBottomOffsetPx = bottomOffsetPx;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        mMarker = marker;
        mInfoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (mMap != null && mMarker != null && mInfoWindow != null && mMarker.isInfoWindowShown()) {
            Point point = mMap.getProjection().toScreenLocation(mMarker.getPosition());
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(-point.x + mInfoWindow.getWidth() / 2f,
                    -point.y + mInfoWindow.getHeight() + mBottomOffsetPx);
            handled = mInfoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }
}
