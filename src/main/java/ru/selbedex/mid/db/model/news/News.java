/*
 * Maps rows of the news table, which are filled from JSON through the Gson names on the fields,
 * and offers static helpers over one DAO from the RF data helper. Reads page through the table
 * newest first, ten rows at a time, optionally for one country. Deletion walks every stored row
 * and removes the cached files for its image and description URLs from the "files" storage folder
 * before it removes the row; delete() also calls Link.delete with each news id. Country names are
 * not stored but looked up through Country when asked for.
 */
package ru.selbedex.mid.db.model.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.db.model.country.Country;
import ru.selbedex.mid.helper.FilePathHelper;

@DatabaseTable(tableName = "news")
public class News {
    private static Dao<News, Integer> sDao;
    private static final String DATE = "date";
    private static final String COUNTRY_ID = "country_id";
    /**
     * Page size for getAll; the offset passed to getAll counts rows, not pages.
     */
    private static final long QUERY_LIMIT = 10;

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getNewsDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The primary key comes from the data, not the database, so createOrUpdate in saveAll matches
     * incoming items by this id.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int date;
    @DatabaseField(columnName = COUNTRY_ID)
    @SerializedName(value = "country_id")
    private int countryId;
    @DatabaseField
    private int type;

    @DatabaseField(columnName = "image_url")
    @SerializedName(value = "image")
    private String imageUrl;

    @DatabaseField(columnName = "image_description_url")
    @SerializedName(value = "image_description")
    private String imageDescriptionUrl;

    @DatabaseField
    @SerializedName(value = "content")
    private String description;

    public News() {
    }

    public News(int id, String name, int date, int countryId, int type, String description, String imageUrl, String imageDescriptionUrl) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.countryId = countryId;
        this.type = type;
        this.description = description;
        this.imageUrl = imageUrl;
        this.imageDescriptionUrl = imageDescriptionUrl;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageDescriptionUrl() {
        return imageDescriptionUrl;
    }

    public String getName() {
        return name;
    }

    public int getDate() {
        return date;
    }

    public int getCountryId() {
        return countryId;
    }

    /**
     * Returns an empty string when no country with this id is found.
     */
    public String getCountryName() {
        Country country = Country.getCountryById(this.countryId);
        return (country != null) ? country.getName() : "";
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public Bitmap getIcon(Context context) {
        return this.getImage(context, this.getImageUrl());
    }

    /**
     * Derives the file name by removing everything through the last slash, so "pics/n/42.jpg"
     * gives "42.jpg", and decodes it from the "files" storage folder. Returns null when the file
     * is absent or decoding throws.
     */
    private Bitmap getImage(Context context, String imageToDownload) {
        String imageName = imageToDownload.replaceAll(".+/", "");
        String imagePath = FilePathHelper.getStoragePath(context, "files") + imageName;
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

    public static void deleteAll() {
        try {
            List<News> news = sDao.queryForAll();
            for (News n : news) {
                deleteImage(n.getImageUrl());
                deleteImage(n.getImageDescriptionUrl());
                sDao.delete(n);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like deleteAll, but first calls Link.delete with each news id before that item's
     * images and row are removed.
     */
    public static void delete() {
        try {
            List<News> news = sDao.queryForAll();
            for (News n : news) {
                Link.delete(n.getId());
                deleteImage(n.getImageUrl());
                deleteImage(n.getImageDescriptionUrl());
                sDao.delete(n);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips null or empty URLs and URLs with no last path segment; otherwise deletes the file
     * named by that segment inside the storage folder, if it exists.
     */
    private static void deleteImage(String imageUrl) {
        String imagePath = FilePathHelper.getStoragePath(MyApp.getAppContext(), "files");

        if (!TextUtils.isEmpty(imageUrl)) {
            Uri uri = Uri.parse(imageUrl);
            if (uri.getLastPathSegment() == null)
                return;
            File file = new File(imagePath, uri.getLastPathSegment());
            if (file.exists()) file.delete();
        }
    }

    /**
     * Sorted by date descending, skipping begin rows and returning at most ten, so begin = 20
     * yields the 21st to 30th newest items. A countryId of 0 means all countries. It is unboxed
     * for that check, so it must not be null. Returns an empty list on failure.
     */
    public static List<News> getAll(final long begin, Integer countryId) {
        try {
            QueryBuilder<News, Integer> query = sDao.queryBuilder().orderBy(DATE, false).limit(QUERY_LIMIT).offset(begin);
            if (countryId != 0)
                query.where().eq(COUNTRY_ID, countryId);
            return query.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Plain insert: if the id is already stored, create throws and the error is only logged.
     */
    public static void save(News news) {
        try {
            sDao.create(news);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs all upserts inside one DAO batch task; a row that fails is logged and the loop goes on
     * with the next one.
     */
    public static void saveAll(final List<News> newses) {
        try {
            sDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (News n : newses) {
                        try {
                            sDao.createOrUpdate(n);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
