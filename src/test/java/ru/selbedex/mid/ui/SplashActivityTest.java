/*
 * Checks where the splash screen leads after the storage permission prompt. A new user who grants
 * it gets registration, a refusal closes the app with a toast, and a registered user without a
 * confirmed phone gets phone registration while the bundled assets are copied into the working
 * directory.
 */
package ru.selbedex.mid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.helper.MidAssetManager;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.registration.PhoneNumberRegistrationActivity;
import ru.selbedex.mid.ui.registration.RegistrationActivity;

public class SplashActivityTest extends AppTest {
    @Test
    public void newUserAllowingStorageGetsRegistration() throws Exception {
        device.launch();
        device.answerPermissions(true);
        device.waitFor("registration", () -> device.top() instanceof RegistrationActivity);
    }

    @Test
    public void denyingStorageClosesTheApp() throws Exception {
        SplashActivity splash = (SplashActivity) device.launch();
        // Refusing storage must finish the splash and leave the settings hint as the latest toast.
        device.answerPermissions(false);
        assertTrue(splash.isFinishing());
        assertEquals(splash.getString(R.string.permission_storage_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredUserWithoutConfirmedPhoneGetsPhoneRegistrationAndTheAssets() throws Exception {
        MySharedPreferences.setUserRegistered(Device.app(), true);
        device.launch();
        device.answerPermissions(true);
        device.waitFor("phone registration", () -> device.top() instanceof PhoneNumberRegistrationActivity);
        // The copy finishes after the screen changes, so its flag is awaited before one copied
        // file is checked under the working path.
        device.waitFor("assets copied", () -> MySharedPreferences.getAssetsCopied(Device.app()));
        assertTrue(new File(MidAssetManager.getWorkingPath(Device.app()), "files/interaction_terms.html").isFile());
    }
}
