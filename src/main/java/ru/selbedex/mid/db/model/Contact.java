/*
 * Stores contacts in the em_contacts table of the personal-data database, while the other models
 * here use the RF data helper. Setters return this, so a contact can be filled in one chain before
 * save, which also tells RegistrationManager that personal data exists. Lookups return null on
 * query errors, and the phone and email checks return false.
 */
package ru.selbedex.mid.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.utils.RegistrationManager;

@DatabaseTable(tableName = "em_contacts")
public class Contact {
    public static final int CONTACT_CREATE = 1;
    public static final int CONTACT_UPDATE = 0;
    /**
     * Column names for the existence checks; they match the phone and email fields.
     */
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";
    private static Dao<Contact, Integer> sDao;

    static {
        try {
            sDao = DataHelperFactory.getRFPersonalDataHelper().getContactDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Generated by the database: an unsaved contact has id 0, so createOrUpdate inserts it and the
     * stored row gets a new id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String email;
    /**
     * Kept apart from the local id and stored in the id_api column.
     */
    @DatabaseField(columnName = "id_api")
    private int apiId;
    /**
     * Not annotated, so it is never stored; every loaded contact starts unselected.
     */
    private boolean selected = false;

    public int getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getApiId() {
        return apiId;
    }

    public Contact setName(String name) {
        this.name = name;
        return this;
    }

    public Contact setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public Contact setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * The Integer is unboxed into an int, so passing null throws NullPointerException.
     */
    public Contact setApiId(Integer apiId) {
        this.apiId = apiId;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public Contact setSelected(boolean selectedState) {
        selected = selectedState;
        return this;
    }

    public static List<Contact> getAll() {
        try {
            return sDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Contact getById(Integer contactId) {
        try {
            return sDao.queryForId(contactId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exact match on the phone column; a query failure reads as absent.
     */
    public static boolean hasPhone(String phone) {
        try {
            long phoneCount = sDao.queryBuilder().where().eq(PHONE, phone).countOf();
            return phoneCount > 0 ? true : false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasEmail(String email) {
        try {
            long emailCount = sDao.queryBuilder().where().eq(EMAIL, email).countOf();
            return emailCount > 0 ? true : false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void delete(Contact contact) {
        try {
            sDao.delete(contact);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every row and deletes them as one collection.
     */
    public static void deleteAll() {
        try {
            List<Contact> contacts = sDao.queryForAll();
            sDao.delete(contacts);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void save(Contact contact) {
        // The flag is set before the write and stays set even if the write fails.
        RegistrationManager.setHavePersonalDataToDelete(true);
        try {
            sDao.createOrUpdate(contact);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
