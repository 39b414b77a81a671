/*
 * Tests the news screens for a new user who reaches them through openNews: the list order for all
 * countries and for one chosen country, stored news with no server or network, the agencies list
 * and its site links, and that late request failures after news has closed are ignored. Tests that
 * stop the backend restart it in a finally block on the port of BuildConfig.ServerUrl with the
 * stub data, so the later steps and tests find it running.
 */
package ru.selbedex.mid.ui.news;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import java.net.URI;
import java.nio.file.Paths;

import org.junit.Test;

import backend.Backend;
import ru.selbedex.mid.BuildConfig;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.fragment.NewsListFragment;
import ru.selbedex.mid.ui.fragment.NewsNotificationFragment;
import ru.selbedex.mid.ui.settings.SettingsLocationCountryListActivity;

public class NewsListTest extends NewsAppTest {

    @Test
    public void newsOfTheChosenCountryComeNewestFirstAndOpen() throws Exception {
        openNews();
        // Both columns are checked row by row, so each of the first three titles must sit beside
        // its own country.
        assertEquals(asList("Фестиваль фонарей", "Лесные пожары в Турции", "Электронные визы"), column(R.id.title).subList(0, 3));
        assertEquals(asList("Таиланд", "Турция", "Россия"), column(R.id.location).subList(0, 3));
        chooseCountry("Турция");
        // Choosing a country reloads the list, so the test waits for Turkey's first article to
        // reach the top before it reads the rows.
        device.waitFor("news of Turkey", () -> column(R.id.title).indexOf("Лесные пожары в Турции") == 0);
        assertEquals(asList("Лесные пожары в Турции", "Праздничные дни в Турции", "Выездной приём в Анталье"), column(R.id.title).subList(0, 3));
        Device.tap("Праздничные дни в Турции");
        device.waitFor("article", () -> device.top() instanceof NewsItemActivity);
        assertTrue(Device.page(device.top().findViewById(R.id.contentView)).contains("Консульство не работает 1-3 апреля."));
    }

    @Test
    public void withoutServerOrNetworkTheStoredNewsShow() throws Exception {
        openNews();
        Backend.stop();
        try {
            // With the backend stopped, the pull-to-refresh request fails, and the connection
            // error must be dismissed before the rows are read.
            Device.pull("swipe_refresh_layout");
            tapWhenShown(device.top().getString(R.string.errorConnect));
            tapWhenShown("OK");
            // The rows loaded before the failure are still shown.
            assertEquals(asList("Фестиваль фонарей", "Лесные пожары в Турции"), column(R.id.title).subList(0, 2));
        } finally {
            Backend.start(URI.create(BuildConfig.ServerUrl).getPort(), Paths.get("stubs/backend/data.json"));
        }
        // Going offline and reopening news checks that the stored rows load with no network, and
        // that choosing a country still filters them.
        device.online(false);
        device.top().onBackPressed();
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        Device.tap("Новости");
        device.waitFor("stored news", () -> device.top() instanceof NewsActivity && column(R.id.title).indexOf("Фестиваль фонарей") == 0);
        chooseCountry("Турция");
        device.waitFor("stored news of Turkey", () -> column(R.id.title).indexOf("Лесные пожары в Турции") == 0);
        assertEquals("Праздничные дни в Турции", column(R.id.title).get(1));
    }

    @Test
    public void agenciesComeUnderTheirHeadersWithIconsAndOpenTheirSites() throws Exception {
        openNews();
        Device.tap("Агентства");
        device.waitFor("agencies", () -> device.top() instanceof NewsAgencyActivity);
        String screen = Device.screen();
        // The screen text must hold the Russian header, then its agency, then the foreign header,
        // then its agencies in this order; ru >= 0 rules out a missing first header.
        int ru = screen.indexOf("ИНФОРМАЦИОННЫЕ АГЕНТСТВА РОССИИ:"), foreign = screen.indexOf("ЗАРУБЕЖНЫЕ ИНФОРМАГЕНСТВА:");
        assertTrue(screen, ru >= 0 && ru < screen.indexOf("Агентство новостей «Столица»") && screen.indexOf("Агентство новостей «Столица»") < foreign
                && foreign < screen.indexOf("Anadolu News") && screen.indexOf("Anadolu News") < screen.indexOf("Bangkok Daily"));
        ListView list = device.top().findViewById(R.id.lvAgency);
        // Icons arrive after the rows are drawn, so the test waits until both rows have a
        // drawable.
        device.waitFor("icons", () -> ((ImageView) list.getChildAt(1).findViewById(R.id.iconView)).getDrawable() != null
                && ((ImageView) list.getChildAt(3).findViewById(R.id.iconView)).getDrawable() != null);
        Device.tap("Anadolu News");
        // device.outside collects the intents that leave the app, so the newest one must be the
        // view intent for the tapped agency.
        device.waitFor("the site", () -> Intent.ACTION_VIEW.equals(device.outside.get(device.outside.size() - 1).getAction()));
        Intent site = device.outside.get(device.outside.size() - 1);
        assertEquals("https://news.example.org/tr", site.getDataString());
    }

    @Test
    public void failuresThatArriveAfterNewsClosedAreDropped() throws Exception {
        openNews();
        // Both fragments are kept so that their callbacks can still be handed to the service after
        // the news screen is closed.
        NewsListFragment list = FragmentManager.findFragment(device.top().findViewById(R.id.recycler_news));
        NewsNotificationFragment notifications = FragmentManager.findFragment(device.top().findViewById(R.id.lvNewsNotification));
        device.top().onBackPressed();
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        Backend.stop();
        try {
            // The requests the closed screen made fail late, as on a slow network.
            Service.getInstance(Device.app()).getNews(0, 0, list);
            Service.getInstance(Device.app()).getNewsNotification(notifications);
            // The wait gives the failing requests time to reach the closed screen's fragments.
            device.settle(500);
        } finally {
            Backend.start(URI.create(BuildConfig.ServerUrl).getPort(), Paths.get("stubs/backend/data.json"));
        }
        // If a late failure had opened a dialog or another screen, home would no longer be on top.
        assertTrue(device.top() instanceof MainActivity);
    }

    /**
     * Presses the country field on the news screen and taps the named country in the list it
     * opens; callers wait for the list to reload.
     */
    private void chooseCountry(String name) throws Exception {
        Device.press("sCountry");
        device.waitFor("countries", () -> device.top() instanceof SettingsLocationCountryListActivity);
        Device.tap(name);
    }
}
