package ru.selbedex.mid.ui.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.NewsNotification;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.fragment.NewsNotificationFragment;

public class NewsNotificationTest extends NewsAppTest {

    @Test
    public void openingAnUnreadNotificationMarksItReadAndShowsItsText() throws Exception {
        openNews();
        Device.tap("Экстренная информация");
        device.waitFor("notifications", () -> Device.shown("Эвакуация с побережья"));
        TextView counter = device.top().findViewById(R.id.counter);
        assertEquals("4", counter.getText().toString());
        assertTrue(bold("Эвакуация с побережья"));
        Device.tap("Эвакуация с побережья");
        device.waitFor("notification", () -> device.top() instanceof NewsNotificationItemActivity);
        assertTrue(Device.page(device.top().findViewById(R.id.contentView)).contains("Следуйте к пунктам сбора."));
        assertTrue(Device.shown("Показать на карте"));
        device.top().onBackPressed();
        device.waitFor("badge 3", () -> device.top() instanceof NewsActivity && "3".contentEquals(counter.getText()));
        assertFalse(bold("Эвакуация с побережья"));
        assertTrue(bold("Изменение часов приёма"));
        assertEquals(asList(3), NewsNotification.getOldNews());
    }

    @Test
    public void notificationsThatArriveAfterNewsClosedAreStored() throws Exception {
        openNews();
        NewsNotificationFragment fragment = FragmentManager.findFragment(device.top().findViewById(R.id.lvNewsNotification));
        device.top().onBackPressed();
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        NewsNotification.deleteAll();
        // The answer to the request the closed screen made comes late, as on a slow network.
        Service.getInstance(Device.app()).getNewsNotification(fragment);
        device.waitFor("stored", () -> NewsNotification.getNumberOfNewsNotifications() == 4);
        device.settle(200);
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void theMapDrawsTheShapesListsTheMarkersAndGivesARouteItsDirections() throws Exception {
        shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String geo = "[{\"type\":\"point\",\"name\":\"Эпицентр\",\"data\":[{\"lat\":38.42,\"lng\":27.14}]},"
                + "{\"type\":\"line\",\"name\":\"Дорога\",\"data\":[{\"lat\":38.4,\"lng\":27.1},{\"lat\":38.45,\"lng\":27.2}]},"
                + "{\"type\":\"Polygon\",\"name\":\"Зона\",\"data\":[{\"lat\":38.5,\"lng\":27.0},{\"lat\":38.5,\"lng\":27.3},{\"lat\":38.3,\"lng\":27.3}]},"
                + "{\"type\":\"route\",\"name\":\"Путь эвакуации\",\"data\":[{\"lat\":38.35,\"lng\":27.05},{\"lat\":38.36,\"lng\":27.06}]}]";
        Activity map = device.start(new Intent(Device.app(), NewsNotificationMapActivity.class).putExtra("newsItemGeo", geo));
        device.settle(100);
        GoogleMap googleMap = ReflectionHelpers.getField(map, "mMap");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(googleMap, "polylines")).size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(googleMap, "polygons")).size());
        LatLng center = googleMap.getCameraPosition().target;
        assertTrue(center.latitude > 38.3 && center.latitude < 38.5 && center.longitude > 27.0 && center.longitude < 27.3);
        ListView list = map.findViewById(R.id.listView);
        assertEquals(3, list.getCount());
        assertEquals("Эпицентр", ((Marker) list.getItemAtPosition(0)).getTitle());
        Marker route = (Marker) list.getItemAtPosition(1);
        assertEquals("Путь эвакуации", route.getTitle());

        Device.tap("Путь эвакуации");
        assertEquals(route.getPosition(), googleMap.getCameraPosition().target);
        assertTrue(route.isInfoWindowShown());
        tapInfoWindowButton(map, googleMap, route);
        device.waitFor("directions", () -> !device.outside.isEmpty());
        assertTrue(device.outside.get(0).getDataString(), device.outside.get(0).getDataString().endsWith("&daddr=38.35,27.05"));

        Device.tap("Легенда");
        assertEquals(View.GONE, map.findViewById(R.id.llLegend).getVisibility());
        Device.tap("Легенда");
        assertEquals(View.VISIBLE, map.findViewById(R.id.llLegend).getVisibility());
    }

    @Test
    public void aMapWithoutShapesSaysErrorAndCloses() throws Exception {
        Activity map = device.start(new Intent(Device.app(), NewsNotificationMapActivity.class).putExtra("newsItemGeo", "[]"));
        device.settle(100);
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        assertTrue(map.isDestroyed());
        // Shapes of no known type, or with no points, give the map nothing to show either.
        ShadowToast.reset();
        map = device.start(new Intent(Device.app(), NewsNotificationMapActivity.class).putExtra("newsItemGeo",
                "[{\"type\":\"circle\",\"name\":\"Зона\",\"data\":[{\"lat\":38.42,\"lng\":27.14}]},{\"type\":\"point\",\"name\":\"Пункт\",\"data\":[]}]"));
        device.settle(100);
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        assertTrue(map.isDestroyed());
    }

    private static boolean bold(String text) {
        TextView view = (TextView) Device.find(text);
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    /** A finger on the info window's button, drawn above the marker where the map wrapper expects it. */
    private static void tapInfoWindowButton(Activity map, GoogleMap googleMap, Marker marker) {
        View wrapper = map.findViewById(R.id.map_relative_layout);
        View window = ReflectionHelpers.getField(wrapper, "mInfoWindow");
        View button = window.findViewById(R.id.btnShowRoute);
        Point at = googleMap.getProjection().toScreenLocation(marker.getPosition());
        float x = at.x - window.getWidth() / 2f + button.getLeft() + button.getWidth() / 2f;
        float y = at.y - window.getHeight() - NewsNotificationMapActivity.getPixelsFromDp(map, 59) + button.getTop() + button.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            wrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }
}
