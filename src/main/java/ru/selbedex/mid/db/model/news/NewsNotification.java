/*
 * Stores news notifications in the news_notification table and records in the status column
 * whether each one is new or already seen. save first loads all stored rows and, if one with the
 * same id exists, marks the incoming object as old before upserting it, so a repeated notification
 * is stored as seen. Counting and the id lists filter on status, which lets callers tell unseen
 * notifications from seen ones. All helpers share one DAO from the RF data helper.
 */
package ru.selbedex.mid.db.model.news;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "news_notification")
public class NewsNotification {
    private static Dao<NewsNotification, Integer> sDao;
    private static final String STATUS = "status";
    private static final String DATE = "date";

    /**
     * Status values stored in the status column; any other value matches neither the count nor
     * either id list.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_OLD = 1;

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getNewsNotificationDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private int date;
    @DatabaseField
    private String geo;
    @DatabaseField
    private int status;

    public NewsNotification() {
    }

    public NewsNotification(int id, String name, String description, int date, String geo, int status) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.date = date;
        this.geo = geo;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public int getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getGeo() {
        return geo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Two notifications are equal when their ids match, whatever their other fields hold. save
     * relies on this through List.contains.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NewsNotification) {
            NewsNotification elem = (NewsNotification) obj;
            if (this.id == elem.id) return true;
        }
        return false;
    }

    /**
     * When the id is already stored, this overwrites the caller's status with STATUS_OLD, and that
     * changed status is what gets written. If getAll fails it returns null, and the row is written
     * with its status unchanged.
     */
    public static void save(NewsNotification value) {
        try {
            List<NewsNotification> news = getAll();
            if (news != null)
                if (news.contains(value)) {
                    value.setStatus(STATUS_OLD);
                }
            sDao.createOrUpdate(value);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * createIfNotExists leaves rows that already exist untouched, so their stored status is kept,
     * unlike save.
     */
    public static void saveAll(List<NewsNotification> value) {
        for (NewsNotification o : value) {
            try {
                sDao.createIfNotExists(o);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static List<NewsNotification> getAll() {
        try {
            return sDao.queryBuilder().orderBy(DATE, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteAll() {
        try {
            sDao.delete(sDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts unseen notifications; returns 0 when the query fails.
     */
    public static long getNumberOfNewsNotifications() {
        try {
            return sDao.queryBuilder().where().eq(STATUS, STATUS_NEW).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the ids of notifications marked old, or null on failure; getNewNews does the same
     * for STATUS_NEW.
     */
    public static List<Integer> getOldNews() {
        try {
            List<NewsNotification> news = sDao.queryBuilder().where().eq(STATUS, STATUS_OLD).query();
            List<Integer> old = new ArrayList<>();
            for (NewsNotification n : news) {
                old.add(n.getId());
            }
            return old;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<Integer> getNewNews() {
        try {
            List<NewsNotification> news = sDao.queryBuilder().where().eq(STATUS, STATUS_NEW).query();
            List<Integer> newIds = new ArrayList<>();
            for (NewsNotification n : news) {
                newIds.add(n.getId());
            }
            return newIds;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
