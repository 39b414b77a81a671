/*
 * Maps the legal_aid table through ORMLite, using a DAO fetched once when the class loads. Rows
 * are written with saveAll, which upserts by _id and moves on past a row that fails. getMessage
 * reads them back as a single record.
 */
package ru.selbedex.mid.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "legal_aid")
public class LegalAid {

	private static Dao<LegalAid, Integer> sDao;

	static {
		try {
			sDao = DataHelperFactory.getRFDataHelper().getLegalAidDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@DatabaseField(columnName = "_id", id = true)
	private long id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String information;

	public LegalAid() { }

	public LegalAid(int id, String name, String information) {
		this.id = id;
		this.name = name;
		this.information = information;
	}

	public static void delete(int id) {
		try {
			sDao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void saveAll(List<LegalAid> legalAids) {
		for (LegalAid legalAid : legalAids) {
			try {
				sDao.createOrUpdate(legalAid);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the first row. ORMLite's queryForFirst gives null on an empty table, so only a
	 * failed query leaves this freshly built empty LegalAid as the result.
	 */
	public static LegalAid getMessage() {
		LegalAid legalAid = new LegalAid();

		try {
			legalAid = sDao.queryBuilder().queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return legalAid;
	}


	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getInformation() {
		return information;
	}
}
