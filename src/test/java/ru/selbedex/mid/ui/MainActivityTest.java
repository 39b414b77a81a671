/*
 * Exercises the home screen: getting to it as a new or a returning user, the update-mode dialog,
 * the counter badge, tiles that open their sections, the offer of a newer app version read from
 * the fake Backend, a deep link, double Back to exit, and the bottom tab bar. home() seeds shared
 * preferences so that startup lands straight on MainActivity. opens() taps a tile, waits for its
 * screen and backs out to home again, so several tiles can be checked in a row from the same home.
 */
package ru.selbedex.mid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.call.CallActivity;
import ru.selbedex.mid.ui.information.InformationActivity;
import ru.selbedex.mid.ui.news.NewsActivity;
import ru.selbedex.mid.ui.registration.RegistrationActivity;
import ru.selbedex.mid.ui.route.RoutesActivity;
import ru.selbedex.mid.ui.settings.SettingsActivity;
import ru.selbedex.mid.ui.settings.SettingsHelpReviewActivity;

public class MainActivityTest extends AppTest {

    /** A registered user with a confirmed phone who chose "no updates" on an earlier visit. */
    private MainActivity home() throws Exception {
        MySharedPreferences.setUserRegistered(Device.app(), true);
        MySharedPreferences.setAtLeastOneNumberConfirmed(Device.app(), true);
        MySharedPreferences.setMainActivityLaunchCounter(Device.app(), 1);
        // commit writes synchronously, so the value is stored before device.launch starts the app
        // and reads it.
        Device.app().getSharedPreferences("ru.selbedex.mid.Prefs", 0).edit().putInt("TypeConnection", 0).commit();
        device.launch();
        // Granting the permissions lets startup continue past the storage permission check.
        device.answerPermissions(true);
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        return (MainActivity) device.top();
    }

    private void opens(String tile, Class<?> screen) throws Exception {
        Device.tap(tile);
        device.waitFor(tile, () -> screen.isInstance(device.top()));
        // Back goes to the top activity directly, and the wait confirms home is on top before the
        // next tile is tapped.
        device.top().onBackPressed();
        device.waitFor("home", () -> device.top() instanceof MainActivity);
    }

    @Test
    public void newUserChoosesUpdateModeSeesBadgeAndOpensTiles() throws Exception {
        device.launch();
        device.answerPermissions(true);
        device.waitFor("registration", () -> device.top() instanceof RegistrationActivity);
        Device.tap("Я принимаю условия использования");
        Device.tap("btnAgreeTerms");
        // Skipping registration leads to the dialog that asks how directory updates should run.
        Device.tap("Пропустить");
        device.waitFor("update mode dialog", () -> Device.screen().contains("Обновление справочников"));
        Device.tap("Только по Wi-Fi");
        // Choosing Wi-Fi only must store 1 under TypeConnection, the same key home() sets to 0.
        device.waitFor("mode stored", () -> Device.app().getSharedPreferences("ru.selbedex.mid.Prefs", 0).getInt("TypeConnection", -1) == 1);
        TextView badge = device.top().findViewById(ru.selbedex.mid.R.id.counter);
        // The badge is fetched once and polled until visible; on this fresh start it must show 4.
        device.waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("4", badge.getText().toString());

        opens("Новости", NewsActivity.class);
        opens("Полезная информация", InformationActivity.class);
        opens("Экстренная связь", CallActivity.class);
        opens("Настройки", SettingsActivity.class);
        // Unlike the other tiles, this one first shows a prompt that is confirmed with OK.
        Device.tap("Мои поездки");
        Device.tap("ОК");
        // Phone registration sends a user who skipped the registration form back to it.
        device.waitFor("registration", () -> device.top() instanceof RegistrationActivity);
    }

    @Test
    public void confirmedUserOpensRoutesAndIsOfferedANewerVersion() throws Exception {
        // The version object in the Backend's shared data is edited in place, so the finally block
        // puts the old version back for later tests; with 2.1.0 set, the app must offer an update.
        JsonObject android = Backend.data.getAsJsonObject("version").getAsJsonObject("android");
        String current = android.get("version").getAsString();
        android.addProperty("version", "2.1.0");
        try {
            home();
            device.waitFor("update offer", () -> Device.screen().contains("Доступна новая версия"));
            Device.tap("Да");
            Uri link = Uri.parse(android.get("url").getAsString());
            // Accepting must send an intent to another app whose data is the url from the same
            // version object; only the latest entry in device.outside is checked.
            device.waitFor("browser", () -> link.equals(device.outside.get(device.outside.size() - 1).getData()));
        } finally {
            android.addProperty("version", current);
        }
        // Runs after the version is restored, still on home: a confirmed user reaches
        // RoutesActivity.
        opens("Мои поездки", RoutesActivity.class);
    }

    @Test
    public void deepLinkOpensFeedback() throws Exception {
        // A VIEW intent with this scheme must reach the feedback screen directly.
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mid.link.review:start")));
        device.waitFor("feedback", () -> device.top() instanceof SettingsHelpReviewActivity);
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity home = home();
        // The first Back only shows the exit message and keeps the activity open; the second
        // finishes it.
        device.pressBack();
        assertEquals(home.getString(ru.selbedex.mid.R.string.exitMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        device.pressBack();
        assertTrue(home.isFinishing());
    }

    @Test
    public void tabBarSwitchesSectionsAndMenuHidesIt() throws Exception {
        home();
        Device.tap("Новости");
        device.waitFor("news", () -> device.top() instanceof NewsActivity);
        View tabs = device.top().findViewById(ru.selbedex.mid.R.id.layout_navigation);
        Device.tap("Навигация");
        // Each tap on Навигация flips the tab bar between GONE and VISIBLE.
        assertEquals(View.GONE, tabs.getVisibility());
        Device.tap("Навигация");
        assertEquals(View.VISIBLE, tabs.getVisibility());
        Device.tap("Информация");
        device.waitFor("information", () -> device.top() instanceof InformationActivity);
        // The stack is cleared down to home: Back from the section returns to it.
        assertEquals(2, device.stack.size());
        assertTrue(device.stack.get(0).get() instanceof MainActivity);
    }
}
