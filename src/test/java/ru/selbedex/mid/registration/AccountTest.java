/*
 * Drives the account screens through the UI as a new user and checks what the test Backend and
 * local storage then hold. The first test registers two numbers and confirms the second from the
 * account screen. It then makes that number main, deletes a number, and fills the backend up to
 * five numbers to reach the limit message. The second test edits the personal data and deletes the
 * account. Both tests start with UserSteps.register, and each step waits for its screen or view
 * before going on.
 */
package ru.selbedex.mid.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Map;

import com.google.gson.JsonObject;

import org.junit.Test;

import backend.Backend;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.registration.ConfirmPhoneNumberActivity;
import ru.selbedex.mid.ui.registration.RegistrationItemActivity;

public class AccountTest extends UserSteps {

    @Test
    public void accountShowsThePhonesAndManagesThem() throws Exception {
        String token = register();
        confirm("79130001001");
        // "Да" agrees to add another number after the first is confirmed; the code for the second
        // is requested, then "Пропустить" leaves it unconfirmed.
        tap("Да");
        requestCode("79130001002");
        tap("Пропустить");
        syncFromHome();
        openAccount();
        // The confirmed number's row must read as the main number, and the skipped one's as not
        // confirmed.
        assertEquals("Основной номер", description("+7 (913) 000-10-01"));
        assertEquals("Номер не подтверждён", description("+7 (913) 000-10-02"));

        tap("Изменить");
        tap("Подтвердить");
        device.waitFor("code screen", () -> device.top() instanceof ConfirmPhoneNumberActivity);
        Device.type("etCode", Backend.lastCode("79130001002"));
        tap("btnSendCode");
        tap("ОК");
        // This is the backend's own map for the user, so later checks and waits see the changes
        // the app's requests make to it.
        Map<String, JsonObject> phones = Backend.users.get(token).phones;
        assertEquals(1, phones.get("79130001002").get("verified").getAsInt());

        tap("Изменить");
        tap("Сделать основным");
        tap("Да");
        device.waitFor("main set", () -> Device.shown(Device.app().getString(R.string.number_was_choosen_as_main)));
        assertEquals(1, phones.get("79130001002").get("main").getAsInt());
        tap("ОК");
        tap("Изменить");
        tap("Удалить");
        tap("Да");
        // Deleting a number must leave one entry in the backend map.
        device.waitFor("deleted", () -> phones.size() == 1);
        tap("ОК");

        // Numbers ending 3 to 6 go straight into the backend: the one left plus these four give
        // five. Going back and reopening the data screen reloads the list, and then the add-number
        // button must show the more-than-five message.
        for (int i = 3; i <= 6; i++)
            phones.put("7913000100" + i, phone("7913000100" + i));
        device.top().onBackPressed();
        tap("Регистрационные данные");
        device.waitFor("five phones", () -> Device.shown("+7 (913) 000-10-06"));
        tap("btnRegPhone");
        assertTrue(Device.shown(Device.app().getString(R.string.more_than_five_numbers)));
    }

    @Test
    public void userChangesTheDataThenDeletesTheAccount() throws Exception {
        String token = register();
        confirm("79130002001");
        tap("Нет");
        syncFromHome();
        openAccount();
        tap("Изменить данные");
        Device.type("etFirstName", "Пётр");
        // register already ticked cbNoPassport, so this tap unticks it and the passport number can
        // be typed.
        tap("cbNoPassport");
        Device.type("etPassportNumber", "123456789");
        tap("btnFinish");
        device.waitFor("new data", () -> device.top() instanceof RegistrationItemActivity
                && ((TextView) device.top().findViewById(R.id.tvFIO)).getText().toString().startsWith("Иванов Пётр"));
        // The new first name must reach the backend, and the passport number must be kept in the
        // local User.
        assertEquals("Пётр", Backend.users.get(token).person.get("firstname").getAsString());
        assertEquals("123456789", User.getUserInfo().getPassportNumber());

        device.top().onBackPressed();
        tap("Удалить мою учетную запись");
        tap("btnDeleteAccaunt");
        tap("Да");
        tap("Ок");
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        assertFalse(Backend.users.containsKey(token));
        // ServiceRegistration may already have got the new user a token: only that can be stored.
        User user = User.getUserInfo();
        assertTrue(user == null || user.getLastName() == null && !token.equals(user.getUserToken()));
        // Both registration flags are cleared, so "Мои поездки" must ask for registration again.
        assertFalse(MySharedPreferences.getUserRegistered(Device.app()));
        assertFalse(MySharedPreferences.getAtLeastOneNumberConfirmed(Device.app()));
        tap("Мои поездки");
        assertTrue(Device.shown(Device.app().getString(R.string.RegistrationNeededAlertDialogMessage)));
    }

    private void openAccount() throws Exception {
        tap("Настройки");
        tap("Управление учётной записью");
        tap("Регистрационные данные");
        // The list of numbers has loaded once the progress bar is gone.
        device.waitFor("phones", () -> device.top().findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** The description shown in the row of this phone number. */
    private static String description(String text) {
        // The number's view and its description share a parent row, and the description is looked
        // up there.
        View number = Device.find(text);
        return ((TextView) ((View) number.getParent()).findViewById(R.id.tvPhoneNumberDescription)).getText().toString();
    }

    /**
     * Builds a backend phone entry with the main and verified flags set to 0.
     */
    private static JsonObject phone(String number) {
        JsonObject phone = new JsonObject();
        phone.addProperty("phone", number);
        phone.addProperty("main", 0);
        phone.addProperty("verified", 0);
        return phone;
    }
}
