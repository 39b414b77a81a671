// Small working replacement of florent37's runtime-permission: asks the activity through its ActivityResultRegistry; the answer reaches it via the activity's onRequestPermissionsResult (Robolectric: pass ShadowActivity.getLastRequestedPermission().requestCode).
package com.github.florent37.runtimepermission;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks through the activity's ActivityResultRegistry, registering a new key on each ask() and
 * unregistering it once answered, where florent37's library requests through a fragment it adds to
 * the activity.
 */
public class RuntimePermission {

    public interface Callback {
        void onResponse(PermissionResult result);
    }

    private static int lastKey;

    private final FragmentActivity activity;
    private String[] permissions = new String[0];
    private Callback accepted;
    private Callback denied;
    private Callback foreverDenied;
    private ActivityResultLauncher<String[]> launcher;

    private RuntimePermission(FragmentActivity activity) {
        this.activity = activity;
    }

    public static RuntimePermission askPermission(FragmentActivity activity) {
        return new RuntimePermission(activity);
    }

    public RuntimePermission request(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public RuntimePermission onAccepted(Callback callback) {
        accepted = callback;
        return this;
    }

    public RuntimePermission onDenied(Callback callback) {
        denied = callback;
        return this;
    }

    public RuntimePermission onForeverDenied(Callback callback) {
        foreverDenied = callback;
        return this;
    }

    public void ask() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            respond(accepted);
            return;
        }
        launcher = activity.getActivityResultRegistry().register("runtime-permission-" + ++lastKey,
                new ActivityResultContracts.RequestMultiplePermissions(), granted -> onAnswer(missing, granted));
        launcher.launch(missing.toArray(new String[0]));
    }

    private void onAnswer(List<String> asked, Map<String, Boolean> granted) {
        launcher.unregister();
        boolean anyDenied = false;
        for (String permission : asked) {
            if (Boolean.TRUE.equals(granted.get(permission)))
                continue;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                respond(foreverDenied);
                return;
            }
            anyDenied = true;
        }
        respond(anyDenied ? denied : accepted);
    }

    private void respond(Callback callback) {
        if (callback != null)
            callback.onResponse(new PermissionResult());
    }
}
