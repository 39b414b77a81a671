/*
 * Stores institution rows per country with coordinates and contact details, and computes their
 * distance from a given point for display. getAll(countryId, lat, lng) loads a country's rows
 * through the shared DAO, measures each with Location.distanceBetween, and writes the formatted
 * kilometres into the unpersisted distance field. getDistanceString then joins that field with the
 * address. The text exists only on objects returned by that call or given a value through
 * setDistance; fresh loads carry none.
 */
package ru.selbedex.mid.db.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "institution")
public class Institution {
    /**
     * Column names used by the country query and its ordering.
     */
    private static final String COUNTRY_ID = "country_id";
    private static final String TYPE = "type";
    private static Dao<Institution, Integer> sDao;

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getInstitutionDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Primary key taken as given rather than generated, so saveAll upserts by it.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField(columnName = "country_id")
    private int countryId;
    @DatabaseField
    private String address;
    @DatabaseField(columnName = "address_eng")
    private String addressEng;
    @DatabaseField(columnName = "address_orig")
    private String addressOrig;
    /**
     * Coordinates in degrees, combined into a LatLng for the map and the distance math.
     */
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lng;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String fax;
    @DatabaseField
    private String email;
    @DatabaseField
    private String web;
    @DatabaseField
    private String hours;
    @DatabaseField(columnName = "emergency_phone")
    private String emergencyPhone;
    @DatabaseField(columnName = "name_eng")
    private String nameEng;
    @DatabaseField(columnName = "name_orig")
    private String nameOrig;
    @DatabaseField
    private String regions;
    @DatabaseField
    private String links;
    @DatabaseField
    private String additional;
    @DatabaseField
    private int type;

    /**
     * Not annotated, so never stored; it stays null until setDistance runs.
     */
    private String distance;

    /**
     * Example: distance "1.50 км" and address "X" give "1.50 км X"; with no distance set, the text
     * starts with "null".
     */
    public String getDistanceString() {
        return distance + " " + address;
    }

    public Institution() {

    }

    /**
     * Copies all twenty values as given, with no checks.
     */
    public Institution(int id, String name, int countryId,
                       String address, String addressEng,
                       String addressOrig, double lat, double lng,
                       String phone, String fax, String email,
                       String web, String hours, String emergencyPhone,
                       String nameEng, String nameOrig, String regions,
                       String links, String additional, int type) {
        this.id = id;
        this.name = name;
        this.countryId = countryId;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.addressEng = addressEng;
        this.addressOrig = addressOrig;
        this.phone = phone;
        this.fax = fax;
        this.email = email;
        this.web = web;
        this.hours = hours;
        this.emergencyPhone = emergencyPhone;
        this.nameEng = nameEng;
        this.nameOrig = nameOrig;
        this.regions = regions;
        this.links = links;
        this.additional = additional;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Builds a new LatLng on every call.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getWeb() {
        return web;
    }

    public String getHours() {
        return hours;
    }

    public String getEmergencyPhone() {
        return emergencyPhone;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }

    public String getNameEng() {
        return nameEng;
    }

    public String getNameOrig() {
        return nameOrig;
    }

    public String getRegions() {
        return regions;
    }

    public String getLinks() {
        return links;
    }

    public String getAdditional() {
        return additional;
    }

    public String getAddressOrig() {
        return addressOrig;
    }

    public String getAddressEng() {
        return addressEng;
    }

    public int getType() {
        return type;
    }

    /**
     * Each row is upserted separately; a failure is printed and the rest still run.
     */
    public static void saveAll(List<Institution> institutions) {
        for (Institution listItem : institutions) {
            try {
                sDao.createOrUpdate(listItem);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public static Institution get(int id) {
        try {
            return sDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rows are ordered by type ascending. On error this returns an empty list rather than null, so
     * the distance overload can loop over the result either way.
     */
    public static List<Institution> getAll(int countryId) {
        try {
            return sDao.queryBuilder().orderBy(TYPE, true).where().eq(COUNTRY_ID, countryId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<Institution> getAll(int countryId, final double myLat, final double myLng) {
        final List<Institution> institutions = getAll(countryId);
        // One-slot buffer reused for every row; distanceBetween writes the metres into results[0]
        // on each call.
        float[] results = new float[1];
        for (Institution inst : institutions) {
            Location.distanceBetween(myLat, myLng, inst.getLatLng().latitude, inst.getLatLng().longitude, results);
            // Converts metres to kilometres, printed with two decimals in the device locale.
            // Example: 1234.5 m gives 1.2345, which prints as "1.23 км", or "1,23 км" where the
            // locale uses a decimal comma.
            float distance = results[0] / 1000;
            inst.setDistance(String.format(Locale.getDefault(), "%.2f км", distance));
        }
        // The same objects getAll returned, now carrying a distance.
        return institutions;
    }

    public static void delete(int id) {
        try {
            sDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares id, name, country, coordinates, address and contact fields. The English and
     * original names and addresses, regions, links, additional, type and distance are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Institution)) {
            return false;
        }

        Institution rhs = (Institution) obj;
        return new EqualsBuilder()
                .append(id, rhs.id)
                .append(name, rhs.name)
                .append(countryId, rhs.countryId)
                .append(lat, rhs.lat)
                .append(lng, rhs.lng)
                .append(address, rhs.address)
                .append(phone, rhs.phone)
                .append(fax, rhs.fax)
                .append(email, rhs.email)
                .append(web, rhs.web)
                .append(hours, rhs.hours)
                .append(emergencyPhone, rhs.emergencyPhone)
                .isEquals();
    }

    /**
     * Covers a subset of the equals fields: lng is appended twice and lat not at all, which still
     * keeps equal objects at equal hashes.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31)
                .append(id)
                .append(name)
                .append(countryId)
                .append(lng)
                .append(lng)
                .append(address)
                .append(phone)
                .append(fax)
                .append(email)
                .append(web)
                .append(hours)
                .append(emergencyPhone)
                .toHashCode();
    }

    /**
     * True only when latitude and longitude are both exactly equal as LatLng values; inst must be
     * non-null.
     */
    public boolean hasSameLocation(Institution inst) {
        return getLatLng().equals(inst.getLatLng());
    }

}
