/*
 * Runs the emergency features from the call menu against the fake Backend: a long hold on the SOS
 * button to dial, the dialing-rule report after a failed call, a call-back with the location, an
 * incident message with photos, and messages to chosen contacts by SMS and e-mail. Every test
 * starts with openFromCallMenu, which launches the app, stores a registered user with a confirmed
 * phone, sets the location and operator, taps through to the requested row and grants permissions.
 * Intents the app sends to other apps collect in device.outside. sentOut waits for one with a
 * given action past a known count, and device.answer feeds back the result that app would return.
 */
package ru.selbedex.mid.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Contact;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.ServiceActivity;
import ru.selbedex.mid.ui.registration.RegistrationActivity;
import ru.selbedex.mid.ui.settings.SettingsNewContactsActivity;

/** Jobs 11-14: emergency call, call back, message with photos, emergency SMS and e-mail. */
public class CallTest extends AppTest {
    /**
     * Resolves a string resource through the app, so assertions follow the app's own texts.
     */
    private static String text(int id) {
        return Device.app().getString(id);
    }

    /**
     * The usual case, with a GPS fix.
     */
    private void openFromCallMenu(String row) throws Exception {
        openFromCallMenu(row, true);
    }

    /** A user in Bangkok on AIS with a confirmed phone, the GPS with or without a fix: from the launcher to the call menu's row. */
    private void openFromCallMenu(String row, boolean located) throws Exception {
        device.launch();
        device.answerPermissions(true);
        device.waitFor("registration", () -> device.top() instanceof RegistrationActivity);
        // The token must exist first, because the later Backend lookups go through the user record
        // and its token.
        device.waitFor("user token", () -> User.getUserInfo() != null && User.getUserInfo().getUserToken() != null);
        // What the registration form and the phone confirmation store.
        User.saveUser(new User("Иван", "Иванов", "", "", 631152000L, 1));
        MySharedPreferences.setUserRegistered(Device.app(), true);
        MySharedPreferences.setAtLeastOneNumberConfirmed(Device.app(), true);
        if (located)
            Device.locate(13.75, 100.5);
        // The operator code reappears split in the reports, as mcc "520" and mnc "01".
        Device.operator("52001", "AIS", "th");
        // Each label or view name is awaited before its tap, since most taps open a new screen or
        // dialog; the list accepts the terms, skips registration, picks automatic updates,
        // confirms, and opens Экстренная связь and then the requested row.
        for (String view : new String[]{"accept_terms_checkbox", "btnAgreeTerms", "btnSkipReg", "Автоматически", "Обновить",
                "ОК", "Экстренная связь", row}) {
            device.waitFor(view);
            Device.tap(view);
        }
        // The row's screen asks for its own permissions, which are granted here; the short settle
        // then lets it start.
        device.answerPermissions(true);
        device.settle(100);
    }

    /** The intent with this action that the app sends to another app after its first {@code since} ones. */
    private Intent sentOut(String action, int since) throws Exception {
        // Needs both more intents than since and this action on the latest one, so an earlier
        // intent with the same action is not taken for the new one.
        device.waitFor(action, () -> device.outside.size() > since
                && action.equals(device.outside.get(device.outside.size() - 1).getAction()));
        return device.outside.get(device.outside.size() - 1);
    }

    private String holdAndDial() throws Exception {
        // The count before the hold lets sentOut accept only a call placed by this hold.
        int since = device.outside.size();
        // 5100 ms is longer than the five-second hold the button needs; the 3000 ms holds
        // elsewhere are too short.
        Device.hold("sosButton", 5100);
        // The call permission is requested only after the hold, so the test waits for the request
        // before answering it.
        device.waitFor("call permission", () -> shadowOf(device.top()).getLastRequestedPermission() != null);
        device.answerPermissions(true);
        return sentOut(Intent.ACTION_CALL, since).getDataString();
    }

    /** Whether the emergency screen went on to call: its request is out or its answer asks to dial. */
    private boolean calling() {
        // Either sign counts, since a call can go through the coordinates request or straight to
        // the call permission prompt.
        return Device.screen().contains(text(R.string.request_send_coords_to_server))
                || shadowOf(device.top()).getLastRequestedPermission() != null;
    }

    @Test
    public void emergencyCallDialsTheServersNumberAndReportsTheDialingRule() throws Exception {
        openFromCallMenu("Экстренный звонок");
        Device.hold("sosButton", 3000);
        // Five more idle seconds after a 3000 ms hold must start nothing, so the timer needs the
        // touch to last, not only time since the press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(calling());
        // A touch that the system cancels (a parent takes the gesture over) is no hold either.
        View sos = Device.find("sosButton");
        // ACTION_DOWN followed by ACTION_CANCEL is a touch the system withdrew.
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(calling());

        // With the server up, the number dialed is the one the Backend supplies.
        assertEquals("tel:191", holdAndDial());
        // The dialer answers cancelled; answering no to the follow-up question opens the
        // dialing-rule form, ServiceActivity.
        device.answer(Activity.RESULT_CANCELED, null);
        Device.tap(text(R.string.no));
        device.waitFor("dialing rule form", () -> device.top() instanceof ServiceActivity);
        Device.type("activity_service_et_rule", "001 7");
        Device.type("activity_service_et_rule_comment", "Через 001");
        // With the server off, sending shows the can't-connect toast and the form stays open, so
        // the same report can be sent again.
        Device.server(false);
        try {
            Device.tap("activity_service_btn_send");
            device.waitFor("the failure", () -> Device.screen().contains("toast: " + text(R.string.cant_connect_to_server)));
            assertTrue(device.top() instanceof ServiceActivity);
        } finally {
            Device.server(true);
        }
        // Reports are counted before sending, so the new one is read at that index.
        int reports = Backend.dialingReports.size();
        Device.tap("activity_service_btn_send");
        device.waitFor("the report", () -> Backend.dialingReports.size() > reports);
        JsonObject report = Backend.dialingReports.get(reports);
        // The fields are joined so one assertion shows them all; country_id is appended as a
        // JsonElement rather than getAsString, so a number prints without quotes.
        assertEquals("3 520 01 001 7 AIS Через 001 TH", report.get("country_id") + " " + report.get("mcc").getAsString()
                + " " + report.get("mnc").getAsString() + " " + report.get("dialing").getAsString() + " "
                + report.get("operator").getAsString() + " " + report.get("comment").getAsString() + " "
                + report.get("iso_country_code").getAsString());
    }

    @Test
    public void dialingRuleReportCarriesTheCountryPickedOnTheForm() throws Exception {
        openFromCallMenu("Экстренный звонок");
        holdAndDial();
        device.answer(Activity.RESULT_CANCELED, null);
        Device.tap(text(R.string.no));
        device.waitFor("activity_service_btn_select_country");
        Device.tap("activity_service_btn_select_country");
        device.waitFor("Турция");
        Device.tap("Турция");
        device.waitFor("dialing rule form", () -> device.top() instanceof ServiceActivity);
        Device.type("activity_service_et_rule", "00 7");
        int reports = Backend.dialingReports.size();
        Device.tap("activity_service_btn_send");
        device.waitFor("the report", () -> Backend.dialingReports.size() > reports);
        JsonObject report = Backend.dialingReports.get(reports);
        // Choosing Турция on the form replaces the country taken from the operator: the report
        // carries 2 and TR instead of 3 and TH.
        assertEquals("2 TR", report.get("country_id") + " " + report.get("iso_country_code").getAsString());
    }

    @Test
    public void emergencyCallWithoutTheServerDialsTheFallbackWithTheOperatorsPrefix() throws Exception {
        openFromCallMenu("Экстренный звонок");
        Device.server(false);
        try {
            // With the server off, the app still dials, and the whole expected number is checked;
            // no coordinates request shows.
            assertEquals("tel:00175550000000", holdAndDial());
            assertFalse(Device.screen().contains(text(R.string.request_send_coords_to_server)));
        } finally {
            Device.server(true);
        }
    }

    @Test
    public void callBackSendsTheLocationAndShowsSent() throws Exception {
        openFromCallMenu("Обратный звонок");
        int callbacks = Backend.callbacks.size();
        // Three seconds of the five send nothing.
        Device.hold("sosButton", 3000);
        // After a short settle, neither the sending text nor the sent text may be shown.
        device.settle(300);
        assertFalse(Device.shown(text(R.string.request_send_coords_to_server)) || Device.shown(text(R.string.call_back_sent)));
        // A full hold sends the callback, and the screen ends on the sent text with no request
        // text left.
        Device.hold("sosButton", 5100);
        device.waitFor("sent", () -> Device.screen().contains(text(R.string.call_back_sent)));
        assertFalse(Device.screen().contains(text(R.string.request_send_coords_to_server)));
        JsonObject callback = Backend.callbacks.get(callbacks);
        // The callback carries the location and the operator codes set in openFromCallMenu.
        assertEquals("13.75 100.5 520 01 3", callback.get("lat").getAsString() + " " + callback.get("lng").getAsString() + " "
                + callback.get("mcc").getAsString() + " " + callback.get("mnc").getAsString() + " " + callback.get("country_id"));
        // OK on the sent message returns to the call menu.
        Device.tap(text(R.string.ok));
        device.waitFor("the call menu", () -> device.top() instanceof CallActivity);
    }

    @Test
    public void locationWaitEndsWhenTheUserLeavesAndComesBack() throws Exception {
        openFromCallMenu("Обратный звонок", false);
        // With no fix, the screen shows the detecting text.
        assertTrue(Device.shown(text(R.string.loc_detecting)));
        // No fix yet: the user goes to another app and comes back before the ten seconds are out.
        ActivityController<? extends Activity> screen = device.stack.get(device.stack.size() - 1);
        // Pause, stop, restart and resume walk the activity through leaving it and coming back.
        screen.pause().stop();
        screen.restart().resume();
        // Eleven seconds run past the ten-second wait, and the detecting text must be gone, so the
        // wait ends even after the screen was interrupted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(Device.shown(text(R.string.loc_detecting)));
    }

    @Test
    public void messageWithPhotosSendsTextLocationAndZip() throws Exception {
        openFromCallMenu("Сообщение о ЧС");
        Device.tap("btnSendSMS");
        // Sending with empty text puts the notEmpty error on the text field.
        assertEquals(text(R.string.notEmpty), ((EditText) Device.find("editText")).getError().toString());

        GridView grid = (GridView) Device.find("photoGrid");
        // A file that is no image (it decodes to nothing, as on a phone) and a camera answer without a photo add no photo.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File note = File.createTempFile("note", ".jpg", Device.app().getCacheDir());
        // A file that is no image and an empty intent each give the load-failure toast and leave
        // the grid at one cell.
        for (Intent broken : new Intent[]{new Intent().setData(Uri.fromFile(note)), new Intent()}) {
            int since = device.outside.size();
            Device.tapItem("photoGrid", 0);
            // The camera permission is asked for only on the first open; later taps go straight to
            // the chooser.
            if (Device.app().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                device.answerPermissions(true);
            // The chooser is awaited before answering, so the result goes to the request this tap
            // made.
            sentOut(Intent.ACTION_CHOOSER, since);
            device.answer(Activity.RESULT_OK, broken);
            assertEquals(text(R.string.unable_to_load_image) + " 1", ShadowToast.getTextOfLatestToast() + " " + grid.getCount());
        }
        for (Intent photo : new Intent[]{Device.galleryImage(), Device.cameraPhoto(), Device.cameraPhoto(), Device.cameraPhoto()}) {
            int since = device.outside.size();
            // The last cell opens the chooser for the next photo.
            Device.tapItem("photoGrid", grid.getCount() - 1);
            if (Device.app().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                device.answerPermissions(true);
            sentOut(Intent.ACTION_CHOOSER, since);
            device.answer(Activity.RESULT_OK, photo);
            device.settle(50);
        }
        assertEquals(4, grid.getCount());
        // Tapping photo cell 1 and confirming with yes must leave the count at 4.
        Device.tapItem("photoGrid", 1);
        Device.tap(text(R.string.yes));
        device.settle(50);
        assertEquals(4, grid.getCount());
        int since = device.outside.size();
        // Cell 3 opens the chooser again, and a new camera photo answers it.
        Device.tapItem("photoGrid", 3);
        sentOut(Intent.ACTION_CHOOSER, since);
        device.answer(Activity.RESULT_OK, Device.cameraPhoto());
        Device.type("editText", "Пожар в отеле");
        int sent = Backend.emergencyFeedbacks.size();
        Device.tap("btnSendSMS");
        device.waitFor("sent", () -> Device.screen().contains(text(R.string.cs_sent)));
        JsonObject feedback = Backend.emergencyFeedbacks.get(sent);
        assertEquals("Пожар в отеле 13.75 100.5", feedback.get("text").getAsString() + " " + feedback.get("lat").getAsString()
                + " " + feedback.get("lng").getAsString());
        // A set keeps distinct entries only, so a size of 4 means four different entries.
        HashSet<String> photos = new HashSet<>();
        feedback.getAsJsonArray("entries").forEach(entry -> photos.add(entry.getAsString()));
        assertEquals(4, photos.size());
    }

    @Test
    public void emergencyMessageGoesBySmsAndEmailToTheChosenContacts() throws Exception {
        openFromCallMenu("Сообщение близким");
        Device.tap(text(R.string.ok));
        // OK without a name puts the enter_name error on the name field.
        assertEquals(text(R.string.enter_name), ((EditText) Device.find("etName")).getError().toString());
        Device.type("etName", "Иван");
        Device.tap(text(R.string.ok));
        String token = User.getUserInfo().getUserToken();
        // The name must reach the Backend user's smsName and the local preferences.
        device.waitFor("the name", () -> "Иван".equals(Backend.users.get(token).smsName));
        assertEquals("Иван", MySharedPreferences.getNameSend(Device.app()));

        Device.tap("btnSendSMS");
        // With no contacts, the screen says so; tapping now opens the new-contact form.
        assertTrue(Device.screen().contains(text(R.string.emerg_contacts_empty)));
        Device.tap(text(R.string.now));
        device.waitFor("new contact", () -> device.top() instanceof SettingsNewContactsActivity);
        Device.type("etContactName", "Мама");
        Device.type("etContactPhone", "79001234567");
        Device.type("etContactEmail", "mama@example.org");
        Device.tap("btnSaveNewContact");
        // Saving returns to the messages screen with the new contact listed.
        device.waitFor("the contact", () -> device.top() instanceof CallEmergencyMessagesActivity && Device.screen().contains("Мама"));

        Device.tap("btnSendSMS");
        // Sending with no contact chosen shows emerg_msg_no_contact.
        assertTrue(Device.screen().contains(text(R.string.emerg_msg_no_contact)));
        Device.tap(text(R.string.ok));
        // Offline, to a contact with an e-mail alone: the screen says so and stays usable.
        Device.tap("btnAddContact");
        device.waitFor("new contact", () -> device.top() instanceof SettingsNewContactsActivity);
        Device.type("etContactName", "Папа");
        Device.type("etContactEmail", "papa@example.org");
        Device.tap("btnSaveNewContact");
        device.waitFor("the contact", () -> device.top() instanceof CallEmergencyMessagesActivity && Device.screen().contains("Папа"));
        Device.tap("Папа");
        // With the device offline, sending to a contact with only an e-mail shows the errorConnect
        // toast and leaves no requesting text.
        device.online(false);
        Device.tap("btnSendSMS");
        assertEquals(text(R.string.errorConnect), ShadowToast.getTextOfLatestToast());
        assertFalse(Device.shown(text(R.string.requesting)));
        device.online(true);
        // Tapping Папа a second time unchooses him, leaving only Мама, and cause position 4 is
        // selected.
        Device.tap("Папа");
        ((Spinner) Device.find("sCause")).setSelection(4);
        Device.tap("Мама");
        int messages = Backend.messages.size();
        Device.tap("btnSendSMS");
        // A since of 0 accepts any SMS intent, as long as it is the latest with that action; the
        // number is the typed digits with a plus in front, and the body holds the sender name, the
        // cause text and a maps link built from the coordinates.
        Intent sms = sentOut(Intent.ACTION_SENDTO, 0);
        assertEquals("smsto:+79001234567", sms.getDataString());
        assertEquals("Иван нуждается в помощи в связи с болезнью, травмой. Моё местоположение: "
                + "https://maps.google.com/maps?q=13.75,100.5\nПожалуйста, свяжитесь со мной.", sms.getStringExtra("sms_body"));
        // The SMS app answers cancelled, yet the screen shows the sent text, and the Backend
        // records a message from Иван with theme_id 5 (spinner position 4 plus one) and Мама's
        // email.
        device.answer(Activity.RESULT_CANCELED, null);
        device.waitFor("sent", () -> Device.screen().contains(text(R.string.sms_email_sent)));
        JsonObject message = Backend.messages.get(messages);
        assertEquals("Иван 5 mama@example.org", message.get("from").getAsString() + " " + message.get("theme_id") + " "
                + message.getAsJsonArray("contacts").get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void aChosenContactStaysChosenWhileTheListScrolls() throws Exception {
        // What the contacts screen stores for twenty contacts, and the sender's name.
        for (int i = 0; i < 20; i++)
            Contact.save(new Contact().setName("Контакт " + i).setPhone("+7900000000" + i).setEmail("").setApiId(i + 1));
        MySharedPreferences.setNameSend(Device.app(), "Иван");
        openFromCallMenu("Сообщение близким");
        Device.tap("Контакт 0");
        RecyclerView list = (RecyclerView) Device.find("lvInformation");
        // Forty scrolls of 50 px move 2000 px, taking the first row off screen, yet the SMS must
        // still go to Контакт 0.
        for (int i = 0; i < 40; i++)
            list.scrollBy(0, 50);
        device.settle(100);
        Device.tap("btnSendSMS");
        assertEquals("smsto:+79000000000", sentOut(Intent.ACTION_SENDTO, 0).getDataString());
    }
}
