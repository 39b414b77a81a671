/*
 * Exercises the registration form through the UI. A full registration must reach both the test
 * Backend and the local User. An empty or invalid form must show field errors and send nothing. A
 * resident abroad picks a country that the account screen later shows. A tap path through the
 * dialogs must lead to the birthday picker. Each test begins with UserSteps.openForm or register.
 */
package ru.selbedex.mid.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.ui.registration.PhoneNumberRegistrationActivity;
import ru.selbedex.mid.ui.registration.RegistrationItemActivity;

public class RegistrationActivityTest extends UserSteps {

    @Test
    public void newUserRegistersAndGoesOnToPhoneRegistration() throws Exception {
        String token = openForm();
        // openForm waits until the app holds a token, so the user already exists on the backend
        // before the form is sent.
        assertTrue(Backend.users.containsKey(token));
        Device.type("etLastName", "Иванов");
        Device.type("etFirstName", "Иван");
        Device.type("etPatronymic", "Петрович");
        Device.type("etFirstRegBirthday", "05031990");
        // Digits typed into the birthday field show as a dotted date.
        assertEquals("05.03.1990", field("etFirstRegBirthday").getText().toString());
        tap("selectBirthdayButton");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(1985, 6, 20);
        tap("OK");
        Device.type("etPassportNumber", "123456789");
        tap("btnFinish");

        device.waitFor("phone registration", () -> device.top() instanceof PhoneNumberRegistrationActivity);
        JsonObject person = Backend.users.get(token).person;
        assertEquals("Иван", person.get("firstname").getAsString());
        assertEquals("20.07.1985", person.get("birthday").getAsString());
        assertEquals("123456789", person.get("number_passport").getAsString());
        // With no country chosen, the sent country_id is 455.
        assertEquals(455, person.get("country_id").getAsInt());
        User user = User.getUserInfo();
        assertEquals("Петрович", user.getPatronymic());
        // The local birthday is in seconds: the same calendar's milliseconds divided by 1000, in
        // the default time zone.
        assertEquals(new GregorianCalendar(1985, 6, 20).getTimeInMillis() / 1000, (long) user.getBirthday());
        assertEquals(token, user.getUserToken());
    }

    @Test
    public void formShowsErrorsOnItsFieldsAndSendsNothing() throws Exception {
        String token = openForm();
        // Sending the empty form puts the notEmpty error on the four text fields and the birthday
        // error on the date.
        tap("btnFinish");
        String empty = Device.app().getString(R.string.notEmpty);
        for (String id : new String[]{"etLastName", "etFirstName", "etPatronymic", "etPassportNumber"})
            assertEquals(id, empty, field(id).getError().toString());
        assertEquals(Device.app().getString(R.string.notBirthdayCorrect), field("etFirstRegBirthday").getError().toString());

        Device.type("etLastName", "Иванов");
        Device.type("etFirstName", "Иван");
        tap("cbPatronymic");
        Device.type("etPassportNumber", "12345678");
        // Each date is wrong in one way: day 32, month 13, year 1899. Each one must keep the
        // birthday error.
        for (String date : new String[]{"32011990", "01131990", "01011899"}) {
            Device.type("etFirstRegBirthday", date);
            tap("btnFinish");
            assertEquals(date, Device.app().getString(R.string.notBirthdayCorrect), field("etFirstRegBirthday").getError().toString());
        }
        // Ticking cbPatronymic drops the patronymic error; the eight-digit passport number keeps
        // the format error until cbNoPassport is ticked.
        assertNull(field("etPatronymic").getError());
        assertEquals(Device.app().getString(R.string.error_wrong_format), field("etPassportNumber").getError().toString());
        tap("cbNoPassport");
        assertNull(field("etPassportNumber").getError());

        Device.type("etFirstRegBirthday", "05031990");
        tap("cbCountry");
        tap("btnFinish");
        // With a valid date but cbCountry ticked and no country chosen, the country message shows.
        // After a 300 ms settle the backend person still has no firstname, so nothing was sent.
        assertTrue(Device.shown(Device.app().getString(R.string.registration_country_empty)));
        device.settle(300);
        assertFalse(Backend.users.get(token).person.has("firstname"));
    }

    @Test
    public void residentAbroadPicksCountryBeforeAnySyncAndTheAccountShowsIt() throws Exception {
        String token = openForm();
        tap("cbCountry");
        Device.press("sterritory");
        tap("Таиланд");
        fillForm();
        // Picking "Таиланд" from sterritory makes the sent country_id 3.
        assertEquals(3, Backend.users.get(token).person.get("country_id").getAsInt());
        confirm("79120003001");
        tap("Нет");
        // "Автоматически" then "Позже" leaves the reference sync undone, so the account must show
        // the country before any sync.
        tap("Автоматически");
        tap("Позже");
        tap("Настройки");
        tap("Управление учётной записью");
        tap("Регистрационные данные");
        device.waitFor("account", () -> device.top() instanceof RegistrationItemActivity);
        assertEquals("Таиланд", ((TextView) Device.find("tvTerritory")).getText().toString());
    }

    @Test
    public void registeredUserWithoutAConfirmedPhoneOpensTheBirthdayPicker() throws Exception {
        register();
        // Each view is tapped once it appears. The taps lead from the phone screen through home
        // and the terms again to the form, where selectBirthdayButton must open a DatePickerDialog
        // that is showing.
        for (String view : new String[]{"btnSkip", "ОК", "Автоматически", "Позже", "Новости", "button_to_out_of_border", "Отмена",
                "accept_terms_checkbox", "btnAgreeTerms", "cbAgree", "btnAgree", "selectBirthdayButton"})
            tap(view);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private static EditText field(String id) {
        return (EditText) Device.find(id);
    }
}
