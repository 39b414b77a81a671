package ru.selbedex.mid;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the job tests: the app on a Robolectric device, stubs/backend as its server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Device device = new Device();

    @BeforeClass
    public static void startBackend() throws Exception {
        Device.startBackend();
    }

    /** Each test ends as the app's process would: nothing it left running reaches the next test. */
    @After
    public void endProcess() throws Exception {
        device.end();
    }
}
