package ru.selbedex.mid.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsHelpActivityTest extends AppTest {

    private void help(String row, Class<?> screen) throws Exception {
        if (!(device.top() instanceof SettingsHelpActivity))
            device.start(new Intent(Device.app(), SettingsHelpActivity.class));
        Device.tap(row);
        device.waitFor(row, () -> screen.isInstance(device.top()));
    }

    private void back() throws Exception {
        device.top().onBackPressed();
        device.waitFor("help", () -> device.top() instanceof SettingsHelpActivity);
    }

    @Test
    public void faqAndActiveCountriesComeFromTheSyncedReference() throws Exception {
        help("Справка", SettingsHelpActivity.class);
        device.waitFor("no help before a sync", () -> "Произошла ошибка. Попробуйте позже.".equals(ShadowToast.getTextOfLatestToast()));
        device.top().onBackPressed();
        device.waitFor("closed", () -> device.stack.isEmpty());

        Device.app().getSharedPreferences("ru.selbedex.mid.Prefs", 0).edit().putInt("TypeConnection", 2).commit();
        device.start(new Intent(Device.app(), SynchronizeActivity.class));
        device.waitFor("sync", () -> device.stack.isEmpty());

        help("Справка", SettingsHelpListActivity.class);
        Device.tap("Как добавить номер телефона?");
        device.waitFor("faq page", () -> device.top() instanceof SettingsHelpFaqActivity);
        assertTrue(Device.page(device.top().findViewById(R.id.webView)).contains("Откройте «Настройки»"));
        device.top().onBackPressed();
        device.waitFor("faq list", () -> device.top() instanceof SettingsHelpListActivity);
        back();
        help("Список стран эксплуатации", SettingsActiveCountries.class);
        assertTrue(Device.screen().contains("Россия\n  Таиланд\n  Турция"));
    }

    @Test
    public void policyAndPersonalPagesComeFromTheServerThenFromTheCache() throws Exception {
        for (String cache : new String[]{"info_policy_content.html", "info_personal_content.html"})
            new File(BaseActivity.getStoragePath(Device.app(), "files"), cache).delete();
        help("Политика конфиденциальности", SettingsHelpPolicyActivity.class);
        device.waitFor("policy", () -> Device.screen().contains("Данные, которые вы передаёте"));
        back();
        help("Согласие на обработку персональных данных", SettingsHelpPolicyActivity.class);
        device.waitFor("personal", () -> Device.screen().contains("Вы соглашаетесь на обработку"));
        assertFalse(Device.screen().contains("Данные, которые вы передаёте"));
        back();

        device.online(false);
        help("Политика конфиденциальности", SettingsHelpPolicyActivity.class);
        device.waitFor("cached policy", () -> Device.screen().contains("Данные, которые вы передаёте"));
    }

    @Test
    public void feedbackRefusesAnEmptyTextAndSendsAText() throws Exception {
        help("Ваш отзыв о приложении", SettingsHelpReviewActivity.class);
        EditText text = device.top().findViewById(R.id.etFeedback);
        Device.tap("btnSendFeedback");
        assertEquals(device.top().getString(R.string.notEmpty), text.getError().toString());

        Device.type("etFeedback", "Удобное приложение");
        Device.tap("btnSendFeedback");
        device.waitFor("sent", () -> Device.screen().contains("Ваш отзыв успешно отправлен"));
        assertEquals("Удобное приложение", Backend.feedbacks.get(Backend.feedbacks.size() - 1).get("text").getAsString());
        Device.tap("OK");
        device.waitFor("help", () -> device.top() instanceof SettingsHelpActivity);
    }

    @Test
    public void appUpdateStoresItsModeAndChecksTheVersion() throws Exception {
        help("Настройка обновления", SettingsHelpUpdateActivity.class);
        device.settle(100);
        ((Spinner) Device.find("sUpdate")).setSelection(1);
        device.waitFor("manual", () -> "2".equals(MySharedPreferences.getAppUpdateMode(Device.app())));
        Device.tap("btnUpdate");
        device.waitFor("current", () -> Device.screen().contains("Вы используете последнюю версию приложения"));
        Device.tap("OK");

        JsonObject android = Backend.data.getAsJsonObject("version").getAsJsonObject("android");
        String current = android.get("version").getAsString();
        android.addProperty("version", "2.1.0");
        try {
            Device.tap("btnUpdate");
            device.waitFor("offer", () -> Device.screen().contains("Доступна новая версия"));
        } finally {
            android.addProperty("version", current);
        }
        Device.tap("Да");
        Uri link = Uri.parse(android.get("url").getAsString());
        device.waitFor("store", () -> !device.outside.isEmpty() && link.equals(device.outside.get(device.outside.size() - 1).getData()));
    }
}
