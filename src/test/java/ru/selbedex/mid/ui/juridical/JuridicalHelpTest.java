/*
 * A single test walks the legal help flow from the hub: the notice on first entry, the country
 * list without Россия, a search, the cities of Турция, and the institutions of Стамбул. It then
 * checks the call and mail intents those institutions send. Finally it goes back to the hub and
 * enters again, where the notice no longer appears because "Больше не показывать" saved the
 * preference.
 */
package ru.selbedex.mid.ui.juridical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.information.InformationActivity;
import ru.selbedex.mid.ui.institution.InstitutionsTest;

public class JuridicalHelpTest extends AppTest {

    @Test
    public void noticeThenCountriesCitiesAndInstitutionsWithCallsAndMail() throws Exception {
        InstitutionsTest.syncAndOpenHub(device);
        Device.tap("Юридическая помощь за границей РФ");
        device.waitFor("notice", () -> device.top() instanceof JuridicalHelpAlertActivity);
        assertTrue(Device.screen().contains("услуги юристов оплачиваются гражданином"));
        Device.tap("Больше не показывать");
        // The preference is saved as soon as the checkbox is tapped, before "Продолжить".
        assertFalse(MySharedPreferences.getShowJuridicalHelpAlert(Device.app()));
        Device.tap("Продолжить");

        device.waitFor("countries", () -> device.top() instanceof JuridicalHelpCountryListActivity);
        assertTrue(Device.shown("Таиланд") && !Device.shown("Россия"));
        Device.type("inputSearch", "тур");
        ListView countries = (ListView) Device.find("listView");
        device.waitFor("filtered", () -> countries.getCount() == 1 && countries.getChildCount() == 1);
        Device.tap("Турция");
        device.waitFor("cities", () -> device.top() instanceof JuridicalHelpCityListActivity);
        assertTrue(Device.shown("Анталья"));
        Device.tap("Стамбул");
        device.waitFor("institutions", () -> device.top() instanceof JuridicalHelpDetailActivity);
        assertTrue(Device.shown("Юридическая фирма «Босфор»") && Device.shown("Дежурный юрист") && !Device.shown("Адвокатское бюро «Анталья»"));

        Device.drag("+905300000011");
        device.answerPermissions(true);
        device.settle(50);
        // The last intent sent out is the call to the tapped number.
        assertEquals("tel:+905300000011", device.outside.get(device.outside.size() - 1).getDataString());
        int sent = device.outside.size();
        Device.tap("bosfor@example.org");
        device.waitFor("mail", () -> device.outside.size() > sent);
        Intent chooser = device.outside.get(sent);
        assertEquals("bosfor@example.org", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData().getSchemeSpecificPart());

        // Screens are closed one at a time until the hub is on top, with a settle after each
        // finish.
        while (!(device.top() instanceof InformationActivity)) {
            device.top().finish();
            device.settle(50);
        }
        Device.tap("Юридическая помощь за границей РФ");
        device.waitFor("countries without the notice", () -> device.top() instanceof JuridicalHelpCountryListActivity);
    }
}
