/*
 * Maps rows of the news_agencies table to Agency objects and wraps one static DAO, obtained from
 * the RF data helper when the class loads, in static helpers that list, upsert and delete rows.
 * The primary key is the fixed id carried by each instance, so saveAll updates an agency whose id
 * is already stored instead of adding a second row. getIcon reads a cached image file named after
 * the last segment of the image path.
 */
package ru.selbedex.mid.db.model.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.helper.FilePathHelper;

@DatabaseTable (tableName = "news_agencies")
public class Agency {
    // Shared by every static helper; it stays null if fetching the DAO throws while the class
    // loads.
    private static Dao<Agency, Integer> sDao;
    private static final String TYPE = "type";

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getAgencyDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;
    @DatabaseField
    private String image;
    @DatabaseField
    private String text;
    @DatabaseField
    private int type;
    @DatabaseField
    private long date;

    public Agency() {
    }

    public Agency(int id, String name, String text, String url, int type, String image, long date) {
        this.id = id;
        this.name = name;
        this.text = text;
        this.url = url;
        this.type = type;
        this.image = image;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    // Removes everything up to the last slash, so "img/logos/a.png" becomes "a.png", then decodes
    // that file from the app's "files" storage folder. Returns null when the file is missing or
    // decoding throws. The image field must not be null.
    public Bitmap getIcon() {
        String imageName = getImage().replaceAll(".+/", "");
        String imagePath = FilePathHelper.getStoragePath(MyApp.getAppContext(), "files") + imageName;
        if (new File(imagePath).exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.outWidth = 102;
                options.outHeight = 102;
                return BitmapFactory.decodeFile(imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Sorted by type ascending; returns null, not an empty list, when the query fails.
    public static List<Agency> getAll() {
        try {
            return sDao.queryBuilder().orderBy(TYPE, true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Each row is written on its own, so a row that fails is logged and the remaining rows are
    // still saved.
    public static void saveAll(List<Agency> value) {
        for (Agency o : value) {
            try {
                sDao.createOrUpdate(o);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static void delete(int id) {
        try {
            sDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Loads every row and then deletes that list as one collection.
    public static void deleteAll() {
        try {
            sDao.delete(sDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
