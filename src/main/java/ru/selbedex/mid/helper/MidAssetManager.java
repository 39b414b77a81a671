/*
 * Copies bundled assets into the app's working directory: style.css into cache/, and every asset
 * under files/ into files/. The working directory is the parent of the external files dir when
 * storage is mounted, otherwise the parent of the internal files dir. copyFileFromAssets never
 * overwrites an existing file, so copy can run repeatedly.
 */
package ru.selbedex.mid.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class MidAssetManager {


    public static void copy(Context context) {
        // An empty folder means the asset sits at the assets root.
        copyFileFromAssets(context, "style.css", "", "cache/");
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            // An IOException while listing skips all files/ assets; a failure on a single file is
            // caught inside copyFileFromAssets and does not stop the others.
            files = assetManager.list(FilePathHelper.FILE_DIR);
            if (files != null) {
                for ( String filename : files) {
                    copyFileFromAssets(context, filename, FilePathHelper.FILE_DIR + "/", FilePathHelper.FILE_DIR + "/" );
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copyFileFromAssets(Context context, String filename, String folder, String workingFolder) {
        final File workingPath = getWorkingPath(context);
        InputStream is;
        try {
            is = context.getAssets().open(folder + filename);
            File file = new File(workingPath, workingFolder + filename);
            // The asset is opened before this check, so a missing asset throws an IOException,
            // caught below, and nothing is created.
            if (file.exists()) {
                is.close();
                return;
            }
            // Creates the target folder and its parents; workingFolder "files/" with filename
            // "a.jpg" gives <workingPath>/files/a.jpg.
            FileUtils.forceMkdir(new File(workingPath, workingFolder));
            String newPath = workingPath + "/" + workingFolder + filename;
            OutputStream outStream = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; each chunk is up to 1024
            // bytes.
            while ((length = is.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
            outStream.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike copyFileFromAssets, this writes databases/midRF.png without checking whether it
     * exists, replacing any previous file.
     */
    private static void copyDataBase(Context context) {
        final File workingPath = getWorkingPath(context);
        InputStream is;
        try {
            is = context.getAssets().open("midRF.png");
            FileUtils.forceMkdir(new File(workingPath, "databases"));
            String newPath = workingPath + "/databases" + "/" + "midRF.png";
            OutputStream outStream = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            // Close the streams
            outStream.flush();
            outStream.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File getWorkingPath(Context context) {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ? PathManager
                .getExternalPath(context) : PathManager.getLocalPath(context);
    }


    public static class PathManager {

        private PathManager() {
        }

        /**
         * Parent of getExternalFilesDir(null); null when that directory is unavailable.
         */
        public static File getExternalPath(Context context) {
            File result = null;
            File filesDir = context.getExternalFilesDir(null);
            if (filesDir != null) {
                result = filesDir.getParentFile();
            }
            return result;
        }

        /**
         * Parent of getFilesDir, the app's internal data directory.
         */
        public static File getLocalPath(Context context) {
            File result = null;
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                result = filesDir.getParentFile();
            }
            return result;
        }
    }
}
