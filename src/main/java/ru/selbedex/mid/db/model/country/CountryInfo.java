/*
 * Stores downloaded per-country content (text, image, consul link and date) in the country_infos
 * table, reached through the personal data helper rather than the one behind Country. Its list
 * methods merge this data into Country objects. Countries that have a stored record are enriched
 * and flagged as downloaded, and those without one can be separated from a list by name.
 */
package ru.selbedex.mid.db.model.country;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "country_infos")
public class CountryInfo {
    /**
     * The country id doubles as the primary key, so each country has at most one stored record.
     */
    @DatabaseField(columnName = "country_id", id = true)
    protected Integer countryId;
    @DatabaseField
    protected Integer date;
    @DatabaseField
    protected String content;
    @DatabaseField
    protected String image;
    @DatabaseField(columnName = "link_consul")
    protected String linkConsul;
    private static final String CONTENT = "content";
    private static final String DATE = "date";
    private static final String ID = "id";
    private static final String IMAGE = "image";
    private static final String LINK_CONSUL = "link_consul";
    private static Dao<CountryInfo, Integer> sDao;

    static {
        try {
            sDao = DataHelperFactory.getRFPersonalDataHelper().getCountryInfoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public CountryInfo() {
    }

    public CountryInfo(JSONObject countryJSON) throws JSONException {
        this.countryId = countryJSON.getInt(ID);
        this.content = countryJSON.getString(CONTENT);
        this.date = countryJSON.getInt(DATE);
        this.linkConsul = countryJSON.getString(LINK_CONSUL);
        this.image = countryJSON.getString(IMAGE);
    }

    public Integer getCountryId() {
        return countryId;
    }

    public Integer getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    private String getLinkConsul() {
        return linkConsul;
    }

    public static void saveCountryDownload(CountryInfo countryInfo) {
        try {
            // createOrUpdate replaces any earlier record for the same country id.
            sDao.createOrUpdate(countryInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<Country> getCountryDownloadListWithStatus(List<Country> countries) {

        CountryInfo countryInfo;

        List<Country> filtered = new ArrayList<>();

        // Countries without a record, or whose lookup fails, are left out of the result.
        for (Country country : countries) {
            try {
                countryInfo = sDao.queryForId(country.getId());
            } catch (SQLException e) {
                e.printStackTrace();
                continue;
            }
            if (countryInfo == null) {
                continue;
            }
            // The passed Country objects themselves are changed. isNew is true when the catalogue
            // date is later than the stored one, e.g. a country date of 20 against a stored 15
            // gives true, while equal dates give false.
            country.
                    setContent(countryInfo.getContent()).
                    setLinkConsul(countryInfo.getLinkConsul()).
                    setIcon(countryInfo.getImage()).
                    setDownload(true).
                    setNew(country.getDate() > countryInfo.getDate()? true:false);
            filtered.add(country);
        }
        return filtered;
    }

    public static List<Country> getAllCountriesWithStatus(List<Country> countries) {

        // Builds the downloaded list from every stored country plus the id-0 placeholder, then
        // removes those entries from the given list. Because Country equality compares names only,
        // any entry sharing a name with a downloaded country is dropped. The caller's list is
        // modified and returned.
        countries.removeAll(getCountryDownloadListWithStatus(Country.getAllCountries(true)));

        return countries;
    }

    public static void delete(int countryId) {
        try {
            sDao.deleteById(countryId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;

        if (!(o instanceof CountryInfo))
            return false;

        CountryInfo info = (CountryInfo) o;
        // Every stored field takes part, unlike Country, which compares names only.
        return new EqualsBuilder().append(countryId, info.countryId).append(content, info.content).append(date, info.date).append(linkConsul, info.linkConsul).append(image, info.image).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .append(countryId)
                .append(content)
                .append(date)
                .append(linkConsul)
                .append(image)
                .toHashCode();
    }
}
