package ru.selbedex.mid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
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

    static {
        // RxJava's io work runs on the AsyncTask pool, where end() waits for it.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /** A phone on Wi-Fi, its mobile data off, its shared storage mounted. */
    public Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    private final Map<Activity, Intent> requests = new WeakHashMap<>();

    public Activity start(Intent intent) {
        // Robolectric sets the component on the intent it is given: the app's own intent stays as it was made.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), new Intent(intent));
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            clearFrom(0);
        else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            clearTop(activityClass(intent));
        ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null)
            covered.pause();
        stack.add(controller);
        controller.setup();
        // The covered activity stops and its window hides, as under an opaque activity on a phone; it
        // restarts when it is back on top.
        if (covered != null && stack.contains(covered)) {
            covered.stop();
            covered.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        return controller.get();
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: the newest activity of this class and those above it finish. */
    private void clearTop(Class<? extends Activity> type) {
        int from = -1;
        for (int i = 0; i < stack.size(); i++)
            if (stack.get(i).get().getClass() == type)
                from = i;
        clearFrom(from);
    }

    /** The activities from this place in the stack up finish (FLAG_ACTIVITY_CLEAR_TASK: all of them). */
    private void clearFrom(int from) {
        int top = stack.size() - 1;
        for (int i = top; from >= 0 && i >= from; i--) {
            ActivityController<? extends Activity> gone = stack.remove(i);
            gone.get().finish();
            (i == top ? gone.pause().stop() : gone).destroy();
        }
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
            requests.put(start(intent), intent);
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
            rootViews().forEach(this::finishPageLoads);
            // Time passes for the app's delayed work too, as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final Map<WebView, String> finishedPages = new WeakHashMap<>();

    /** The pages that WebViews loaded finish loading, as on a phone: their clients hear onPageFinished once. */
    private void finishPageLoads(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null && !page((WebView) view).isEmpty()
                && !page((WebView) view).equals(finishedPages.put((WebView) view, page((WebView) view))))
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, ((WebView) view).getUrl());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                finishPageLoads(((ViewGroup) view).getChildAt(i));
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

    private final List<android.app.Service> services = new ArrayList<>();

    /** Waits, as settle does, until a visible view shows this text or has this id name; fails after 15 s. */
    public void waitFor(String textOrId) throws Exception {
        waitFor(textOrId, () -> shown(textOrId));
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service))
                services.add(Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create()
                        .handleIntent().get());
            else
                services.add(Robolectric.buildService((Class<? extends android.app.Service>) service, intent).create().startCommand(0, 1).get());
        }
    }

    /**
     * The app's process ends, as when a phone kills it: the services it ran stop and their timers
     * are cancelled, and the background work it started (AsyncTasks, RxJava's io scheduler, which
     * runs on their pool here) finishes. What that work posted to the main looper is then dropped
     * with the test's looper, so nothing of this test reaches the next test's app.
     */
    public void end() throws Exception {
        for (android.app.Service service : services) {
            for (Field field : service.getClass().getDeclaredFields())
                if (field.getType() == Timer.class) {
                    field.setAccessible(true);
                    Timer timer = (Timer) field.get(service);
                    if (timer != null)
                        timer.cancel();
                }
            service.onDestroy();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                thread.join(2000);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 2 && System.currentTimeMillis() < end; Thread.sleep(10))
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
    }

    /** Activities the app starts come up; finished ones go away, handing a result to the app's starter. */
    private void followFinishedAndStarted() {
        // Robolectric hands out the newest start first: they come up in the order the app made them.
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; )
            started.add(0, next);
        started.forEach(this::startOrSendOut);
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                int index = stack.indexOf(controller);
                controller.pause().stop().destroy();
                stack.remove(controller);
                if (index > 0 && index == stack.size()) {
                    Activity previous = top();
                    stack.get(stack.size() - 1).restart();
                    previous.getWindow().getDecorView().setVisibility(View.VISIBLE);
                    if (requests.containsKey(activity))
                        shadowOf(previous).receiveResult(requests.get(activity), shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                    stack.get(stack.size() - 1).resume();
                }
            }
        }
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

    /** Whether a visible view shows this text or has this id name. */
    public static boolean shown(String textOrId) {
        try {
            find(textOrId);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static View find(View view, String textOrId) {
        if (!view.isShown())
            return null;
        if (view.getId() > 0 && view.getResources() != null && textOrId.equals(idName(view)))
            return view;
        if (view instanceof TextView && textOrId.contentEquals(((TextView) view).getText()))
            return view;
        if (view.getContentDescription() != null && textOrId.contentEquals(view.getContentDescription()))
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

    /** Every visible text of every window, topmost last, the newest toast and the newest notification. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : rootViews()) {
            out.append("[").append(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle()).append("]\n");
            texts(root, out);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        List<Notification> shade = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        if (!shade.isEmpty())
            out.append("notification: ").append(shade.get(shade.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(shade.get(shade.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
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

    /** The GPS on and giving this fix: its last known location and an update to the listeners. */
    public static void locate(double lat, double lng) {
        ShadowLocationManager gps = shadowOf(app().getSystemService(LocationManager.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        gps.simulateLocation(fix);
    }

    /** Wi-Fi connected or not (mobile data stays off). */
    public void online(boolean on) {
        ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", on));
        network.setActiveNetworkInfo(on ? network(ConnectivityManager.TYPE_WIFI, "WIFI", true) : null);
    }

    /** Drags the call button of the row showing this phone number to the row's right edge. */
    public static void drag(String phone) {
        View button = ((View) find(phone).getParent()).findViewById(R.id.imageButton);
        float edge = ((View) button.getParent()).getWidth();
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, edge / 2, 0);
        touch(button, MotionEvent.ACTION_MOVE, edge, 0);
        touch(button, MotionEvent.ACTION_UP, edge, 0);
    }

    /** A tap on the visible map where it draws this point (a marker there is clicked). */
    public static void tapMap(double lat, double lng) {
        View map = find("map");
        FragmentManager.<SupportMapFragment>findFragment(map).getMapAsync(googleMap -> {
            Point at = googleMap.getProjection().toScreenLocation(new LatLng(lat, lng));
            touch(map, MotionEvent.ACTION_DOWN, at.x, at.y);
            touch(map, MotionEvent.ACTION_UP, at.x, at.y);
        });
    }

    /** The Back key pressed and released on the top activity, as the device sends it. */
    public void pressBack() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger down and up on the middle of the view, for views that act on touch, not click. */
    public static void press(String textOrId) {
        View view = find(textOrId);
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Pulls the list in this SwipeRefreshLayout down and lets go; the host draws no frames, so the spinner's animation ends here. */
    public static void pull(String id) {
        View layout = find(id);
        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        for (int y = 50; y <= 1000; y += 50)
            touch(layout, MotionEvent.ACTION_MOVE, 10, y);
        touch(layout, MotionEvent.ACTION_UP, 10, 1000);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    /** Firebase hands the app's messaging service a new token. */
    public static void pushToken(String token) throws Exception {
        messaging().onNewToken(token);
    }

    /** Firebase delivers a data message of KEY=VALUE pairs to the app's messaging service. */
    public static void push(String... data) throws Exception {
        Bundle bundle = new Bundle();
        for (String pair : data)
            bundle.putString(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        messaging().onMessageReceived(new RemoteMessage(bundle));
    }

    private static FirebaseMessagingService messaging() throws Exception {
        String name = app().getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app().getPackageName()), 0).serviceInfo.name;
        return (FirebaseMessagingService) Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
    }

    /** A tap on the newest notification in the shade. */
    public static void openNotification() throws Exception {
        List<Notification> shade = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        shade.get(shade.size() - 1).contentIntent.send();
    }

    /** Turns the open date picker to this day (dd.MM.yyyy), as a user scrolling it; its OK then sets it. */
    public static void pickDate(String date) {
        String[] day = date.split("\\.");
        ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .updateDate(Integer.parseInt(day[2]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[0]));
    }

    /** The phone's mobile network: its MCC and MNC digits, its name and its country code. */
    public static void operator(String mccMnc, String name, String countryIso) {
        ShadowTelephonyManager phone = shadowOf(app().getSystemService(TelephonyManager.class));
        phone.setNetworkOperator(mccMnc);
        phone.setNetworkOperatorName(name);
        phone.setNetworkCountryIso(countryIso);
    }

    /** A finger held on the view for this long (the clock runs on), then lifted. */
    public static void hold(String textOrId, long millis) {
        View view = find(textOrId);
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** A tap on the item at this position of a list or grid. */
    public static void tapItem(String id, int position) {
        AdapterView<?> list = (AdapterView<?>) find(id);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** The other app that the newest outside intent opened returns this result to the top activity. */
    public void answer(int resultCode, Intent data) {
        shadowOf(top()).receiveResult(outside.get(outside.size() - 1), resultCode, data);
    }

    /** A camera's answer: a small photo in the "data" extra. */
    public static Intent cameraPhoto() {
        return new Intent().putExtra("data", picture(160, 120, 0xFF4A7FB5));
    }

    /** A gallery's answer: the address of an image file. */
    public static Intent galleryImage() throws Exception {
        File image = File.createTempFile("gallery", ".png", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(image)) {
            picture(320, 240, 0xFF6BA368).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(image));
    }

    private static Bitmap picture(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /** The server reachable or not; back up, it starts afresh from its data. */
    public static void server(boolean up) throws Exception {
        Backend.stop();
        if (up)
            Backend.start(URI.create(BuildConfig.ServerUrl).getPort(), Paths.get("stubs/backend/data.json"));
    }
}
