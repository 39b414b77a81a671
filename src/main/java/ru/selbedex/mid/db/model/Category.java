/*
 * Persists category rows from the categories table and reads them back as a tree linked by
 * parent_id. Every static helper goes through one DAO fetched from DataHelperFactory when the
 * class loads; if that fetch throws, the error is printed and sDao stays null. Rows arrive as
 * server JSON objects, built by the JSON constructor and merged by synchronize, which deletes or
 * upserts by the server id. Reads start from root rows picked by type and walk down through
 * children ordered by position.
 */
package ru.selbedex.mid.db.model;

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

@DatabaseTable(tableName = "categories")
public class Category implements IItem {
    public static final String TAG_ABOUT = "about";
    public static final String GALLERY = "gallery";
    public static final String VIDEO = "video";
    public static final int TYPE_HELP = 4;
    /**
     * JSON keys for the constructor and synchronize. TYPE, POSITION, PARENT_ID and KEY are also
     * passed to queries as column names, which works because those fields map to columns with the
     * same spelling.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CONTENT = "content";
    private static final String TYPE = "type";
    private static final String PARENT_ID = "parent_id";
    private static final String STATUS = "status";
    private static final String POSITION = "position";
    private static final String ICON = "icon";
    private static final String KEY = "key";
    private static final String ACTION = "action";
    /**
     * The three type values that getRootElements accepts as roots.
     */
    private static final int FIRST_ROOT_TYPE = 1;
    private static final int SECOND_ROOT_TYPE = 2;
    private static final int THIRD_ROOT_TYPE = 3;
    private static Dao<Category, Integer> sDao;

    static {
        try {
            sDao = DataHelperFactory.getRFDataHelper().getCategoryDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Primary key taken from the server id rather than generated, so createOrUpdate matches
     * incoming JSON to existing rows by it.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField(columnName = "parent_id")
    private int parentId;
    @DatabaseField
    private int type;
    @DatabaseField
    private String content;
    @DatabaseField
    private int status;
    @DatabaseField
    private int position;
    @DatabaseField
    private String icon;
    @DatabaseField
    private String key;

    /**
     * ORMLite builds loaded rows through this no-argument constructor.
     */
    public Category() {

    }

    /**
     * Each of the nine keys must be present; a missing one throws JSONException and no object is
     * made.
     */
    public Category(JSONObject jo) throws JSONException {
        id = jo.getInt(ID);
        parentId = jo.getInt(PARENT_ID);
        type = jo.getInt(TYPE);
        name = jo.getString(NAME);
        content = jo.getString(CONTENT);
        status = jo.getInt(STATUS);
        position = jo.getInt(POSITION);
        icon = jo.getString(ICON);
        key = jo.getString(KEY);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    public String getIcon() {
        return icon;
    }

    public String getKey() {
        return key;
    }

    public int getPosition() {
        return position;
    }

    /**
     * An id with no row deletes nothing; errors are printed, not thrown.
     */
    public static void delete(int id) {
        try {
            sDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes are applied at once as they are met, while other entries are buffered and upserted
     * only after the whole array parses. A JSONException partway leaves earlier deletes applied
     * and nothing saved. A failing upsert is printed and the remaining ones still run.
     */
    public static void synchronize(JSONArray ja) throws JSONException {
        List<Category> categories = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            // A missing action key throws, and any action other than delete, in any case, falls
            // through to an upsert. Example: entries {action:DELETE,id:5} and {action:update,id:7}
            // remove row 5 during the loop and write row 7 after it.
            if (jo.getString(ACTION).equalsIgnoreCase("delete")) {
                delete(jo.getInt(ID));
            } else {
                Category category = new Category(jo);
                categories.add(category);
            }
        }
        for (Category category : categories) {
            try {
                // Inserts when no row has this id, otherwise overwrites every column.
                sDao.createOrUpdate(category);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: rows of types 2, 1 and 4 yield the type-1 row, then the type-2 row; order within
     * one type is left to the database. Returns null, not an empty list, on error.
     */
    public static List<Category> getRootElements() {
        try {
            return sDao.queryBuilder().orderBy(TYPE, true).where().in(TYPE, FIRST_ROOT_TYPE, SECOND_ROOT_TYPE, THIRD_ROOT_TYPE).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The argument is matched against the type column. Children of each matching
     * category are appended group by group, each ordered by position. On error, whatever was
     * gathered so far is returned.
     */
    public static List<Category> getChildrenOfRootElement(int type) {
        List<Category> children = new ArrayList<>();
        try {
            // Several rows may share the type. Each one counts as a root, and its children are
            // fetched by a separate query. Example: roots A at position 2 and B at position 1 give
            // B's children first, then A's.
            List<Category> rootElements = sDao.queryBuilder().orderBy(POSITION, true).where().eq(TYPE, type).query();
            for (Category rootElement : rootElements) {
                children.addAll(sDao.queryBuilder().orderBy(POSITION, true).where().eq(PARENT_ID, rootElement.getId()).query());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return children;
    }

    /**
     * Returns the lowest-position row whose key column equals the argument, or null when none
     * matches or the query fails.
     */
    public static Category getChildrenByKey(String key) {
        try {
            return sDao.queryBuilder().orderBy(POSITION, true).where().eq(KEY, key).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only direct children. Null means a query error, while an empty list means no children.
     */
    public static List<Category> getChildrenOfElement(int id) {
        try {
            return sDao.queryBuilder().orderBy(POSITION, true).where().eq(PARENT_ID, id).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Category get(int id) {
        try {
            return sDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Of several rows with this type, the one with the lowest position wins.
     */
    public static Category getElementByType(int type) {
        try {
            return sDao.queryBuilder().orderBy(POSITION, true).where().eq(TYPE, type).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Categories carry no icon id or subtext through IItem.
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
     * Equality compares all nine persisted fields, so two distinct instances loaded for the same
     * row are equal.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Category)) {
            return false;
        }

        Category rhs = (Category) obj;
        return new EqualsBuilder()
                .append(this.name, rhs.name)
                .append(this.id, rhs.id)
                .append(this.parentId, rhs.parentId)
                .append(this.type, rhs.type)
                .append(this.content, rhs.content)
                .append(this.status, rhs.status)
                .append(this.position, rhs.position)
                .append(this.icon, rhs.icon)
                .append(this.key, rhs.key)
                .isEquals();
    }

    /**
     * Same fields as equals, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {

        return new HashCodeBuilder(17, 31).
                append(this.name).
                append(this.id).
                append(this.parentId).
                append(this.type).
                append(this.content).
                append(this.status).
                append(this.position).
                append(this.icon).
                append(this.key).
                toHashCode();
    }

}
