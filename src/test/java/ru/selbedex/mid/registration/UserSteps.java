package ru.selbedex.mid.registration;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.registration.ConfirmPhoneNumberActivity;
import ru.selbedex.mid.ui.registration.PhoneNumberRegistrationActivity;

/** What a user does on the way to the registration jobs, through the app's own screens. */
abstract class UserSteps extends AppTest {

    /** Taps the view once it is on screen. */
    void tap(String textOrId) throws Exception {
        device.waitFor(textOrId);
        Device.tap(textOrId);
        device.settle(100);
    }

    /** From the launcher to the registration form, once ServiceRegistration has the user token. */
    String openForm() throws Exception {
        device.launch();
        device.answerPermissions(true);
        device.waitFor("user token", () -> User.getUserInfo() != null && User.getUserInfo().getUserToken() != null);
        tap("accept_terms_checkbox");
        tap("btnAgreeTerms");
        tap("cbAgree");
        tap("btnAgree");
        return User.getUserInfo().getUserToken();
    }

    /** A new user registers with the least the form takes and comes to phone registration. */
    String register() throws Exception {
        String token = openForm();
        fillForm();
        return token;
    }

    /** The least the form takes, then on to phone registration. */
    void fillForm() throws Exception {
        Device.type("etLastName", "Иванов");
        Device.type("etFirstName", "Иван");
        tap("cbPatronymic");
        Device.type("etFirstRegBirthday", "05031990");
        tap("cbNoPassport");
        tap("btnFinish");
        device.waitFor("phone registration", () -> device.top() instanceof PhoneNumberRegistrationActivity);
    }

    /** Asks a code for the phone and types the one the backend's SMS stand-in sent. */
    void confirm(String phone) throws Exception {
        requestCode(phone);
        device.waitFor("code screen", () -> device.top() instanceof ConfirmPhoneNumberActivity);
        Device.type("etCode", Backend.lastCode(phone));
        tap("btnSendCode");
    }

    void requestCode(String phone) throws Exception {
        Device.type("etNumber", phone);
        tap("btnGetCode");
    }

    /** On home: automatic updates, then the reference sync the home screen offers. */
    void syncFromHome() throws Exception {
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        tap("Автоматически");
        tap("Обновить");
        device.waitFor("countries", () -> !CountrySimple.getAllCountries().isEmpty());
        tap("ОК");
    }
}
