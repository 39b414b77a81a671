/*
 * Robolectric UI tests for the information hub, the country directory and the articles behind
 * them, all fed from the JSON held in Backend.data. Each test first runs the app's own sync screen
 * so the local database is filled, then opens the hub and drives it by visible text or view id
 * through Device. Some tests add entries to Backend.data before that sync and take them out again
 * in a finally block. One test changes Турция's time and puts it back the same way. rows(), html()
 * and turkey() read the list, the last WebView page and the live backend entry for the assertions.
 */
package ru.selbedex.mid.ui.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.ItemsAdapter;
import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.db.model.country.Country;
import ru.selbedex.mid.db.model.country.CountryInfo;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.BaseActivity;
import ru.selbedex.mid.ui.VideoActivity;
import ru.selbedex.mid.ui.settings.SettingsConnectionActivity;
import ru.selbedex.mid.ui.settings.SynchronizeActivity;

public class InformationTest extends AppTest {
    /**
     * The assertions append file names straight onto this path with no separator, so expected
     * image sources are built as files + "photo_th.png".
     */
    private final String files = BaseActivity.getStoragePath(Device.app(), "files");

    /** The app's own sync with updates on, then the hub without its first-visit prompt. */
    private void syncAndOpenHub() throws Exception {
        // commit() writes synchronously, so the value is in place before the sync screen reads it;
        // the last test shows that 0 makes the start button refuse with update_is_disabled2.
        Device.app().getSharedPreferences("ru.selbedex.mid.Prefs", 0).edit().putInt("TypeConnection", 2).commit();
        device.start(new Intent(Device.app(), SynchronizeActivity.class));
        // The sync screen closes itself when done, and the empty stack is the sign that the
        // database is filled.
        device.waitFor("sync", () -> device.top() == null);
        MySharedPreferences.setShowInformationAlert(Device.app(), false);
        device.start(new Intent(Device.app(), InformationActivity.class));
    }

    /**
     * Runs a full sync and opens the hub, then enters the directory through its hub row.
     */
    private void openDirectory() throws Exception {
        syncAndOpenHub();
        Device.tap("Справочник стран");
        device.waitFor("directory", () -> device.top() instanceof InformationCountryActivity);
    }

    /**
     * Reads every adapter item, not only the laid-out children, and sorts them so assertions can
     * compare against an alphabetical string whatever order the adapter uses.
     */
    private static List<String> rows() {
        ListView list = (ListView) Device.find("listView");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(list.getItemAtPosition(i).toString());
        Collections.sort(names);
        return names;
    }

    private static String html() {
        // The shadow keeps the arguments of the last loadDataWithBaseURL call, and its data field
        // is the HTML string the article screen built.
        return shadowOf((WebView) Device.find("contentView")).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Returns the backend's own object, not a copy, so a property changed on it is what the next
     * sync receives.
     */
    private static JsonObject turkey() {
        for (JsonElement country : Backend.data.getAsJsonArray("countries"))
            if (country.getAsJsonObject().get("name").getAsString().equals("Турция"))
                return country.getAsJsonObject();
        throw new AssertionError("no Турция in the backend's data");
    }

    private static boolean shows(String text) {
        // Matches a substring of the whole screen text, so part of a phrase is enough.
        return Device.screen().contains(text);
    }

    @Test
    public void hubShowsFixedRowsAndCategoriesThenListsAndAnArticleWithGalleryAndVideo() throws Exception {
        JsonArray categories = Backend.data.getAsJsonArray("category");
        // Category 12 hangs under parent 1, which shows it under "Советы выезжающим", and 121 is
        // its child article with one gallery image and one video; the parser is lenient, so single
        // quotes are accepted.
        JsonArray added = JsonParser.parseString("[{'id':12,'parent_id':1,'type':0,'name':'Страховка','content':'','status':1,'position':2,'icon':'','key':'','changed':1735689600},"
                + "{'id':121,'parent_id':12,'type':0,'name':'Медицинская страховка','content':'<p>Полис на всё время поездки.</p>','status':1,'position':1,'icon':'','key':'','changed':1735689600,"
                + "'gallery':[{'id':1201,'name':'Полис','url':'/files/photo_th.png'}],'video':[{'id':1202,'name':'Как купить полис','url':'/files/clip.mp4','image':'/files/clip.png'}]}]").getAsJsonArray();
        categories.addAll(added);
        // Removing the cached image first lets the isFile check after the article prove the image
        // was saved again.
        new File(files, "photo_th.png").delete();
        try {
            syncAndOpenHub();
        } finally {
            // The additions are only needed for the sync, so they come out right after it and
            // later tests see the backend data unchanged.
            added.forEach(categories::remove);
        }
        ItemsAdapter hub = (ItemsAdapter) ((ListView) Device.find("lvInformation")).getAdapter();
        // The hub rows are fixed: the count check below stays at six even with a category added,
        // because new categories appear one level down.
        String[] names = {"Список учреждений", "Справочник стран", "Юридическая помощь за границей РФ", "Советы выезжающим", "Первая помощь", "Чрезвычайные ситуации"};
        int[] icons = {R.drawable.information_list_instututions_icon, R.drawable.information_list_countries_icon, R.drawable.information_list_legal_aid_icon,
                R.drawable.information_list_tips_icon, R.drawable.information_list_firsthelp_icon, R.drawable.information_list_emergency_icon};
        assertEquals(names.length, hub.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], hub.getItem(i).getName());
            assertEquals(icons[i], hub.getItem(i).getIconId());
        }

        Device.tap("Советы выезжающим");
        device.waitFor("category list", () -> shows("Документы в поездку") && shows("Страховка"));
        Device.tap("Страховка");
        device.waitFor("deeper list", () -> shows("Медицинская страховка"));
        Device.tap("Медицинская страховка");
        device.waitFor("article", () -> device.top() instanceof InformationCategoryItemActivity);
        // The article HTML is the content followed by one img tag per gallery entry, whose src is
        // the local file named after the url's last segment and whose title is the entry's name.
        assertTrue(html().contains("<p>Полис на всё время поездки.</p><img src='" + files + "photo_th.png' title='Полис'/>"));
        assertTrue(new File(files, "photo_th.png").isFile());

        // The video gallery comes a second after the page has loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.waitFor("video thumbnail", () -> shows("Как купить полис"));
        View caption = Device.find("Как купить полис");
        // The thumbnail is the sibling just before the caption in the gallery row, and its first
        // child receives the click.
        ViewGroup gallery = (ViewGroup) caption.getParent();
        ((ViewGroup) gallery.getChildAt(gallery.indexOfChild(caption) - 1)).getChildAt(0).performClick();
        device.waitFor("video", () -> device.top() instanceof VideoActivity);
        // Only the suffix is checked because the data holds a relative url that is joined to a
        // base before it reaches the player.
        assertTrue(device.top().getIntent().getStringExtra("EXTRAS_VIDEO_LINK").endsWith("/files/clip.mp4"));
    }

    @Test
    public void directoryDownloadsTheSelectedCountriesAndShowsThemWithFlagsAndTheirArticle() throws Exception {
        // Deleted so the isFile check after the download shows the country's image was fetched.
        new File(files, "photo_tr.png").delete();
        openDirectory();
        assertEquals("[Россия, Таиланд, Турция]", rows().toString());
        // The first row checked, then a search that shows another country in its place.
        ListView list = (ListView) Device.find("listView");
        // other is always a different country from first: if first is "Турция" the search uses
        // "Ро", otherwise it uses "Ту".
        String first = list.getItemAtPosition(0).toString(), other = first.equals("Турция") ? "Россия" : "Турция";
        Device.tap(first);
        Device.type("inputSearch", other.substring(0, 2));
        // With the two-letter prefix, exactly one row stays laid out.
        device.waitFor("search", () -> list.getChildCount() == 1);
        // The first country is checked but filtered out of view, yet it still enables the start
        // button.
        assertTrue(Device.find("btnStartUpdate").isEnabled());
        Device.tap(other);
        // Clearing the search brings back the full list before the lifecycle round trip.
        Device.type("inputSearch", "");
        // The user leaves the app briefly and comes back: the checked rows still count.
        ActivityController<? extends Activity> directory = device.stack.get(device.stack.size() - 1);
        directory.pause().stop();
        directory.restart().resume();
        assertTrue(Device.find("btnStartUpdate").isEnabled());
        Device.tap("btnStartUpdate");
        device.waitFor("sizes", () -> shows("Общий объем загрузки"));
        ViewGroup sizes = (ViewGroup) Device.find("llInformationSize");
        String names = "";
        // i takes 0 and 2, so the first TextView of children 0 and 2 is read, one per selected
        // country; either order is accepted below.
        for (int i = 0; i < 4; i += 2)
            names += ((TextView) ((ViewGroup) sizes.getChildAt(i)).getChildAt(0)).getText() + ",";
        assertTrue(names.equals("Россия,Турция,") || names.equals("Турция,Россия,"));

        Device.tap("button_download");
        // After the download the directory comes back on its downloaded tab with just the two
        // chosen countries.
        device.waitFor("downloaded tab", () -> device.top() instanceof InformationCountryActivity && rows().size() == 2);
        assertEquals("[Россия, Турция]", rows().toString());
        assertEquals(2, CountryInfo.getCountryDownloadListWithStatus(Country.getAllCountries(false)).size());
        // The first gallery image stored for Турция's id under type "country" is named "Стамбул".
        assertEquals("Стамбул", Link.getGalleryImages(turkey().get("id").getAsInt(), "country").get(0).getName());
        assertTrue(new File(files, "photo_tr.png").isFile());
        // Row 1's icon turns into a BitmapDrawable only once the flag has loaded, so this waits
        // for that rather than checking at once.
        device.waitFor("flags", () -> ((ImageView) ((ListView) Device.find("listView")).getChildAt(1).findViewById(R.id.iconView)).getDrawable() instanceof BitmapDrawable);

        Device.tap("Россия");
        device.waitFor("article", () -> device.top() instanceof InformationCountryItemActivity);
        assertTrue(html().contains("<h1>Россия</h1><p>Единый номер экстренных служб: 112.</p><img src='" + files + "photo_ru.png' title='Москва'/>"));
        assertTrue(shows("О России"));
        Device.tap("linkButton");
        device.waitFor("menu", () -> shows("Скопировать адрес"));
        Device.tap("Скопировать адрес");
        ClipboardManager clipboard = Device.app().getSystemService(ClipboardManager.class);
        // The copy item puts the country's link address on the clipboard as plain text.
        assertEquals("https://www.example.org/consular/ru", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Device.tap("linkButton");
        device.waitFor("menu", () -> shows("Перейти на сайт\n"));
        Device.tap("Перейти на сайт");
        device.settle(100);
        // The last intent sent out of the app is the browser request, carrying ACTION_VIEW with
        // the same address as data.
        Intent site = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/consular/ru", site.getAction() + " " + site.getData());
    }

    @Test
    public void aNewerReferenceDateIsOfferedForUpdateAndADownloadedCountryCanBeDeleted() throws Exception {
        openDirectory();
        Device.tap("Турция");
        // With only Турция checked, its download leaves one stored row.
        Device.tap("btnStartUpdate");
        device.waitFor("sizes", () -> shows("Общий объем загрузки"));
        Device.tap("button_download");
        device.waitFor("Турция stored", () -> device.top() instanceof InformationCountryActivity && rows().size() == 1);
        JsonObject turkey = turkey();
        // now in seconds plus 60 is later than the time stored at download, so Турция looks
        // changed to the directory.
        long changed = turkey.get("changed").getAsLong(), newer = System.currentTimeMillis() / 1000 + 60;
        turkey.addProperty("changed", newer);
        try {
            // Two finish calls close the directory and the hub, so openDirectory rebuilds both
            // after a fresh sync that carries the newer time.
            device.top().finish();
            device.settle(100);
            device.top().finish();
            device.settle(100);
            openDirectory();
            device.waitFor("update offer", () -> shows("Для загруженных стран доступны обновления. Обновить?"));
            Device.tap(Device.app().getString(R.string.ok));
            // After OK the stored country stops being new, which marks the update as done.
            device.waitFor("updated", () -> device.top() instanceof InformationCountryActivity
                    && !CountryInfo.getCountryDownloadListWithStatus(Country.getAllCountries(false)).get(0).isNew());
        } finally {
            // The original time goes back even if the wait fails, so other tests see the data
            // unchanged.
            turkey.addProperty("changed", changed);
        }
        device.settle(100);
        assertFalse(shows("доступны обновления"));
        assertEquals("[Турция]", rows().toString());

        // Удалить removes the stored country once Да confirms it, leaving the downloaded tab and
        // the stored list empty.
        Device.tap("Удалить");
        Device.tap("Да");
        device.settle(100);
        assertTrue(rows().isEmpty());
        assertTrue(CountryInfo.getCountryDownloadListWithStatus(Country.getAllCountries(false)).isEmpty());
        // This button goes back to the full list of the three backend countries.
        Device.tap("btnDownloadMore");
        assertEquals("[Россия, Таиланд, Турция]", rows().toString());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void startIsRefusedWithUpdatesOffOrMoreThanTenCountries() throws Exception {
        JsonArray countries = Backend.data.getAsJsonArray("countries");
        JsonArray added = new JsonArray();
        // Eight copies of the first country get ids 900 to 907 and their own names, which with the
        // three original countries gives 11 rows.
        for (int i = 0; i < 8; i++) {
            JsonObject country = countries.get(0).getAsJsonObject().deepCopy();
            country.addProperty("id", 900 + i);
            country.addProperty("name", "Страна " + i);
            added.add(country);
        }
        countries.addAll(added);
        try {
            openDirectory();
        } finally {
            added.forEach(countries::remove);
        }
        assertEquals(11, rows().size());
        for (String name : rows())
            Device.tap(name);
        Device.tap("btnStartUpdate");
        device.settle(100);
        // Eleven checked countries are over the limit of ten, so the start is refused with this
        // message.
        assertTrue(shows("Максимальное количество стран для одновременной загрузки не более 10."));
        Device.tap("OK");

        // With the connection type at 0, the same button shows the updates-disabled dialog, and
        // its OK leads to the connection settings.
        Device.app().getSharedPreferences("ru.selbedex.mid.Prefs", 0).edit().putInt("TypeConnection", 0).commit();
        Device.tap("btnStartUpdate");
        device.settle(100);
        assertTrue(shows(Device.app().getString(R.string.update_is_disabled2)));
        Device.tap(Device.app().getString(R.string.ok));
        device.waitFor("connection settings", () -> device.top() instanceof SettingsConnectionActivity);
    }
}
