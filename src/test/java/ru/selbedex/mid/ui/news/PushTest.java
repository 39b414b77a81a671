package ru.selbedex.mid.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;

import backend.Backend;
import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.news.NewsNotification;
import ru.selbedex.mid.helper.Formatter;
import ru.selbedex.mid.helper.PrefsHelper;
import ru.selbedex.mid.utils.RegistrationManager;
import ru.selbedex.mid.utils.Utility;

public class PushTest extends AppTest {

    @Test
    public void aNewTokenIsRegisteredWithTheBackendOnce() throws Exception {
        Device.pushToken("token-1");
        device.waitFor("token saved", () -> "token-1".equals(PrefsHelper.getRegId(Device.app())));
        assertEquals("token-1", Backend.pushTokens.get(Utility.getHashAndroidId()));
        Backend.pushTokens.clear();
        Device.pushToken("token-1");
        device.settle(300);
        assertTrue(Backend.pushTokens.isEmpty());
    }

    @Test
    public void aRegistrationMessageIsShownAndRecordedOnlyOnARegisteredDevice() throws Exception {
        Device.push("type=0");
        assertTrue(shade().isEmpty());
        assertTrue(RegistrationManager.isRegistrationNeeded(Device.app()));
        Device.pushToken("token-2");
        device.waitFor("token saved", () -> "token-2".equals(PrefsHelper.getRegId(Device.app())));
        Device.push("type=0");
        assertEquals(Device.app().getString(R.string.registration_success), text(shade().get(0)));
        assertFalse(RegistrationManager.isRegistrationNeeded(Device.app()));
    }

    @Test
    public void aNotificationMessageOpensThatNotification() throws Exception {
        Device.pushToken("token-3");
        device.waitFor("token saved", () -> "token-3".equals(PrefsHelper.getRegId(Device.app())));
        Device.push("type=1", "id=3");
        assertEquals(Device.app().getString(R.string.notification_update_title),
                shade().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Device.openNotification();
        device.waitFor("the notification", () -> device.top() instanceof NewsNotificationItemActivity
                && Device.page(device.top().findViewById(R.id.contentView)).contains("Следуйте к пунктам сбора."));
        int date = Backend.data.getAsJsonArray("notifications").get(2).getAsJsonObject().get("date").getAsInt();
        assertTrue(Device.page(device.top().findViewById(R.id.contentView)).contains(Formatter.formateDate(date)));
        assertTrue(device.stack.get(0).get() instanceof NewsActivity);
        assertEquals(Integer.valueOf(3), NewsNotification.getOldNews().get(0));
    }

    @Test
    public void eachNotificationMessageOpensItsOwnNotification() throws Exception {
        Device.pushToken("token-4");
        device.waitFor("token saved", () -> "token-4".equals(PrefsHelper.getRegId(Device.app())));
        Device.push("type=1", "id=3");
        Device.push("type=1", "id=1");
        Device.openNotification();
        device.waitFor("the second notification", () -> device.top() instanceof NewsNotificationItemActivity
                && Device.page(device.top().findViewById(R.id.contentView)).contains("Избегайте района эпицентра."));
    }

    private static List<Notification> shade() {
        return shadowOf(Device.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
