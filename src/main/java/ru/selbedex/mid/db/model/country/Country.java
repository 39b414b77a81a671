/*
 * Mirrors a JSON-supplied country list in the countries table, applying create, update and delete
 * actions and offering lookups by id or as a full list. Only id, name, date and icon are stored.
 * The content, consul link, download and new flags and the selection state live in memory only,
 * and are filled in by CountryInfo.getCountryDownloadListWithStatus or by callers. Equality and
 * hashing use the name alone, which CountryInfo relies on when it removes downloaded countries
 * from a list.
 */
package ru.selbedex.mid.db.model.country;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.ui.BaseActivity;

@DatabaseTable(tableName = "countries")
public class Country {
    @DatabaseField(id = true)
    protected Integer id;
    @DatabaseField
    protected String name;
    @DatabaseField
    protected Integer date;
    /**
     * Its last path segment names the locally cached image file that getIcon reads.
     */
    @DatabaseField
    protected String icon; // url
    protected String content;
    protected String linkConsul;
    protected boolean download;
    protected boolean isNew;
    private static Dao<Country, Integer> sDao;
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String DATE = "date";
    private static final String ACTION = "action";

    public static final String VIDEO = "video";
    public static final String GALLERY = "gallery";

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getCountryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Country() {
    }

    /**
     * The JSON supplies only id, name and date; icon starts empty and is later set from the
     * downloaded CountryInfo image.
     */
    public Country(JSONObject countryJSON) throws JSONException {
        this.id = countryJSON.getInt(ID);
        this.name = countryJSON.getString(NAME);
        this.date = countryJSON.getInt(DATE);
        this.icon = "";
    }

    public Country(Integer id, String name, Integer date) {
        this.id = id;
        this.name = name;
        this.date = date;
        this.content = null;
        this.linkConsul = null;
        this.download = false;
        this.isNew = false;
        this.icon = "";
    }

    public String getContent() {
        return content;
    }

    public String getLinkConsul() {
        return linkConsul;
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public Integer getDate() {
        return date;
    }

    public String getIconURL() {
        return icon;
    }

    public Bitmap getIcon(Context context) {

        String fileName;
        String downloadImageURL = getIconURL();
        // The greedy match strips everything up to the last slash, so a/b/flag.png becomes
        // flag.png; a value with no slash is used whole.
        fileName = downloadImageURL.replaceAll(".+/", "");
        String imagePath = BaseActivity.getStoragePath(context, "files") + fileName;

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = 102;
            options.outHeight = 102;
            // decodeFile returns null when the file is missing or cannot be decoded, and any
            // exception also leaves the result null.
            bitmap = BitmapFactory.decodeFile(imagePath);
        } catch (Exception e) {
        }

        return bitmap;
    }

    public Country setDate(Integer date) {
        this.date = date;
        return this;
    }

    public Country setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public Country setName(String name) {
        this.name = name;
        return this;
    }

    public Country setContent(String content) {
        this.content = content;
        return this;
    }

    public Country setLinkConsul(String linkConsul) {
        this.linkConsul = linkConsul;
        return this;
    }

    public Country setDownload(boolean download) {
        this.download = download;
        return this;
    }

    public Country setNew(boolean isNew) {
        this.isNew = isNew;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDownload() {
        return download;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Not annotated, so the selection is never persisted; callers set it through setSelected.
     */
    private boolean selected;

    public void setSelected(boolean isChecked) {
        this.selected = isChecked;
    }

    @Override
    public String toString() {
        return name;
    }

    public static void synchronize(JSONArray countriesJSON) throws JSONException {

        for (int i = 0; i < countriesJSON.length(); i++) {
            // Each element must carry an action key; a missing key throws JSONException and stops
            // the loop, leaving earlier elements already applied.
            JSONObject countryJSON = countriesJSON.getJSONObject(i);
            // delete on receive delete action
            if (countryJSON.getString(ACTION).equalsIgnoreCase("delete")) {
                try {
                    sDao.deleteById(countryJSON.getInt(ID));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // or else update/create
            } else {
                try {
                    // createOrUpdate keys on id, so a repeated id overwrites the stored name and
                    // date and also resets the stored icon to empty.
                    sDao.createOrUpdate(new Country(countryJSON));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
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


    public static List<Country> getAllCountries(Boolean all) {
        try {
            List<Country> countries = sDao.queryForAll();
            // With all set, a placeholder entry with id 0 and date 0 is appended after the stored
            // rows; it is never written to the table.
            if (all)
                countries.add(new Country(0, "\u0412\u0441\u0435 \u0441\u0442\u0440\u0430\u043d\u044b", 0));

            return countries;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // On a database error an empty list is returned rather than null.
        return new ArrayList<>();
    }

    public static void updateCountryDate(Integer countryId, Integer countryDate) {
        Country country;
        try {
            country = sDao.queryForId(countryId);
            // Unknown ids are ignored rather than creating a row.
            if (country == null) {
                return;
            }
            country.setDate(countryDate);
            sDao.update(country);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static Country getCountryById(int id) {
        try {
            return sDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            // Callers get null both for a missing id and for a database error.
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;

        if (!(o instanceof Country))
            return false;

        Country country = (Country) o;
        // Only the name is compared, so two countries with different ids but the same name are
        // equal; hashCode uses the same field to stay consistent.
        return new EqualsBuilder().append(name, country.name).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .append(name)
                .toHashCode();
    }
}
