/*
 * Keeps the set of active country ids in the active_countries table and answers which
 * CountrySimple rows are active. saveAll replaces the whole table from a JSON array, while getAll
 * and isActiveCountry join back to CountrySimple by its id through the country_id column. All
 * methods share the static DAO opened when the class loads.
 */
package ru.selbedex.mid.db.model.country;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "active_countries")
public class ActiveCountry {
    /**
     * Column name shared by the field annotation and the queries in getAll and isActiveCountry, so
     * the queries always filter on the mapped column.
     */
    private static final String COUNTRY_ID = "country_id";
    @DatabaseField(id = true)
    private int id;
    @DatabaseField(columnName = COUNTRY_ID)
    private int countryId;
    private static Dao<ActiveCountry, Integer> sDao;

    static {
        // If the DAO cannot be obtained, the error is only printed and sDao stays null.
        try {
            sDao = DataHelperFactory.getRFDataHelper().getActiveCountriesDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ActiveCountry() {

    }

    public ActiveCountry(int id, int countryId) {

        this.id = id;
        this.countryId = countryId;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getId() {
        return id;
    }

    public static void saveAll(JSONArray activeCountriesJSON) throws JSONException {
        // The table is emptied first, so ids restart at 1; a non-numeric element throws
        // NumberFormatException midway and leaves only the rows written before it.
        clean();
        for (int i = 0; i < activeCountriesJSON.length(); i++) {
            int countryId = Integer.valueOf(activeCountriesJSON.getString(i));
            try {
                // Row id is the array position plus one, e.g. the array ["7", "12"] gives rows (1,
                // 7) and (2, 12).
                sDao.createIfNotExists(new ActiveCountry(i + 1, countryId));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static List<CountrySimple> getAll() {
        List<CountrySimple> filtered = new ArrayList<>();
        List<CountrySimple> countries = CountrySimple.getAllCountries();
        // CountrySimple.getAllCountries returns null on a database error; the empty list used
        // instead then yields an empty result.
        countries = countries == null ? new ArrayList<CountrySimple>() : countries;
        for (CountrySimple country : countries) {
            try {
                // One query per country; any matching row marks it active, and the name order of
                // the source list is kept in the result.
                List<ActiveCountry> activeCountries = sDao.queryForEq(COUNTRY_ID, country.getId());
                if (activeCountries.isEmpty()) {
                    continue;
                }
                filtered.add(country);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return filtered;
    }

    public static boolean isActiveCountry(String countryCode) {
        boolean isActive = false;
        try {
            CountrySimple country = CountrySimple.getCountry(countryCode);
            ActiveCountry active = country == null ? null : sDao.queryBuilder().where().eq(COUNTRY_ID, country.getId()).queryForFirst();
            if (active != null && country != null && country.getId() == active.getCountryId())
                isActive = true;
        }
        catch (Exception e) {e.printStackTrace();}
        return isActive;
    }

    public static void clean() {
        try {
            sDao.delete(sDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
