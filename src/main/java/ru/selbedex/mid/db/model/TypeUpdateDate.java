/*
 * Keeps one last-update timestamp per data category in the tud table, keyed by the type string.
 * setLastUpdate and getLastUpdate both find the row through getByType, which takes the first row
 * whose type matches.
 */
package ru.selbedex.mid.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "tud")
public class TypeUpdateDate {

	/**
	 * Values stored in the type column, one per category.
	 */
	public final static String DIALING = "dialing";
	public final static String REFERENCE = "reference";
	public final static String LEGAL_AID = "legalaid";
	public final static String INSTITUTION = "institution";
	public final static String ACTIVE_COUNTRIES = "activecountries";
	public final static String INSTITUTION_LEGAL = "institutionlegal";

	public final static String COUNTRY = "country";
	public final static String CATEGORY = "category";
	public final static String RESOURCES = "resources";
	public final static String EMERGENCY_INFO = "emergency_info";

	private static final String TYPE = "type";

	private static Dao<TypeUpdateDate, Integer> sDao;

	static {
		try {
			sDao = DataHelperFactory.getRFDataHelper().getTypeUpdateDateDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Because the id is generated, setLastUpdate's createOrUpdate inserts a new row while its id
	 * is still 0. A row loaded from the table keeps its id and is updated in place.
	 */
	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField(index = true)
	private String type;

	@DatabaseField(defaultValue = "1", columnName = "last_update")
	private long lastUpdate;

	public TypeUpdateDate() { }

	private TypeUpdateDate(String type, long lastUpdate) {
		this.type = type;
		this.lastUpdate = lastUpdate;
	}

	public static void setLastUpdate(String type, long lastUpdate) {
		try {
			TypeUpdateDate row = getByType(type);
			if (row == null) {
				row = new TypeUpdateDate(type, lastUpdate);
			} else {
				row.lastUpdate = lastUpdate;
			}
			sDao.createOrUpdate(row);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static long getLastUpdate(String type) {
		try {
			// When no row exists, getByType returns null and the field access throws. The broad
			// catch turns that, like a query error, into 1, which is the same value as the column
			// default.
			return getByType(type).lastUpdate;
		} catch (Exception e) {
			return 1L;
		}
	}

	private static TypeUpdateDate getByType(String type) throws SQLException {
		return sDao.queryBuilder().where().eq(TYPE, type).queryForFirst();
	}
}
