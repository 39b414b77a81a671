/*
 * Gives a view inside a map info window a pressed look and a click callback. onTouch tracks a
 * single press in mPressed. A down inside the view starts the press, an up inside ends it and
 * calls onClickConfirmed, and a move outside or a cancel ends it without a click. setMarker must
 * receive the marker whose window holds the view, otherwise the background changes are never
 * redrawn.
 */
package ru.selbedex.mid.extentions;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a map info window. The window is a picture redrawn by
 * showInfoWindow, so each background change redraws it. A press released inside the view confirms
 * the click.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View mView;
    private final Drawable mBackgroundNormal;
    private final Drawable mBackgroundPressed;
    private Marker mMarker;
    private boolean mPressed = false;

    public OnInfoWindowElemTouchListener(View view, Drawable backgroundNormal, Drawable backgroundPressed) {
        mView = view;
        mBackgroundNormal = backgroundNormal;
        mBackgroundPressed = backgroundPressed;
    }

    public void setMarker(Marker marker) {
        mMarker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The bounds are inclusive, in the view's own coordinates. For a 100 by 40 view, x of 100
        // still counts as inside, while x of 120 ends the press and skips the switch.
        boolean inside = event.getX() >= 0 && event.getX() <= mView.getWidth()
                && event.getY() >= 0 && event.getY() <= mView.getHeight();
        if (!inside) {
            endPress();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPress();
                break;
            case MotionEvent.ACTION_UP:
                if (endPress()) {
                    onClickConfirmed(mView, mMarker);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endPress();
                break;
        }
        // Every path returns false, which leaves the event to the view's own touch handling.
        return false;
    }

    private void startPress() {
        if (!mPressed) {
            mPressed = true;
            setBackground(mBackgroundPressed);
        }
    }

    /**
     * Returns whether a press was under way.
     */
    private boolean endPress() {
        if (!mPressed) {
            return false;
        }
        mPressed = false;
        setBackground(mBackgroundNormal);
        return true;
    }

    private void setBackground(Drawable background) {
        mView.setBackground(background);
        if (mMarker != null) {
            mMarker.showInfoWindow();
        }
    }

    protected abstract void onClickConfirmed(View v, Marker marker);
}
