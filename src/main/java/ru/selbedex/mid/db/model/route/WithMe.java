/*
 * Stores the people travelling with the user on a route, one row per person with name parts,
 * passport number and birthday, linked to the route through parent_id. This class only inserts
 * rows and never updates them; rows are loaded or removed as a group by parent id. Instances are
 * Serializable, but the static DAO is not part of that serialized state.
 */
package ru.selbedex.mid.db.model.route;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;

@DatabaseTable(tableName = "route_with_me")
public class WithMe implements Serializable {
    private static Dao<WithMe, Integer> sDao;
    private static final String PARENT_ID = "parent_id";

    static {
        try {
            sDao = DataHelperFactory.getRFPersonalDataHelper().getWithMeDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "lastname")
    private String lastName;
    /**
     * Holds the first name; getFirstName and setFirstName read and write it.
     */
    @DatabaseField(columnName = "firstname")
    private String firstMame;
    @DatabaseField
    private String patronymic;
    @DatabaseField(columnName = "passport_number")
    private String passportNumber;
    /**
     * Kept as a primitive, so the Long passed to the constructor or to setBirthday must not be
     * null, and getBirthday boxes the value again.
     */
    @DatabaseField
    private long birthday;
    @DatabaseField(columnName = PARENT_ID)
    private int parentId;

    public WithMe() {
    }

    /**
     * Does not set parentId; call setParentId before save, or getAll and delete will not find the
     * row.
     */
    public WithMe(String lastName, String firstName, String patronymic, String passportNumber, Long birthday) {
        this.lastName = lastName;
        this.firstMame = firstName;
        this.patronymic = patronymic;
        this.passportNumber = passportNumber;
        this.birthday = birthday;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstMame;
    }

    public String getPatronymic() {
        return patronymic;
    }

    public String getPassportNumber() {
        return passportNumber;
    }

    public Long getBirthday() {
        return birthday;
    }

    public int getParentId() {
        return parentId;
    }

    public int getId() {
        return id;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstMame = firstName;
    }

    public void setPatronymic(String patronymic) {
        this.patronymic = patronymic;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * create always inserts a new row, and the database assigns the id.
     */
    public static void save(WithMe value) {
        try {
            sDao.create(value);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<WithMe> getAll(Integer parentId) {
        try {
            return sDao.queryBuilder().where().eq(PARENT_ID, parentId).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes every companion of route idRoute in one delete statement.
     */
    public static void delete(int idRoute) {
        try {
            DeleteBuilder<WithMe, Integer> delete = sDao.deleteBuilder();
            delete.where().eq(PARENT_ID, idRoute);
            delete.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void deleteAll() {
        try {
            sDao.delete(sDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
