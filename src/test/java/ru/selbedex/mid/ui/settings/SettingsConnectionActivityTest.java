package ru.selbedex.mid.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.db.RFDataHelper;
import ru.selbedex.mid.db.model.TypeUpdateDate;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.MainActivity;

public class SettingsConnectionActivityTest extends AppTest {
    private final SharedPreferences prefs = Device.app().getSharedPreferences("ru.selbedex.mid.Prefs", 0);

    /** A registered user from the launcher to home's update prompt, with automatic updates. */
    private void openUpdatePrompt() throws Exception {
        MySharedPreferences.setUserRegistered(Device.app(), true);
        MySharedPreferences.setAtLeastOneNumberConfirmed(Device.app(), true);
        device.launch();
        device.answerPermissions(true);
        device.waitFor("update mode dialog", () -> Device.screen().contains("Обновление справочников"));
        Device.tap("Автоматически");
        device.waitFor("update prompt", () -> Device.screen().contains("\"Справочник стран\""));
    }

    @Test
    public void syncFillsTheReferenceTablesThenFindsNothingNew() throws Exception {
        openUpdatePrompt();
        Device.tap("Обновить");
        device.waitFor("active countries", () -> device.top() instanceof MainActivity
                && Device.screen().contains("Доступные страны") && Device.screen().contains("Таиланд"));

        RFDataHelper db = DataHelperFactory.getRFDataHelper();
        for (Dao<?, ?> table : new Dao<?, ?>[]{db.getCountrySimplesDao(), db.getCountryDao(), db.getCategoryDao(),
                db.getEmergencyInfoDao(), db.getInstitutionDao(), db.getActiveCountriesDao(), db.getAgencyDao(),
                db.getDialingDao(), db.getInstitutionLegalDao(), db.getLegalAidDao()})
            assertTrue(table.getTableName(), table.countOf() > 0);
        for (String type : Backend.SYNC_TYPES)
            assertTrue(type, TypeUpdateDate.getLastUpdate(type) > 1);

        Device.tap("ОК");
        Device.tap("Настройки");
        device.waitFor("settings", () -> device.top() instanceof SettingsActivity);
        Device.tap("Настройки синхронизации");
        device.waitFor("connection", () -> device.top() instanceof SettingsConnectionActivity);
        Device.tap("agreeButton");
        device.waitFor("no updates", () -> "Нет доступных обновлений".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aServerErrorOnSyncShowsTheErrorNotTheUpdate() throws Exception {
        openUpdatePrompt();
        // The server fails while it builds the update and answers with an error.
        Backend.data.getAsJsonObject("activecountries").remove("changed");
        try {
            Device.tap("Обновить");
            device.waitFor("the error", () -> Device.shown(Device.app().getString(R.string.error_connect)));
            assertNotEquals(Device.app().getString(R.string.updated), ShadowToast.getTextOfLatestToast());
        } finally {
            Device.server(true);
        }
    }

    @Test
    public void modeSpinnerStoresTheModeAndOffRefusesToCheck() throws Exception {
        SettingsConnectionActivity screen = (SettingsConnectionActivity) device.start(
                new Intent(Device.app(), SettingsConnectionActivity.class));
        Spinner modes = screen.findViewById(R.id.sTypeConnection);
        device.settle(100);
        modes.setSelection(1);
        device.waitFor("Wi-Fi stored", () -> prefs.getInt("TypeConnection", -1) == 1);
        assertTrue(Device.screen().contains(screen.getString(R.string.settings_wifi)));
        modes.setSelection(0);
        device.waitFor("off stored", () -> prefs.getInt("TypeConnection", -1) == 0);

        Device.tap("agreeButton");
        device.waitFor("refusal", () -> Device.screen().contains(screen.getString(R.string.update_is_disabled3)));
        Device.tap("ОК");
        device.online(false);
        Device.tap("agreeButton");
        assertEquals(screen.getString(R.string.check_connection), ShadowToast.getTextOfLatestToast());
    }
}
