package ru.selbedex.mid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host that starts the app (Robolectric has no launcher): MyApp, then the launcher activity,
 * with the storage request answered Allow, and then the user's steps from -Dsteps, separated by
 * ';': tap:TEXT_OR_ID, type:ID=TEXT, select:ID=POSITION, allow, deny, back, wait:MS. After each
 * step it prints the screen's visible texts and leaves a screenshot in target/host/. Not part of
 * the test run: README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Device device = new Device();
    private int shot;

    @BeforeClass
    public static void startBackend() throws Exception {
        Device.startBackend();
    }

    @Test
    public void run() throws Exception {
        device.launch();
        device.settle(500);
        if (shadowOf(device.top()).getLastRequestedPermission() != null)
            device.answerPermissions(true);
        show("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty())
                continue;
            String[] part = step.trim().split(":", 2);
            String arg = part.length > 1 ? part[1] : "";
            switch (part[0]) {
                case "tap": Device.tap(arg); break;
                case "type": Device.type(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "select": ((Spinner) Device.find(arg.split("=")[0])).setSelection(Integer.parseInt(arg.split("=")[1])); break;
                case "allow": device.answerPermissions(true); break;
                case "deny": device.answerPermissions(false); break;
                case "back": device.top().onBackPressed(); break;
                case "wait": device.settle(Long.parseLong(arg)); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            show(step);
        }
    }

    private void show(String step) throws Exception {
        device.settle(1500);
        Activity top = device.top();
        System.out.println("== " + step + " -> " + (top == null ? "(app closed)" : top.getClass().getSimpleName()));
        System.out.print(Device.screen());
        if (top != null && !Device.rootViews().isEmpty())
            Device.screenshot(new File("target/host/" + String.format("%02d", shot++) + "-" + top.getClass().getSimpleName() + ".png"));
    }
}
