package ru.selbedex.mid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * The device and the user around the app under Robolectric, for the tests and AppHost: starts the
 * backend, runs the activities the app starts, answers permission requests, taps and types, and
 * reads the screen.
 */
public class Device {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent to other apps (dialer, SMS, browser, mail, settings, permissions). */
    public final List<Intent> outside = new ArrayList<>();

    /** A phone on Wi-Fi, its mobile data off. */
    public Device() {
        ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        network.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    private static boolean backendStarted;

    public static void startBackend() throws Exception {
        if (!backendStarted)
            Backend.start(URI.create(BuildConfig.ServerUrl).getPort(), Paths.get("stubs/backend/data.json"));
        backendStarted = true;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity as the home screen does. */
    public Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public Activity start(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause();
        stack.add(controller);
        controller.setup();
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            ComponentName component = intent.getComponent() != null ? intent.getComponent()
                    : intent.resolveActivity(app().getPackageManager());
            return component == null || !component.getPackageName().equals(app().getPackageName()) ? null
                    : (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startOrSendOut(Intent intent) {
        if (activityClass(intent) != null)
            start(intent);
        else
            outside.add(intent);
    }

    /** Runs the main looper and the app's background work for a while: requests, services, timers. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            followFinishedAndStarted();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, as settle does, until the condition holds; fails after 15 s. */
    public void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            settle(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create()
                        .handleIntent();
            else
                Robolectric.buildService((Class<? extends android.app.Service>) service, intent).create().startCommand(0, 1);
        }
    }

    /** Activities the app starts come up; finished ones go away, handing their result back. */
    private void followFinishedAndStarted() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                startOrSendOut(next);
            if (activity.isFinishing() && !activity.isDestroyed()) {
                int index = stack.indexOf(controller);
                controller.pause().stop().destroy();
                stack.remove(controller);
                if (index > 0 && index == stack.size()) {
                    Activity previous = top();
                    shadowOf(previous).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                    stack.get(stack.size() - 1).resume();
                }
            }
        }
        Intent fromApp = shadowOf(app()).getNextStartedActivity();
        if (fromApp != null)
            startOrSendOut(fromApp);
    }

    /** Answers the newest permission request of the top activity, as a user tapping Allow or Deny. */
    public void answerPermissions(boolean allow) {
        Activity activity = top();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow)
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        else
            java.util.Arrays.fill(results, -1);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public static List<View> rootViews() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown())
                roots.add(root);
        }
        return roots;
    }

    /** The visible view that shows this text or has this id name, topmost window first. */
    public static View find(String textOrId) {
        List<View> roots = rootViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), textOrId);
            if (found != null)
                return found;
        }
        throw new AssertionError("no view " + textOrId + " on\n" + screen());
    }

    private static View find(View view, String textOrId) {
        if (!view.isShown())
            return null;
        if (view.getId() > 0 && view.getResources() != null && textOrId.equals(idName(view)))
            return view;
        if (view instanceof TextView && textOrId.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrId);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A tap: the view, or the nearest clickable view or list row holding it. */
    public static void tap(String textOrId) {
        View view = find(textOrId);
        while (!view.isClickable() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = parent;
        }
        view.performClick();
    }

    public static void type(String id, String text) {
        EditText field = (EditText) find(id);
        field.requestFocus();
        field.setText("");
        field.append(text);
    }

    /** Every visible text of every window, topmost last, and the newest toast. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : rootViews()) {
            out.append("[").append(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle()).append("]\n");
            texts(root, out);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(view instanceof EditText ? "field: " : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "").append(((TextView) view).getText()).append('\n');
        if (view instanceof WebView)
            out.append("  page: ").append(page((WebView) view)).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The text of the page a WebView shows: loaded data, or the file or address it loaded. */
    public static String page(WebView view) {
        ShadowWebView web = shadowOf(view);
        String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                : web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl();
        return html == null ? "" : html.replaceAll("(?s)<style.*?</style>|<[^>]*>|\\s+", " ").trim();
    }

    /** Draws the topmost window into a PNG file. */
    public static void screenshot(File file) throws Exception {
        List<View> roots = rootViews();
        View root = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
