/*
 * Stores the stops of a route in a table keyed by a generated id, with each row tied to its route
 * through parent_id. Callers build a stop, set its parent with setParentId and save it; later they
 * load or remove all stops of that route by the same parent id. The DAO comes from the personal
 * data helper, as for Route and WithMe.
 */
package ru.selbedex.mid.db.model.route;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "route_arraves")
public class Arrive {
    private static Dao<Arrive, Integer> sDao;
    private static final String PARENT_ID = "parent_id";

    static {
        try {
            sDao = DataHelperFactory.getRFPersonalDataHelper().getArriveDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generated by the database. An object with id 0 is inserted as a new row by save, and the
     * assigned id is written back into that object.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    @DatabaseField (columnName = "country_id")
    private int countryId;
    @DatabaseField
    private String city;
    @DatabaseField (columnName = "date_departure")
    private long dateDeparture;
    /**
     * The arrival date is stored in the column named "date", next to date_departure.
     */
    @DatabaseField (columnName = "date")
    private long dateArrive;
    @DatabaseField(columnName = PARENT_ID)
    private int parentId;

    public Arrive() {
    }

    public Arrive(int id, int countryId, String city, long dateArrive, long dateDeparture, int parentId) {
        this.id = id;
        this.countryId = countryId;
        this.city = city;
        this.dateDeparture = dateDeparture;
        this.dateArrive = dateArrive;
        this.parentId = parentId;
    }

    /**
     * Leaves id and parentId at 0, so call setParentId before saving, or get(parentId) will not
     * find this stop.
     */
    public Arrive(int countryId, String city, long dateArrive, long dateDeparture) {
        this.countryId = countryId;
        this.city = city;
        this.dateDeparture = dateDeparture;
        this.dateArrive = dateArrive;
    }

    /**
     * Inserts when the id is 0 or not yet stored; otherwise updates the row with that id.
     */
    public static void save(Arrive value) {
        try {
            sDao.createOrUpdate(value);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every stop whose parent_id matches, or null if the query fails.
     */
    public static List<Arrive> get(int parentId) {
        try {
            return sDao.queryBuilder().where().eq(PARENT_ID, parentId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * parentId is a route id, not an Arrive id. Every row under that parent is removed in one
     * statement.
     */
    public static void delete(int parentId) {
        try {
            DeleteBuilder<Arrive, Integer> delete = sDao.deleteBuilder();
            delete.where().eq(PARENT_ID, parentId);
            delete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public long getArriveDate() {
        return dateArrive;
    }

    public long getDepartureDate() {
        return dateDeparture;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDateArrive(long dateArrive) {
        this.dateArrive = dateArrive;
    }

    public void setDateDeparture(long dateDeparture) {
        this.dateDeparture = dateDeparture;
    }
}
