/*
 * Drives trips and stays through the UI against the test Backend. signUp brings a registered user
 * with synced reference data to home, and openRoutes then opens the trips list. The tests create,
 * send, edit and delete a multi-stop route and a place. They also check the form's refusals and
 * that a route whose deletion fails is kept. Helpers pick dates counted from today, pick countries
 * on the country list screen and add a companion. Every step waits on the top activity or on
 * screen text before going on.
 */
package ru.selbedex.mid.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.service.Service;
import ru.selbedex.mid.service.ServiceHandler;
import ru.selbedex.mid.ui.MainActivity;
import ru.selbedex.mid.ui.registration.WithMeActivity;
import ru.selbedex.mid.ui.route.NewPlacesActivity;
import ru.selbedex.mid.ui.route.NewRoutesActivity;
import ru.selbedex.mid.ui.route.RoutesActivity;
import ru.selbedex.mid.ui.route.RoutesItemActivity;
import ru.selbedex.mid.ui.settings.SettingsLocationCountryListActivity;

public class RoutesTest extends AppTest {
    /**
     * From the launcher to home as a registered user with a confirmed phone, kept as registration
     * keeps them (the token from user/reg as ServiceRegistration takes it), reference data synced.
     */
    public static void signUp(Device device) throws Exception {
        Service.getInstance(Device.app()).regUserToken(new ServiceHandler() {
            // The data is the JSON reply as a String; user_token is read from its data object and
            // saved locally.
            public void success(Object data) throws JSONException {
                User.saveUserToken(new JSONObject((String) data).getJSONObject("data").getString("user_token"));
            }
            // The other callbacks do nothing, so a failed call shows only as the wait for the user
            // timing out.
            public void success(Object data, Integer requestCode) {}
            public void failed(String message) {}
            public void failed(String errorMessage, Integer statusCode) {}
        });
        device.waitFor("user token", () -> User.getUserInfo() != null);
        // The service gets the token before launch, so the app's later requests carry it.
        Service.getInstance(Device.app()).setUserToken(User.getUserInfo().getUserToken());
        // The user and both flags are stored directly instead of going through the form, so the
        // launch goes to home rather than registration.
        User.saveUser(new User("Иван", "Иванов", "Иванович", "123456789", 631152000L, 455));
        MySharedPreferences.setUserRegistered(Device.app(), true);
        MySharedPreferences.setAtLeastOneNumberConfirmed(Device.app(), true);
        device.launch();
        device.answerPermissions(true);
        // The wait needs both MainActivity and the dialog's text, because the tap finds its view
        // by that text.
        device.waitFor("update mode dialog", () -> device.top() instanceof MainActivity && Device.screen().contains("Автоматически"));
        Device.tap("Автоматически");
        device.waitFor("update prompt", () -> Device.screen().contains("Обновить"));
        Device.tap("Обновить");
        // "Доступные страны" appears on home only after the sync has finished.
        device.waitFor("countries", () -> device.top() instanceof MainActivity && Device.screen().contains("Доступные страны"));
        Device.tap("ОК");
    }

    private void openRoutes() throws Exception {
        signUp(device);
        Device.tap("Мои поездки");
        device.waitFor("routes", () -> device.top() instanceof RoutesActivity);
    }

    /**
     * Waits until the top activity is an instance of the class, labelled with its simple name.
     */
    private void await(Class<?> screen) throws Exception {
        device.waitFor(screen.getSimpleName(), () -> screen.isInstance(device.top()));
    }

    /**
     * Calendar.add carries into the next month or year: one day after 31.01 gives 01.02.
     */
    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return day(day);
    }

    private static String day(Calendar day) {
        // The same pattern as the date fields show, since pickDate compares the field's text with
        // it.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.getTime());
    }

    private void pickDate(String field, int fromToday) throws Exception {
        Device.tap(field);
        Device.pickDate(day(fromToday));
        // button1 is the date dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Waits until the field shows exactly the picked date.
        device.waitFor(field, () -> day(fromToday).contentEquals(((TextView) Device.find(field)).getText()));
    }

    private void pickCountry(String spinner, String country) throws Exception {
        Device.press(spinner);
        await(SettingsLocationCountryListActivity.class);
        Device.tap(country);
        // Waits only for the country list to close, whatever screen comes back.
        device.waitFor("country", () -> !(device.top() instanceof SettingsLocationCountryListActivity));
    }

    private void addCompanion(Class<?> form) throws Exception {
        Device.tap("Добавить попутчика");
        await(WithMeActivity.class);
        Device.type("etLastName", "Петров");
        Device.type("etFirstName", "Пётр");
        Device.tap("cbPatronymic");
        // Saving the companion must return to the form given, either the route or the place form.
        Device.tap("btnWithMeSave");
        await(form);
    }

    @Test
    public void routeIsSavedShownSentEditedAndDeleted() throws Exception {
        openRoutes();
        Device.tap("Новый маршрут");
        await(NewRoutesActivity.class);
        Device.type("etDepartureCity", "Москва");
        pickDate("etBeginDate", 1);
        Device.tap("+ Добавить промежуточный пункт");
        pickCountry("sCountryArrive", "Турция");
        Device.type("etArriveCity", "Стамбул");
        pickDate("etArriveDateBegin", 2);
        pickDate("etArriveDateEnd", 3);
        Device.tap("+ Добавить конечный пункт");
        pickCountry("sCountryDestination", "Таиланд");
        Device.type("etDestinationCity", "Бангкок");
        pickDate("etDestinationDate", 5);
        addCompanion(NewRoutesActivity.class);
        ((Spinner) Device.find("sTimeSave")).setSelection(1);
        Device.tap("Сохранить");
        await(RoutesItemActivity.class);
        // The title joins the country and city of each point with " - "; the departure shows
        // "Россия" without a country being picked.
        String title = "Россия, Москва - Турция, Стамбул - Таиланд, Бангкок";
        String screen = Device.screen();
        assertTrue(screen, screen.contains(title) && screen.contains("Петров Пётр") && screen.contains("30 дней")
                && screen.contains("Маршрут ещё не отправлен"));

        device.pressBack();
        await(RoutesActivity.class);
        assertTrue(Device.screen().contains("Не отправлено"));
        Device.tap(title);
        await(RoutesItemActivity.class);
        Device.tap("Отправить");
        device.waitFor("sent", () -> !Device.screen().contains("Маршрут ещё не отправлен"));
        // After sending, the only stored route's external id keys Backend.routes. The sent data
        // holds departure_city and two arrivals: the stop and the destination.
        Route route = Route.getAll().get(0);
        JsonObject sent = Backend.routes.get(route.getExternalId()).getAsJsonObject("data");
        assertEquals("Москва", sent.get("departure_city").getAsString());
        assertEquals(2, sent.getAsJsonArray("arrivals").size());

        Device.tap("Изменить");
        await(NewRoutesActivity.class);
        Device.type("etDestinationCity", "Пхукет");
        Device.tap("Сохранить");
        await(RoutesItemActivity.class);
        Device.tap("Отправить");
        // The edit is first awaited on the backend, then the not-sent note must be gone again.
        device.waitFor("edit sent", () -> Backend.routes.get(route.getExternalId()).toString().contains("Пхукет"));
        device.waitFor("sent", () -> !Device.screen().contains("Маршрут ещё не отправлен"));

        device.pressBack();
        await(RoutesActivity.class);
        // Once the edit is sent, the list no longer marks the route "Не отправлено".
        assertFalse(Device.screen().contains("Не отправлено"));
        Device.tap("button_delete_route");
        Device.tap("Да");
        // Deletion must clear both the backend entry and the local route.
        device.waitFor("deleted", () -> !Backend.routes.containsKey(route.getExternalId()) && Route.getAll().isEmpty());
        assertFalse(Device.screen().contains("Пхукет"));
    }

    @Test
    public void aSentRouteWhoseDeletionFailsStaysAndItsProgressCloses() throws Exception {
        openRoutes();
        Device.tap("Новый маршрут");
        await(NewRoutesActivity.class);
        Device.type("etDepartureCity", "Москва");
        pickDate("etBeginDate", 1);
        Device.tap("+ Добавить конечный пункт");
        Device.type("etDestinationCity", "Анкара");
        pickDate("etDestinationDate", 5);
        Device.tap("Сохранить");
        await(RoutesItemActivity.class);
        Device.tap("Отправить");
        device.waitFor("sent", () -> !Device.screen().contains("Маршрут ещё не отправлен"));
        device.pressBack();
        await(RoutesActivity.class);

        // The server is switched back on in finally, so later steps and tests have it even if the
        // wait fails.
        Device.server(false);
        try {
            Device.tap("button_delete_route");
            Device.tap("Да");
            device.waitFor(Device.app().getString(R.string.errorConnect));
        } finally {
            Device.server(true);
        }
        // After the connect error, the requesting progress must be closed and the route kept.
        assertFalse(Device.shown(Device.app().getString(R.string.requesting)));
        assertEquals(1, Route.getAll().size());
    }

    @Test
    public void routeFormRefusesMissingFieldsWrongOrderAndStopsOutsideTheTrip() throws Exception {
        openRoutes();
        Device.tap("Новый маршрут");
        await(NewRoutesActivity.class);
        Device.tap("Сохранить");
        // Saving the empty form shows the toast asking for an end point, and the departure city
        // gets NOT_EMPTY.
        assertEquals("Пожалуйста, добавьте конечную точку маршрута", ShadowToast.getTextOfLatestToast());
        assertEquals(NOT_EMPTY, error("etDepartureCity"));

        Device.type("etDepartureCity", "Москва");
        Device.tap("+ Добавить конечный пункт");
        Device.tap("Сохранить");
        assertEquals(NOT_EMPTY, error("etDestinationCity"));
        assertEquals(NOT_EMPTY, error("etBeginDate"));
        assertEquals(NOT_EMPTY, error("etDestinationDate"));

        Device.type("etDestinationCity", "Анкара");
        // A begin date 5 days out and an end date 1 day out bring the end-before-start message.
        pickDate("etBeginDate", 5);
        pickDate("etDestinationDate", 1);
        Device.tap("Сохранить");
        device.waitFor("end before start", () -> Device.screen().contains("Дата окончания раньше даты начала"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // The trip now runs from day 5 to day 9, and the stop's end on day 10 falls outside it.
        // The form must show the stop-outside message, stay open and save nothing.
        pickDate("etDestinationDate", 9);
        Device.tap("+ Добавить промежуточный пункт");
        Device.tap("Сохранить");
        assertEquals(NOT_EMPTY, error("etArriveCity"));
        Device.type("etArriveCity", "Стамбул");
        pickDate("etArriveDateBegin", 7);
        pickDate("etArriveDateEnd", 10);
        Device.tap("Сохранить");
        device.waitFor("stop outside", () -> Device.screen().contains("Даты промежуточного пункта должны быть в пределах дат поездки"));
        assertTrue(device.top() instanceof NewRoutesActivity);
        assertTrue(Route.getAll().isEmpty());
    }

    private static final String NOT_EMPTY = "Поле не должно быть пустым";

    /**
     * Returns null when the field has no error, so a missing error fails the NOT_EMPTY checks.
     */
    private static String error(String field) {
        CharSequence error = ((EditText) Device.find(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void placeIsSavedShownSentEditedAndDeleted() throws Exception {
        openRoutes();
        Device.tap("Место пребывания");
        await(NewPlacesActivity.class);
        pickCountry("spinner_countries", "Турция");
        Device.type("edit_place_city", "Анталья");
        Device.tap("edit_place_period");
        device.waitFor("calendar", () -> Device.screen().contains("Отмена"));
        Calendar from = Calendar.getInstance();
        Calendar to = (Calendar) from.clone();
        // The end day is three days on, clamped to the month's last day so both taps fall in the
        // month shown: from the 30th of a 31-day month the end is the 31st. On the last day, both
        // taps hit the same day.
        to.set(Calendar.DATE, Math.min(from.get(Calendar.DATE) + 3, from.getActualMaximum(Calendar.DATE)));
        tapDay(from);
        tapDay(to);
        Device.tap("ОК");
        // The field shows the period as "from - to", each date in dd.MM.yyyy.
        String period = day(from) + " - " + day(to);
        device.waitFor("period", () -> period.contentEquals(((TextView) Device.find("edit_place_period")).getText()));
        ((Spinner) Device.find("storage_time")).setSelection(2);
        addCompanion(NewPlacesActivity.class);
        Device.tap("Сохранить");
        await(RoutesItemActivity.class);
        String screen = Device.screen();
        assertTrue(screen, screen.contains("Турция, Анталья") && screen.contains("Петров Пётр") && screen.contains("90 дней")
                && screen.contains("Маршрут ещё не отправлен"));

        Device.tap("Отправить");
        device.waitFor("sent", () -> !Device.screen().contains("Маршрут ещё не отправлен"));
        Route place = Route.getAll().get(0);
        // Places are kept in Backend.points, not routes, and the city is in the first arrival.
        JsonObject sent = Backend.points.get(place.getExternalId()).getAsJsonObject("data");
        assertEquals("Анталья", sent.getAsJsonArray("arrivals").get(0).getAsJsonObject().get("city").getAsString());

        Device.tap("Изменить");
        await(NewPlacesActivity.class);
        // Reopening the saved place must show the same period.
        assertEquals(period, ((TextView) Device.find("edit_place_period")).getText().toString());
        Device.type("edit_place_city", "Кемер");
        Device.tap("Сохранить");
        await(RoutesItemActivity.class);
        Device.tap("Отправить");
        device.waitFor("edit sent", () -> Backend.points.get(place.getExternalId()).toString().contains("Кемер"));

        device.pressBack();
        await(RoutesActivity.class);
        Device.tap("button_delete_route");
        Device.tap("Да");
        device.waitFor("deleted", () -> !Backend.points.containsKey(place.getExternalId()) && Route.getAll().isEmpty());
    }

    /** A tap on this day in the month the two-date calendar shows. */
    private static void tapDay(Calendar day) {
        // The last root view is the topmost window, the calendar dialog.
        List<View> windows = Device.rootViews();
        dayView(windows.get(windows.size() - 1), String.valueOf(day.get(Calendar.DATE))).performClick();
    }

    private static View dayView(View view, String number) {
        // Only a CheckedTextView with the day's number that is actually visible on screen counts,
        // so same-numbered days that are hidden are skipped.
        if (view instanceof CheckedTextView && number.contentEquals(((TextView) view).getText()) && view.getGlobalVisibleRect(new Rect()))
            return view;
        // Depth-first search over the children where the first match wins. With no match the
        // result is null, and tapDay then throws a NullPointerException.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = dayView(((ViewGroup) view).getChildAt(i), number);
            if (found != null)
                return found;
        }
        return null;
    }
}
