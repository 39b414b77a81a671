/*
 * Builds a per-app storage directory path, preferring external storage when it is mounted, and
 * creates the directory if needed.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import ru.selbedex.mid.R;

public class FilePathHelper {
    public static final String FILE_DIR = "files";

    public static String getStoragePath(Context context, String dirType) {
        final String state = Environment.getExternalStorageState();
        final String storagePath;
        // Internal fallback, replaced below by the app's folder on external storage when that
        // storage is mounted.
        String parentPath = "/data/data/" + context.getPackageName() + "/";

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            parentPath = Environment.getExternalStorageDirectory().toString()
                    + "/Android/data/" + context.getPackageName() + "/";
        }

        // A null or empty dirType yields the parent path itself; with storage mounted, "files"
        // gives .../Android/data/<package>/files/ with a trailing slash.
        if (!TextUtils.isEmpty(dirType)) {
            storagePath = parentPath + dirType + "/";
        } else {
            storagePath = parentPath;
        }

        final File dirFile = new File(storagePath);

        if (!dirFile.isDirectory()) {
            // A failed mkdirs is only logged; the path is returned anyway, so callers may get a
            // directory that does not exist.
            if (!dirFile.mkdirs()) {
                final String privateDirError = context.getString(R.string.unable_to_makedir);
                Log.e(FilePathHelper.class.getName(), privateDirError);
            }
        }

        return storagePath;
    }
}
