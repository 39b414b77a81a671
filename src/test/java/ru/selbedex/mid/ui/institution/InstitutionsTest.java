/*
 * Robolectric UI tests for the institution screens: the list and map near a location fix, the list
 * by country, and the card with its mail, web, copy and call actions. syncAndOpenHub fills the
 * database through the sync screen and opens the hub; it is public and static because the legal
 * help test reuses it. Device.locate sets the fix before the screens ask for it, and
 * device.answerPermissions answers the permission prompt the tap raises. Intents sent to other
 * apps are read from device.outside, and tapAndSendOut returns the first one a tap adds.
 */
package ru.selbedex.mid.ui.institution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Institution;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.ContentActivity;
import ru.selbedex.mid.ui.information.InformationActivity;
import ru.selbedex.mid.ui.settings.SynchronizeActivity;

public class InstitutionsTest extends AppTest {

    /** The reference data from the app's own sync screen, then the "Полезная информация" hub. */
    public static void syncAndOpenHub(Device device) throws Exception {
        // commit() writes synchronously, so the sync screen reads this value when it starts.
        Device.app().getSharedPreferences("ru.selbedex.mid.Prefs", 0).edit().putInt("TypeConnection", 2).commit();
        device.start(new Intent(Device.app(), SynchronizeActivity.class));
        // The sync screen closes itself when done, leaving the stack empty.
        device.waitFor("sync", () -> device.top() == null);
        MySharedPreferences.setShowInformationAlert(Device.app(), false);
        device.start(new Intent(Device.app(), InformationActivity.class));
    }

    /** The institutions under the map after a tap on it at this point. */
    private String[] tapMapAt(double lat, double lng) throws Exception {
        // Returns the names in adapter order from the list under the map, or an empty array when
        // the tap finds nothing there.
        Device.tapMap(lat, lng);
        device.settle(100);
        ListView atSpot = (ListView) Device.find("lvInfo");
        String[] names = new String[atSpot.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((Institution) atSpot.getItemAtPosition(i)).getName();
        return names;
    }

    private void tapAndWait(String text, Class<?> screen) throws Exception {
        Device.tap(text);
        device.waitFor(screen.getSimpleName(), () -> screen.isInstance(device.top()));
    }

    /** The intent this tap sends to another app. */
    private Intent tapAndSendOut(String text) throws Exception {
        // The size before the tap is the index of the first new intent, so the intent from this
        // tap is returned even if more follow.
        int sent = device.outside.size();
        Device.tap(text);
        device.waitFor("intent from " + text, () -> device.outside.size() > sent);
        return device.outside.get(sent);
    }

    /** From the hub's institutions to the list near a fix in Saint Petersburg, once it shows the text. */
    private void openNearMeInSaintPetersburg(String shown) throws Exception {
        syncAndOpenHub(device);
        tapAndWait("Список учреждений", InformationInstitutionActivity.class);
        // The fix is set before the tap so the first location the list receives is this one.
        Device.locate(59.9, 30.3);
        Device.tap("Учреждения рядом со мной");
        device.answerPermissions(true);
        device.waitFor("list", () -> Device.shown(shown));
    }

    @Test
    public void nearMeListsAndMapsFollowsTheFixOpensTheCardAndOfflineShowsTheSavedCountry() throws Exception {
        // The full row text holds the distance from the fix, 4.49 км, followed by the address.
        openNearMeInSaintPetersburg("4.49 км Санкт-Петербург, ул. Примерная, 1");
        assertTrue(Device.shown("Россия") && Device.shown("Представительство МИД России в Санкт-Петербурге"));

        Device.tap("На карте");
        assertEquals("Представительство МИД России в Санкт-Петербурге", String.join(",", tapMapAt(59.94, 30.31)));
        // A new fix in another country with as many institutions redraws the map.
        Device.locate(13.75, 100.5);
        device.waitFor("Thailand", () -> Device.shown("Посольство России в Таиланде"));
        assertEquals("Посольство России в Таиланде", String.join(",", tapMapAt(13.73, 100.52)));
        ListView atSpot = (ListView) Device.find("lvInfo");
        // A click on the first row under the map opens that institution's card.
        atSpot.performItemClick(atSpot.getChildAt(0), 0, 0);
        device.waitFor("card", () -> device.top() instanceof InformationInstitutionMidItemActivity);
        assertEquals("Посольство России в Таиланде", ((TextView) device.top().findViewById(R.id.name)).getText().toString());

        // Closing the card and then the screen under it returns to the choice between near me and
        // by country.
        device.top().finish();
        device.settle(100);
        device.top().finish();
        device.waitFor("choice", () -> device.top() instanceof InformationInstitutionActivity);
        device.online(false);
        Device.tap("Учреждения рядом со мной");
        // Offline, the list comes from the institutions saved for the last fix's country, Таиланд,
        // and a toast asks the user to check the connection.
        device.waitFor("stored list", () -> Device.shown("Посольство России в Таиланде") && Device.shown("Таиланд"));
        assertEquals(Device.app().getString(R.string.check_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningTheGpsOffWhileLocatingAsksToTurnItOn() throws Exception {
        openNearMeInSaintPetersburg("Представительство МИД России в Санкт-Петербурге");
        String gpsOff = Device.app().getString(R.string.GPS_off);
        ShadowLocationManager gps = shadowOf(Device.app().getSystemService(LocationManager.class));
        // Switching the GPS provider off while the list is locating makes the screen ask to turn
        // it on.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.waitFor(gpsOff);
        Device.tap(Device.app().getString(R.string.turn_on));
        // Turning the provider back on after the tap makes the prompt go away.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.settle(100);
        assertFalse(Device.shown(gpsOff));
    }

    @Test
    public void leavingAndReturningWhileLocatingLeavesNoProgressDialog() throws Exception {
        syncAndOpenHub(device);
        // The permission is granted up front because this screen is built by hand and no prompt is
        // answered.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Device.locate(59.9, 30.3);
        // Built directly so the test controls every lifecycle step while the location is still
        // pending.
        ActivityController<InformationInstitutionItemActivity> list = Robolectric.buildActivity(InformationInstitutionItemActivity.class)
                .create().start().resume();
        // The user leaves the screen and comes back before the list has come.
        list.pause().stop().restart().resume().visible();
        // Put on the device stack like the screens device.start opens, so the Device helpers find
        // its views.
        device.stack.add(list);
        device.waitFor("list", () -> Device.shown("Представительство МИД России в Санкт-Петербурге"));
        assertFalse(Device.shown(Device.app().getString(R.string.locating)));
    }

    @Test
    public void byCountrySearchesAndShowsTheStoredInstitutionsOfThatCountry() throws Exception {
        syncAndOpenHub(device);
        tapAndWait("Список учреждений", InformationInstitutionActivity.class);
        tapAndWait("Учреждения по странам", InformationCountryListActivity.class);
        // The fix is set in Istanbul so the list shows distances from there.
        Device.locate(41.0, 28.97);
        Device.type("inputSearch", "тур");
        ListView countries = (ListView) Device.find("listView");
        // Both counts must be 1: the adapter is filtered and the list has also been laid out
        // again.
        device.waitFor("filtered", () -> countries.getCount() == 1 && countries.getChildCount() == 1);
        Device.tap("Турция");
        device.answerPermissions(true);
        device.waitFor("list", () -> Device.shown("Генеральное консульство России в Стамбуле"));
        assertEquals("Турция", device.top().getTitle().toString());
        // The distance before " км" is not fixed here, so only the unit and the address are
        // matched.
        assertTrue(Device.screen().contains(" км Стамбул, Истикляль, 443"));
        assertTrue(Device.shown("Посольство России в Турции"));
        assertFalse(Device.shown("Посольство России в Таиланде"));
        // A rotation recreates the screen: the pages the pager restores get the list again.
        device.stack.get(device.stack.size() - 1).recreate();
        device.waitFor("list after rotation", () -> Device.shown("Генеральное консульство России в Стамбуле"));
        Device.tap("На карте");
        assertEquals("Генеральное консульство России в Стамбуле", String.join(",", tapMapAt(41.03, 28.98)));
    }

    @Test
    public void cardShowsTheInstitutionAndMailsBrowsesCopiesCallsAndOpensLinks() throws Exception {
        syncAndOpenHub(device);
        // The card takes the institution id and the distance as a string, which it shows unchanged
        // as "352.24".
        device.start(new Intent(Device.app(), InformationInstitutionMidItemActivity.class)
                .putExtra("id", 2).putExtra("distance", "352.24"));
        for (String text : new String[]{"Посольство России в Турции", "Embassy of Russia in Turkey", "Анкара, Карьягды, 5",
                "Karyağdı Sk. 5, Çankaya, Ankara", "Пн-Пт 9:00-17:00", "Анкара, Центральная Анатолия", "352.24", "+905300000001", "Консульский отдел"})
            assertTrue(text, Device.shown(text));
        // No fax row is shown for this institution.
        assertFalse(Device.shown("Факс"));

        Intent chooser = tapAndSendOut("ankara@example.org");
        // Mail goes through a chooser whose inner intent carries the address as the
        // scheme-specific part of its data.
        assertEquals("ankara@example.org", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData().getSchemeSpecificPart());
        Device.tap("https://www.example.org/ankara");
        device.waitFor("web menu", () -> Device.shown("Скопировать адрес"));
        Device.tap("Скопировать адрес");
        assertEquals("https://www.example.org/ankara", Device.app().getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        Device.tap("https://www.example.org/ankara");
        device.waitFor("web menu", () -> Device.shown("Перейти на сайт"));
        assertEquals("https://www.example.org/ankara", tapAndSendOut("Перейти на сайт").getDataString());

        // The call needs the call permission, granted here, and then goes out as ACTION_CALL with
        // a tel: uri.
        Device.drag("+903120000003");
        device.answerPermissions(true);
        device.settle(50);
        Intent call = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+903120000003", call.getDataString());

        // "Дополнительно" opens the institution's extra text on a ContentActivity.
        tapAndWait("Дополнительно", ContentActivity.class);
        assertTrue(Device.shown("Приём по записи."));
    }
}
