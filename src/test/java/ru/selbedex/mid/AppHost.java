package ru.selbedex.mid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The host that starts the app (Robolectric has no launcher): MyApp, then the launcher activity,
 * with the storage request answered Allow (unless the first step is allow or deny), and then the
 * user's steps from -Dsteps, separated by ';' (a step that names a text or an id waits up to 15 s
 * for it to show): link:URI (a link that another app opens, resolved through the manifest),
 * tap:TEXT_OR_ID, type:ID=TEXT, select:ID=POSITION, allow, deny, back, wait:MS (the app's timers
 * run too),
 * locate:LAT,LNG (a GPS fix), online:true|false (Wi-Fi), drag:PHONE (a phone's call button to
 * the right edge), tapmap:LAT,LNG (a tap on the map where it draws that point), backkey (the Back
 * key's events, as the device sends them), code:ID=PHONE (types into ID the last SMS code the
 * backend sent to PHONE), press:TEXT_OR_ID (a finger down and up on a view that acts on touch),
 * pull:ID (a list pulled down to refresh), token:TOKEN and push:KEY=VALUE,... (Firebase hands the
 * app a new token or a data message), notification (a tap on the newest notification).
 * date:DD.MM.YYYY (turns the open date picker to that day).
 * operator:MCCMNC,NAME,ISO (the mobile network), hold:TEXT_OR_ID=MS (a finger held on a view),
 * item:ID=POSITION (a tap on a list or grid item), answer:ok|cancel|camera|gallery (the other app
 * the newest outside intent opened comes back with that result), server:up|down (the backend).
 * After each step it prints the screen's visible texts and the intents sent to other apps, and
 * leaves a screenshot in target/host/. Not part of the test run: README's start command runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTest {
    private int shot;
    private int sentOut;

    @Test
    public void run() throws Exception {
        device.launch();
        device.settle(500);
        String[] steps = System.getProperty("steps", "").split(";");
        // A first step allow or deny answers the start's storage request itself.
        if (shadowOf(device.top()).getLastRequestedPermission() != null && !steps[0].trim().matches("allow|deny"))
            device.answerPermissions(true);
        show("start");
        for (String step : steps) {
            if (step.trim().isEmpty())
                continue;
            String[] part = step.trim().split(":", 2);
            String arg = part.length > 1 ? part[1] : "";
            // A step that names a text or an id waits for it to show before it acts.
            if (part[0].matches("tap|type|select|press|hold|item|drag|code|pull"))
                device.waitFor(arg.split("=")[0]);
            switch (part[0]) {
                case "link": device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))); break;
                case "tap": Device.tap(arg); break;
                case "type": Device.type(arg.split("=", 2)[0], arg.split("=", 2)[1]); break;
                case "select": ((Spinner) Device.find(arg.split("=")[0])).setSelection(Integer.parseInt(arg.split("=")[1])); break;
                case "allow": device.answerPermissions(true); break;
                case "deny": device.answerPermissions(false); break;
                case "back": device.top().onBackPressed(); break;
                case "backkey": device.pressBack(); break;
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); device.settle(Long.parseLong(arg)); break;
                case "locate": Device.locate(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
                case "online": device.online(Boolean.parseBoolean(arg)); break;
                case "drag": Device.drag(arg); break;
                case "tapmap": Device.tapMap(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
                case "code": Device.type(arg.split("=", 2)[0], Backend.lastCode(arg.split("=", 2)[1])); break;
                case "press": Device.press(arg); break;
                case "pull": Device.pull(arg); break;
                case "token": Device.pushToken(arg); break;
                case "push": Device.push(arg.split(",")); break;
                case "notification": Device.openNotification(); break;
                case "date": Device.pickDate(arg); break;
                case "operator": Device.operator(arg.split(",")[0], arg.split(",")[1], arg.split(",")[2]); break;
                case "hold": Device.hold(arg.split("=")[0], Long.parseLong(arg.split("=")[1])); break;
                case "item": Device.tapItem(arg.split("=")[0], Integer.parseInt(arg.split("=")[1])); break;
                case "answer": device.answer(arg.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        arg.equals("camera") ? Device.cameraPhoto() : arg.equals("gallery") ? Device.galleryImage() : null); break;
                case "server": Device.server(arg.equals("up")); break;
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
        while (sentOut < device.outside.size())
            System.out.println("  sent out: " + device.outside.get(sentOut++));
        if (top != null && !Device.rootViews().isEmpty())
            Device.screenshot(new File("target/host/" + String.format("%02d", shot++) + "-" + top.getClass().getSimpleName() + ".png"));
    }
}
