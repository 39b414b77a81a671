/*
 * Persists a tree of info entries in the emergency_info table, linked by parent_id with 0 marking
 * a root, and mirrors server changes into it. synchronize walks a JSON array and, unlike
 * Category.synchronize, deletes or upserts each entry as soon as it is reached, so a JSONException
 * partway leaves every earlier delete and upsert applied. Readers fetch roots, direct children or
 * a single entry by id through the DAO set up when the class loads, and return null when a query
 * fails.
 */
package ru.selbedex.mid.db.model;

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

@DatabaseTable(tableName = "emergency_info")
public class EmergencyInfo implements IItem {
    /**
     * JSON keys for the constructor; PARENT_ID also names the column in queries.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CONTENT = "content";
    private static final String CATEGORY_ID = "category_id";
    private static final String SORT = "sort";
    private static final String ACTION = "action";
    private static final String PARENT_ID = "parent_id";
    /**
     * Parent id that marks an entry as a root.
     */
    private static final int ROOT_ELEMENT_PARENT_ID = 0;
    private static Dao<EmergencyInfo, Integer> sDao;

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getEmergencyInfoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Server id used as the primary key, so synchronize upserts by it.
     */
    @DatabaseField(id = true, columnName = "_id")
    protected int id;
    @DatabaseField
    protected String name;
    @DatabaseField(columnName = "parent_id")
    protected int parentId;
    @DatabaseField
    protected String content;
    @DatabaseField(columnName = "category_id")
    protected int categoryId;
    @DatabaseField
    protected int sort;

    /**
     * Required by ORMLite to build the rows it loads.
     */
    public EmergencyInfo() {
    }

    /**
     * All six keys must be present, or JSONException aborts construction.
     */
    public EmergencyInfo(JSONObject jo) throws JSONException {
        this.id = jo.getInt(ID);
        this.parentId = jo.getInt(PARENT_ID);
        this.name = jo.getString(NAME);
        this.content = jo.getString(CONTENT);
        this.categoryId = jo.getInt(CATEGORY_ID);
        this.sort = jo.getInt(SORT);
    }

    public EmergencyInfo(int id, int parentId, String name, String content, int categoryId, int sort) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.content = content;
        this.categoryId = categoryId;
        this.sort = sort;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    public String getContent() {
        return content;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSort() {
        return sort;
    }

    /**
     * Loads every row and deletes that collection; an error is printed and nothing is thrown.
     */
    public static void clear() {
        try {
            List<EmergencyInfo> emergencyInfos = sDao.queryForAll();
            sDao.delete(emergencyInfos);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void delete(int id) {
        try {
            sDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void synchronize(JSONArray ja) throws JSONException {
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            // A missing action key throws, and any action besides delete, compared ignoring case,
            // becomes an upsert.
            if (jo.getString(ACTION).equalsIgnoreCase("delete")) {
                delete(jo.getInt(ID));
            } else {
                // Only database errors are caught here; a JSONException from building the entry
                // escapes and ends the sync.
                try {
                    EmergencyInfo emergencyInfo = new EmergencyInfo(jo);
                    sDao.createOrUpdate(emergencyInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Direct children only, in no set order.
     */
    public static List<EmergencyInfo> getChildrenOfElement(int id) {
        try {
            return sDao.queryForEq(PARENT_ID, id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Order is left to the database; the sort field is not applied here.
     */
    public static List<EmergencyInfo> getRootElements() {
        try {
            return sDao.queryBuilder().where().eq(PARENT_ID, ROOT_ELEMENT_PARENT_ID).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static EmergencyInfo get(int id) {
        try {
            return sDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * No icon id or subtext for these entries.
     */
    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public String getSubText() {
        return null;
    }

    /**
     * Compares all six persisted fields.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EmergencyInfo)) {
            return false;
        }

        EmergencyInfo rhs = (EmergencyInfo) obj;
        return new EqualsBuilder()
                .append(name, rhs.name)
                .append(id, rhs.id)
                .append(parentId, rhs.parentId)
                .append(content, rhs.content)
                .append(categoryId, rhs.categoryId)
                .append(sort, rhs.sort)
                .isEquals();
    }

    /**
     * Hashes the same six fields as equals.
     */
    @Override
    public int hashCode() {

        return new HashCodeBuilder(17, 31).
                append(name).
                append(id).
                append(parentId).
                append(content).
                append(categoryId).
                append(sort).
                toHashCode();
    }

}
