/*
 * Covers phone number registration through the UI, and the app's handling of the test Backend's
 * answers. The tests confirm a number after a wrong code, leave the app from home with two backs,
 * and check the toasts shown for refused code requests. They also confirm a number with a code
 * typed on the phone screen itself. Each test begins with UserSteps.register and waits on the top
 * activity or the latest toast.
 */
package ru.selbedex.mid.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.registration.ConfirmPhoneNumberActivity;
import ru.selbedex.mid.ui.registration.PhoneNumberRegistrationActivity;
import ru.selbedex.mid.ui.route.RoutesActivity;

public class PhoneRegistrationTest extends UserSteps {

    @Test
    public void confirmedPhoneLeadsHomeWhereTheRoutesTileOpens() throws Exception {
        String token = register();
        // A seven-digit partial number must keep btnGetCode disabled.
        Device.type("etNumber", "7912000");
        assertFalse(Device.find("btnGetCode").isEnabled());
        requestCode("79120001001");
        device.waitFor("code screen", () -> device.top() instanceof ConfirmPhoneNumberActivity);
        Device.type("etCode", "0000");
        tap("btnSendCode");
        // A code other than the one sent must bring the wrong-code toast; the code the Backend
        // recorded for the number is then typed.
        device.waitFor("wrong code", () -> toast(R.string.reg_wrong_code));
        Device.type("etCode", Backend.lastCode("79120001001"));
        tap("btnSendCode");
        // "Нет" declines a second number; the only confirmed number must be both verified and main
        // on the backend.
        tap("Нет");

        JsonObject phone = Backend.users.get(token).phones.get("79120001001");
        assertEquals(1, phone.get("verified").getAsInt());
        assertEquals(1, phone.get("main").getAsInt());
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        tap("Не обновлять");
        tap("Мои поездки");
        device.waitFor("routes", () -> device.top() instanceof RoutesActivity);
    }

    @Test
    public void homeReachedFromRegistrationLeavesTheAppOnBackTwice() throws Exception {
        register();
        confirm("79120004001");
        tap("Нет");
        tap("Не обновлять");
        device.pressBack();
        device.pressBack();
        device.settle(100);
        // After two backs and a settle, the activity stack must be empty, so the app has closed
        // rather than gone back to the registration screens.
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void addPhoneAnswersShowTheirMessages() throws Exception {
        String token = register();
        confirm("79120002001");
        tap("Да");
        device.waitFor("second number", () -> device.top() instanceof PhoneNumberRegistrationActivity);
        // Asking again for the number just confirmed must bring the already-registered toast; each
        // wait is labelled with the answer code it expects.
        requestCode("79120002001");
        device.waitFor("704", () -> toast(R.string.phone_number_already_registered));

        requestCode("79120002002");
        device.waitFor("code screen", () -> device.top() instanceof ConfirmPhoneNumberActivity);
        device.top().onBackPressed();
        device.waitFor("phone screen", () -> device.top() instanceof PhoneNumberRegistrationActivity);
        // A second request for the same number soon after the first must bring the three-minute
        // limit toast.
        tap("btnGetCode");
        device.waitFor("702", () -> toast(R.string.new_code_limit_3_minutes));

        // An eight-digit number must bring the wrong-phone toast.
        requestCode("12345678");
        device.waitFor("701", () -> toast(R.string.wrong_phone));

        // Once the user is removed from the backend, the next request must show the user-not-found
        // text, compared literally, and the app must stay on the phone screen.
        Backend.users.remove(token);
        requestCode("79120002003");
        device.waitFor("705", () -> "Пользователь не найден: пройдите регистрацию".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(device.top() instanceof PhoneNumberRegistrationActivity);
    }

    @Test
    public void aCodeTypedOnThePhoneScreenConfirmsTheNumber() throws Exception {
        String token = register();
        requestCode("79120005001");
        device.waitFor("code screen", () -> device.top() instanceof ConfirmPhoneNumberActivity);
        device.top().onBackPressed();
        device.waitFor("phone screen", () -> device.top() instanceof PhoneNumberRegistrationActivity);
        // After going back from the code screen, the code is typed into the phone screen's own
        // etCode field.
        Device.type("etCode", Backend.lastCode("79120005001"));
        tap("btnSendCode");
        device.waitFor("home", () -> device.top() instanceof MainActivity);
        assertEquals(1, Backend.users.get(token).phones.get("79120005001").get("verified").getAsInt());
    }

    /**
     * Compares the resource text with the latest toast shown, whenever that toast appeared.
     */
    private static boolean toast(int text) {
        return Device.app().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }
}
