/*
 * Stores the user's routes in the routes table of the personal database, each with departure and
 * destination place and dates, a storage period and a sending status. save returns the id the
 * database assigns; stops and companions in the route_arraves and route_with_me tables refer to a
 * route through that id as their parent id. Reads return one route by id, or all routes with the
 * highest id first.
 */
package ru.selbedex.mid.db.model.route;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.utils.CONST;

@DatabaseTable(tableName = "routes")
public class Route {
    /**
     * Shared by all static helpers; it stays null if the DAO could not be fetched when the class
     * loaded.
     */
    private static Dao<Route, Integer> sDao;
    private static final String ID = "_id";

    //status
    public static final Integer STATUS_CREATED = 0;
    public static final Integer STATUS_SENT = 1;

    static {
        try {
            sDao = DataHelperFactory.getRFPersonalDataHelper().getRouteDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generated on insert; 0 marks a route that has not been saved yet.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "country_id_departure")
    private int countryIdDeparture;
    @DatabaseField(columnName = "city_departure")
    private String cityDeparture;
    @DatabaseField
    private int tenure;
    @DatabaseField(columnName = "delete_date")
    private long deleteDate;
    /**
     * Index into CONST.savePeriodVariable, used by getSaveTimeHuman and stored in the save_time
     * column.
     */
    @DatabaseField(columnName = "save_time")
    private int storageTime;
    @DatabaseField
    private int status;
    @DatabaseField (columnName = "external_id")
    private int externalId;

    @DatabaseField (columnName = "country_id_destination")
    private int countryIdDestination;
    @DatabaseField (columnName = "city_destination")
    private String cityDestination;
    @DatabaseField (columnName = "date_departure")
    private long dateDeparture;
    @DatabaseField (columnName = "date_destination")
    private long dateDestination;

    public Route() {
    }

    public Route(int id, int countryIdDeparture, String cityDeparture, int tenure, long deleteDate, int storageTime, int status, int externalId, int countryIdDestination, String cityDestination, long dateDeparture, long dateDestination) {
        this.id = id;
        this.countryIdDeparture = countryIdDeparture;
        this.cityDeparture = cityDeparture;
        this.tenure = tenure;
        this.deleteDate = deleteDate;
        this.storageTime = storageTime;
        this.status = status;
        this.externalId = externalId;
        this.countryIdDestination = countryIdDestination;
        this.cityDestination = cityDestination;
        this.dateDeparture = dateDeparture;
        this.dateDestination = dateDestination;
    }

    /**
     * Omits id and externalId and leaves both at 0, so save inserts a new row.
     */
    public Route(int countryIdDeparture, String cityDeparture, int tenure, long deleteDate, int storageTime, int status, int countryIdDestination, String cityDestination, long dateDeparture, long dateDestination) {
        this.countryIdDeparture = countryIdDeparture;
        this.cityDeparture = cityDeparture;
        this.tenure = tenure;
        this.deleteDate = deleteDate;
        this.storageTime = storageTime;
        this.status = status;
        this.countryIdDestination = countryIdDestination;
        this.cityDestination = cityDestination;
        this.dateDeparture = dateDeparture;
        this.dateDestination = dateDestination;
    }

    /**
     * createOrUpdate inserts when the id is 0 and writes the generated id back into value, so the
     * returned id is that of the new row. For a stored id the row is updated and the same id is
     * returned. Returns -1 on failure.
     */
    public static int save(Route value) {
        try {
            sDao.createOrUpdate(value);
            return value.getId();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static Route get(int id) {
        try {
            return sDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sorted by _id descending, so the route with the highest id comes first; returns null on
     * failure.
     */
    public static List<Route> getAll() {
        try {
            return sDao.queryBuilder().orderBy(ID, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void delete(int id) {
        try {
            sDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all routes and deletes them as one collection; rows in other tables are not touched
     * here.
     */
    public static void deleteAll() {
        try {
            sDao.delete(sDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getCityDeparture() {
        return cityDeparture;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getExternalId() {
        return externalId;
    }

    public void setExternalId(int externalId) {
        this.externalId = externalId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCountryIdDeparture() {
        return countryIdDeparture;
    }

    public int getStorageTime() {
        return storageTime;
    }

    public void setStorageTime(int storageTime) {
        this.storageTime = storageTime;
    }

    /**
     * Returns the departure city, since there is no separate name field.
     */
    public String getName() {
        return cityDeparture;
    }

    public int getCountryIdDestination() {
        return countryIdDestination;
    }

    public String getCityDestination() {
        return cityDestination;
    }

    public long getDateDepartureDate() {
        return dateDeparture;
    }

    public long getDestinationDate() {
        return dateDestination;
    }

    /**
     * Maps a storage time of 0, 1 or 2 to the matching entry of CONST.savePeriodVariable; any
     * other value gives an empty string.
     */
    public String getSaveTimeHuman() {
        switch (getStorageTime()) {
            case 0:
                return CONST.savePeriodVariable[0];
            case 1:
                return CONST.savePeriodVariable[1];
            case 2:
                return CONST.savePeriodVariable[2];
        }
        return "";
    }

    public void setDateDeparture(long value) {
        this.dateDeparture = value;
    }
}
