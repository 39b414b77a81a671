/*
 * Drives the emergency-contacts settings screens end to end through the Device helper, and checks
 * both what the screen shows and what the fake Backend recorded under the signed-up user's token.
 * A test signs up, opens the contacts list, adds, edits and deletes contacts through the form, and
 * finally saves the sender name. The helpers depend on order: openContacts must run first, add
 * leaves from the list and comes back to it, and both sent overloads look up the Backend's
 * contacts by the token from User.getUserInfo, so they work only after sign-up. The second test
 * checks the form's validation messages and that a refused form reaches no Backend.
 */
package ru.selbedex.mid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.route.RoutesTest;
import ru.selbedex.mid.ui.settings.SettingsActivity;
import ru.selbedex.mid.ui.settings.SettingsContactsActivity;
import ru.selbedex.mid.ui.settings.SettingsNewContactsActivity;

public class ContactsTest extends AppTest {
    /**
     * Blocks until the top activity is an instance of the given class, using its simple name as
     * the wait's label.
     */
    private void await(Class<?> screen) throws Exception {
        device.waitFor(screen.getSimpleName(), () -> screen.isInstance(device.top()));
    }

    /**
     * Signs up through RoutesTest, then taps through Settings to the contacts list; every later
     * step in both tests assumes this list is on top.
     */
    private void openContacts() throws Exception {
        RoutesTest.signUp(device);
        Device.tap("Настройки");
        await(SettingsActivity.class);
        Device.tap("Контакты для экстренных сообщений");
        await(SettingsContactsActivity.class);
    }

    /** Types the fields given (a field left alone stays as it is) and taps save. */
    private static void fill(String name, String phone, String email) {
        // Pairs each form field's view name with its value; an empty value is not typed, so
        // fill("", "", "") only taps save, which is how the validation test submits an empty form.
        String[][] fields = {{"etContactName", name}, {"etContactPhone", phone}, {"etContactEmail", email}};
        for (String[] field : fields)
            if (!field[1].isEmpty())
                Device.type(field[0], field[1]);
        Device.tap("Сохранить");
    }

    private void add(String name, String phone, String email) throws Exception {
        Device.tap("Добавить контакт");
        await(SettingsNewContactsActivity.class);
        fill(name, phone, email);
        // Waits for the list screen and then for the name itself, since the list can be on top
        // before the new row shows.
        await(SettingsContactsActivity.class);
        device.waitFor(name, () -> Device.screen().contains(name));
    }

    /**
     * Contacts the Backend holds for the current user, keyed by integer; the token lookup needs a
     * signed-in user.
     */
    private static Map<Integer, JsonObject> sent() {
        return Backend.users.get(User.getUserInfo().getUserToken()).contacts;
    }

    /**
     * True when one stored contact matches all three fields exactly; the phone must be in the
     * formatted form the app sends, e.g. typed 79001112233 is stored as "+7 900 111-22-33", and an
     * omitted phone or email is compared as "".
     */
    private static boolean sent(String name, String phone, String email) {
        return sent().values().stream().anyMatch(c -> c.get("name").getAsString().equals(name)
                && c.get("phone").getAsString().equals(phone) && c.get("email").getAsString().equals(email));
    }

    @Test
    public void contactsAreAddedEditedAndDeletedAndTheSenderNameSaved() throws Exception {
        openContacts();
        // The three contacts cover phone only, email only, and both.
        add("Мама", "79001112233", "");
        add("Брат", "", "brat@example.org");
        add("Сестра", "79004445566", "sister@example.org");
        assertTrue(sent("Мама", "+7 900 111-22-33", "") && sent("Брат", "", "brat@example.org")
                && sent("Сестра", "+7 900 444-55-66", "sister@example.org"));

        Device.tap("Брат");
        await(SettingsNewContactsActivity.class);
        Device.type("etContactName", "Брат Коля");
        Device.tap("Сохранить");
        await(SettingsContactsActivity.class);
        // Changing only the name must keep the email and leave the count at three, so the edit
        // replaces the contact instead of adding one.
        device.waitFor("edited", () -> Device.screen().contains("Брат Коля") && sent("Брат Коля", "", "brat@example.org"));
        assertEquals(3, sent().size());

        ((View) Device.find("Мама").getParent().getParent()).findViewById(R.id.button_delete_contact).performClick();
        // Deletion asks for confirmation; the wait then needs both the row gone and the Backend
        // count down to two.
        Device.tap("Да");
        device.waitFor("deleted", () -> !Device.screen().contains("Мама") && sent().size() == 2);

        device.pressBack();
        await(SettingsActivity.class);
        Device.tap("Имя отправителя экстренных сообщений");
        // The sender-name entry opens SettingsContactsActivity as well, where etNameSend is typed;
        // the name must reach both local preferences and the Backend user's smsName.
        await(SettingsContactsActivity.class);
        Device.type("etNameSend", "Иван Петров");
        Device.tap("Сохранить");
        device.waitFor("name saved", () -> "Иван Петров".equals(MySharedPreferences.getNameSend(Device.app())));
        assertEquals("Иван Петров", Backend.users.get(User.getUserInfo().getUserToken()).smsName);
    }

    @Test
    public void contactFormRefusesNoNameShortPhoneBadEmailAndDuplicates() throws Exception {
        openContacts();
        add("Мама", "79001112233", "mama@example.org");
        Device.tap("Добавить контакт");
        await(SettingsNewContactsActivity.class);
        // An empty form gives a toast about the missing phone and email plus an error on the name
        // field.
        fill("", "", "");
        assertEquals("Необходимо ввести номер телефона или Email", ShadowToast.getTextOfLatestToast());
        assertEquals("Поле не должно быть пустым", error("etContactName"));
        // The phone of the existing contact is refused as a duplicate, and "mama@" fails the email
        // format check.
        fill("Тётя", "79001112233", "mama@");
        assertEquals("Контакт с таким номером уже существует", error("etContactPhone"));
        assertEquals("Неверный Email адрес", error("etContactEmail"));
        fill("", "", "mama@example.org");
        // The email of the existing contact is refused as a duplicate too.
        assertEquals("Контакт с таким Email уже существует", error("etContactEmail"));
        fill("", "7900", "");
        // Four digits is below the eleven-digit minimum.
        assertEquals("Номер телефона должен содержать не менее 11 цифр", error("etContactPhone"));
        // After a short settle the form must still be on top and the Backend must still hold only
        // the first contact, so none of the refused submissions was saved.
        device.settle(200);
        assertTrue(device.top() instanceof SettingsNewContactsActivity);
        assertEquals(1, sent().size());
    }

    /**
     * Returns the field's error text, or null when it has none, so a missing error fails the
     * assertEquals instead of throwing.
     */
    private static String error(String field) {
        CharSequence error = ((EditText) Device.find(field)).getError();
        return error == null ? null : error.toString();
    }
}
