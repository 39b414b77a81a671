/*
 * Maps the institution_legal table through ORMLite and answers the lookups needed to browse by
 * country, then city, then institution. A static block fetches the shared DAO from the data helper
 * once when the class loads, and every static query goes through it. getJuridicalHelpCountries
 * joins the distinct country ids with the full country list, and getJuridicalHelpCities turns one
 * country's distinct locations into City objects. getItemsByLocation returns the full rows for one
 * country and location. Query failures are printed and returned as null, which both helpers treat
 * like an empty result.
 */
package ru.selbedex.mid.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.db.model.country.CountrySimple;

@DatabaseTable(tableName = "institution_legal")
public class InstitutionLegal {

	/**
	 * Column names reused by the query builders below; they must match the names of the annotated
	 * fields, and location has no explicit columnName.
	 */
	private final static String COUNTRY_ID = "country_id";
	private final static String LOCATION = "location";

	private static Dao<InstitutionLegal, Integer> sDao;

	static {
		try {
			sDao = DataHelperFactory.getRFDataHelper().getInstitutionLegalDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id comes from the data source and is not generated, so saveAll's createOrUpdate replaces
	 * a row with the same _id instead of adding one.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String emails;

	@DatabaseField(columnName = "working_hours")
	private String workingHours;

	@DatabaseField
	private String phones;

	@DatabaseField(index = true)
	private String location;

	@DatabaseField
	private String address;

	@DatabaseField
	private String text;

	@DatabaseField(columnName = COUNTRY_ID, index = true)
	private long countryId;

	public InstitutionLegal() { }

	public InstitutionLegal(int id, String name, String emails, String workingHours, String phones, String location, String address, String text, long countryId) {
		this.id = id;
		this.name = name;
		this.emails = emails;
		this.workingHours = workingHours;
		this.phones = phones;
		this.location = location;
		this.address = address;
		this.text = text;
		this.countryId = countryId;
	}

	public static QueryBuilder getQueryBuilder() {
		return sDao.queryBuilder();
	}

	public static void delete(int id) {
		try {
			sDao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void saveAll(List<InstitutionLegal> lstItems) {
		for (InstitutionLegal item : lstItems) {
			try {
				sDao.createOrUpdate(item);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Only country_id is selected, so each returned object carries just its countryId and leaves
	 * the other fields unset; distinct gives one entry per country.
	 */
	public static List<InstitutionLegal> getAllCountriesId() {
		try {
			return sDao.queryBuilder().selectColumns(COUNTRY_ID).distinct().query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns one object per distinct country and location pair of the given country, in ascending
	 * location order, with only those two fields filled.
	 */
	public static List<InstitutionLegal> getLocationsByCountryId(long countryId) {
		try {
			return sDao.queryBuilder().selectColumns(InstitutionLegal.COUNTRY_ID, InstitutionLegal.LOCATION).distinct().orderBy(InstitutionLegal.LOCATION, true).where().eq(InstitutionLegal.COUNTRY_ID, countryId).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static List<InstitutionLegal> getItemsByLocation(long countryId, String location) {
		try {
			return sDao.queryBuilder().where().eq(InstitutionLegal.COUNTRY_ID, countryId).and().eq(InstitutionLegal.LOCATION, location).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public long getId() {
		return id;
	}

	public long getCountryId() {
		return countryId;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getWorkingHours() {
		return workingHours;
	}

	public String getAddress() {
		return address;
	}

	public String getText() {
		return text;
	}

	public String getPhones() {
		return phones;
	}

	public String getEmails() {
		return emails;
	}

	/**
	 * For each distinct id, the inner loop stops at the first country with that id, and ids with
	 * no country are dropped. Sorting ignores case, so ids naming "spain" and "Austria" give
	 * Austria then spain. If either list is null or empty, the result is empty.
	 */
	public static List<CountrySimple> getJuridicalHelpCountries() {
		List<CountrySimple> allCountries = CountrySimple.getAllCountries();
		List<InstitutionLegal> juridicalHelpCountries = InstitutionLegal.getAllCountriesId();
		List<CountrySimple> countrySimpleList = new ArrayList<>();
		if (juridicalHelpCountries != null && juridicalHelpCountries.size() > 0 && allCountries != null && allCountries.size() > 0) {
			for (InstitutionLegal juridicalCountry : juridicalHelpCountries) {
				for (CountrySimple country : allCountries) {
					if (juridicalCountry.getCountryId() == country.getId()) {
						countrySimpleList.add(country);
						break;
					}
				}
			}
		}

		Collections.sort(countrySimpleList, new Comparator<CountrySimple>() {
			@Override
			public int compare(CountrySimple lhs, CountrySimple rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		return countrySimpleList;
	}

	/**
	 * Keeps the query's location order, one City per distinct location, or returns an empty list
	 * when the query fails or finds nothing.
	 */
	public static List<City> getJuridicalHelpCities(long countryId) {
		List<City> cityList = new ArrayList<>();
		List<InstitutionLegal> locations = InstitutionLegal.getLocationsByCountryId(countryId);
		if (locations != null && locations.size() > 0) {
			for (InstitutionLegal item : locations) {
				cityList.add(new City(item.getCountryId(), item.getLocation()));
			}
		}
		return cityList;
	}
}
