/*
 * Holds dialing rows keyed by caller-supplied ids and looks up a prefix from any mix of mcc code,
 * mnc code and operator. The column constants serve both the field mappings and the query builder,
 * so renaming one changes both. Rows are written in bulk through saveAll and removed one by one or
 * all at once.
 */
package ru.selbedex.mid.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "dialing")
public class Dialing {
    private static final String MCC_CODE = "mcc_code";
    private static final String MNC_CODE = "mnc_code";
    private static final String OPERATOR = "operator";

    private static Dao<Dialing, Integer> sDao;

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getDialingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not generated; saveAll upserts on this id.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField(columnName = MCC_CODE)
    private String mccCode;

    @DatabaseField(columnName = MNC_CODE)
    private String mncCode;

    @DatabaseField
    private String operator;

    @DatabaseField
    private String prefix;

    /**
     * No-argument constructor ORMLite uses for loaded rows.
     */
    public Dialing() {

    }

    public Dialing(int id, String mccCode, String mncCode, String operator, String prefix) {
        this.id = id;
        this.mccCode = mccCode;
        this.mncCode = mncCode;
        this.operator = operator;
        this.prefix = prefix;
    }

    public int getId() {
        return id;
    }

    public String getMccCode() {
        return mccCode;
    }

    public String getMncCode() {
        return mncCode;
    }

    public String getOperator() {
        return operator;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Arguments must be non-null, since each is checked by length; if all three are empty it
     * returns null without a query. Example: ("100", "", "op") builds mcc_code = '100' AND
     * operator = 'op' and returns the first match's prefix.
     */
    public static String get(String mccCode, String mncCode, String operator) {
        if (mccCode.length() == 0 && mncCode.length() == 0 && operator.length() == 0)
            return null;
        // Each clause after the first must be joined with and(), so every branch below checks
        // whether an earlier argument already added one.
        Where<Dialing, Integer> where = sDao.queryBuilder().where();
        if (!mccCode.isEmpty())
            try {
                where.eq(MCC_CODE, mccCode);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        if (!mncCode.isEmpty()) {
            if (!mccCode.isEmpty())
                try {
                    where.and().eq(MNC_CODE, mncCode);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            else
                try {
                    where.eq(MNC_CODE, mncCode);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        if (!operator.isEmpty()) {
            // Either earlier code counts, since whichever one was non-empty already opened the
            // condition.
            if (!mncCode.isEmpty() || !mccCode.isEmpty())
                try {
                    where.and().eq(OPERATOR, operator);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            else
                try {
                    where.eq(OPERATOR, operator);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        try {
            // No order is set, so among several matches the database decides which row is
            // returned. No match or an error gives null.
            Dialing dialing = where.queryForFirst();
            return dialing != null ? dialing.getPrefix() : null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<Dialing> getAll() {
        try {
            return sDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each row is upserted on its own; a failure is printed and the rest still run.
     */
    public static void saveAll(ArrayList<Dialing> dialings) {
        for (Dialing dialing : dialings) {
            try {
                sDao.createOrUpdate(dialing);
            } catch (SQLException e) {
                e.printStackTrace();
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

    /**
     * Reads all rows, then deletes that collection.
     */
    public static void deleteAll() {
        try {
            List<Dialing> dialings = sDao.queryForAll();
            sDao.delete(dialings);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
