/*
 * Opens the local personal-data SQLite database through OrmLite and hands out typed DAOs for the
 * six entity classes it registers. All six tables are created together when the database file is
 * first created. Callers then get DAOs from the getters, each of which can throw SQLException.
 */
package ru.selbedex.mid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.selbedex.mid.db.model.Contact;
import ru.selbedex.mid.db.model.User;
import ru.selbedex.mid.db.model.country.CountryInfo;
import ru.selbedex.mid.db.model.route.Arrive;
import ru.selbedex.mid.db.model.route.Route;
import ru.selbedex.mid.db.model.route.WithMe;

/**
 * The user's own data, kept apart from midRF so that a new copy of the reference database leaves
 * it in place. OrmLite creates its tables on first open.
 */
public class RFPersonalDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The file name in the app's databases directory; a different name would open a new, empty
     * database.
     */
    private static final String DATABASE_NAME = "midPersonal";
    /**
     * onUpgrade is empty, so raising this number runs no migration and existing tables keep their
     * old columns.
     */
    private static final int DATABASE_VERSION = 1;

    public RFPersonalDataHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Route.class);
            TableUtils.createTable(connectionSource, Arrive.class);
            TableUtils.createTable(connectionSource, WithMe.class);
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, CountryInfo.class);
        } catch (SQLException e) {
            // SQLiteOpenHelper runs onCreate in a transaction, so this unchecked rethrow rolls
            // back any tables already created and makes the open fail. The next open then tries
            // creating them again.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * OrmLite's DaoManager caches each DAO, so the getters below return the same instance each time.
     */
    public Dao<Route, Integer> getRouteDao() throws SQLException {
        return getDao(Route.class);
    }

    public Dao<Arrive, Integer> getArriveDao() throws SQLException {
        return getDao(Arrive.class);
    }

    public Dao<WithMe, Integer> getWithMeDao() throws SQLException {
        return getDao(WithMe.class);
    }

    public Dao<User, Integer> getUserDao() throws SQLException {
        return getDao(User.class);
    }

    public Dao<Contact, Integer> getContactDao() throws SQLException {
        return getDao(Contact.class);
    }

    public Dao<CountryInfo, Integer> getCountryInfoDao() throws SQLException {
        return getDao(CountryInfo.class);
    }
}
