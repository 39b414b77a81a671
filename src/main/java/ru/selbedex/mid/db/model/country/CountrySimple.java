/*
 * Stores the reference list of countries (id, name, country code) in the country_simple table,
 * applies create, update and delete actions from a JSON array, and serves name-ordered queries.
 * ActiveCountry uses getAllCountries and getCountry(String) to resolve which of these rows are
 * active. Several lookups return null on a database error rather than throwing, so callers must
 * check the result.
 */
package ru.selbedex.mid.db.model.country;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "country_simple")
public class CountrySimple {
    /**
     * The primary key column is named _id in the table but is read from the id key in the JSON.
     */
    @DatabaseField(columnName = "_id", id = true)
    protected int id;
    @DatabaseField
    protected String name;
    @DatabaseField(columnName = "country_code")
    protected String countryCode;

    private static Dao<CountrySimple, Integer> sDao;
    private static final String ID = "id";
    private static final String COUNTRY_CODE_JSON = "code";
    /**
     * Must match the column name in the countryCode annotation, since the queries filter by it;
     * the JSON key is code instead.
     */
    private static String COUNTRY_CODE = "country_code";
    private static final String NAME = "name";

    /**
     * Rows with this code are left out of the drop-down list.
     */
    private static final String COUNTRY_CODE_DEFAULT = "RU";

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getCountrySimplesDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public CountrySimple() {
    }

    public CountrySimple(JSONObject countrySimpleJSON) throws JSONException {
        this.id = countrySimpleJSON.getInt(ID);
        this.name = countrySimpleJSON.getString(NAME);
        this.countryCode = countrySimpleJSON.getString(COUNTRY_CODE_JSON);
    }

    public CountrySimple(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.countryCode = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public static void clear() {
        try {
            // Removes every row by loading them all and then deleting the loaded list.
            sDao.delete(sDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void saveAll(JSONArray countriesJSON) throws JSONException {

        for (int i = 0; i < countriesJSON.length(); i++) {
            JSONObject countryJSON = countriesJSON.getJSONObject(i);
            // delete on receive delete action
            if (countryJSON.getString("action").equals("delete")) {
                try {
                    CountrySimple countrySimple = sDao.queryForId(countryJSON.getInt(ID));
                    sDao.delete(countrySimple);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // or else update/create
            } else {
                try {
                    // createOrUpdate keys on id, so a repeated id replaces the stored name and
                    // code.
                    sDao.createOrUpdate(new CountrySimple(countryJSON));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static List<CountrySimple> getAllCountries() {
        try {
            return sDao.queryBuilder().orderBy(NAME, true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A null result, not an empty list, signals a database error.
        return null;
    }

    public static List<CountrySimple> getAllCountries(boolean forDropDown) {
        try {
            if (forDropDown) {
                // Drop-down variant: same name order, but rows whose code equals the default are
                // excluded.
                return sDao.queryBuilder().orderBy(NAME, true).where().ne(COUNTRY_CODE, getCountryCodeDefault()).query();
            }
            return getAllCountries();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static CountrySimple getCountry(String countryCode) {
        try {
            // Returns the first row with the code, or null when none matches or the query fails.
            return sDao.queryBuilder().where().eq(COUNTRY_CODE, countryCode).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static CountrySimple getCountry(int id) {
        try {
            return sDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void delete(int id) {
        try {
            sDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;

        if (!(o instanceof CountrySimple))
            return false;

        CountrySimple country = (CountrySimple) o;
        // All three fields must match; hashCode below combines the same fields, so equal objects
        // hash alike.
        return new EqualsBuilder().append(name, country.name).append(id, country.id).append(countryCode, country.countryCode).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .append(name)
                .append(id)
                .append(countryCode)
                .toHashCode();
    }

    public static String getCountryCodeDefault() {
        return COUNTRY_CODE_DEFAULT;
    }
}
