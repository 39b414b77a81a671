package ru.selbedex.mid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * OrmLite helper over a database shipped in assets/databases/<name>. The asset is copied in before
 * the first open when the database is missing or older than the forced-upgrade version.
 */
public class SQLiteAssetHelper extends OrmLiteSqliteOpenHelper {

    private final Context mContext;
    private final String mName;
    private int mForcedUpgradeVersion = 0;
    private boolean mChecked = false;

    public SQLiteAssetHelper(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
        mName = name;
    }

    public void setForcedUpgrade(int version) {
        mForcedUpgradeVersion = version;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        copyDatabaseIfNeeded();
        return super.getWritableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        copyDatabaseIfNeeded();
        return super.getReadableDatabase();
    }

    private void copyDatabaseIfNeeded() {
        if (mChecked) {
            return;
        }
        File file = mContext.getDatabasePath(mName);
        if (!file.exists() || getVersion(file) < mForcedUpgradeVersion) {
            SQLiteDatabase.deleteDatabase(file);
            try {
                FileUtils.copyInputStreamToFile(mContext.getAssets().open("databases/" + mName), file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot copy assets/databases/" + mName, e);
            }
        }
        mChecked = true;
    }

    /**
     * An unreadable file counts as version 0, so it is replaced by the asset.
     */
    private static int getVersion(File file) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            int version = db.getVersion();
            db.close();
            return version;
        } catch (SQLiteException e) {
            return 0;
        }
    }

    /**
     * The tables come with the asset, so there is nothing to create or migrate.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
