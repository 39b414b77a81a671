/*
 * Wraps one SQLite database, named by DATABASE_NAME, and hands out ORMLite DAOs for fourteen model
 * classes. Each getter builds its DAO through the inherited getDao on its first call, keeps it in
 * the matching field, and returns that same object afterwards, so callers share one DAO per class
 * for as long as this helper lives. DataHelperFactory creates one instance and exposes it through
 * getRFDataHelper.
 */
package ru.selbedex.mid.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.selbedex.mid.db.model.Category;
import ru.selbedex.mid.db.model.Dialing;
import ru.selbedex.mid.db.model.EmergencyInfo;
import ru.selbedex.mid.db.model.Institution;
import ru.selbedex.mid.db.model.InstitutionLegal;
import ru.selbedex.mid.db.model.LegalAid;
import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.db.model.TypeUpdateDate;
import ru.selbedex.mid.db.model.country.ActiveCountry;
import ru.selbedex.mid.db.model.country.Country;
import ru.selbedex.mid.db.model.country.CountrySimple;
import ru.selbedex.mid.db.model.news.Agency;
import ru.selbedex.mid.db.model.news.News;
import ru.selbedex.mid.db.model.news.NewsNotification;

/**
 * DataHelperFactory.onCreate obtains this through OpenHelperManager, after the personal-data
 * helper, and onDestroy closes it.
 */
public class RFDataHelper extends SQLiteAssetHelper {

  private static final String DATABASE_NAME = "midRF";
  /**
   * The constructor passes this one constant both as the schema version and to setForcedUpgrade,
   * so raising it changes both values together.
   */
  private static final int DATABASE_VERSION = 4;

  /**
   * DAO caches, each null until its getter first succeeds; nothing in this class clears them, so
   * they stay set for the life of the instance.
   */
  private Dao<CountrySimple, Integer> mCountrySimplesDao;
  private Dao<Country, Integer> mCountryDao;
  private Dao<Dialing, Integer> mDialingDao;
  private Dao<Institution, Integer> mInstitutionDao;
  private Dao<Link, Integer> mLinkDao;
  private Dao<ActiveCountry, Integer> mActiveCountriesDao;
  private Dao<Agency, Integer> mAgencyDao;
  private Dao<NewsNotification, Integer> mNewsNotificationDao;
  private Dao<News, Integer> mNewsDao;
  private Dao<Category, Integer> mCategoryDao;
  private Dao<EmergencyInfo, Integer> mEmergencyInfoDao;
  private Dao<TypeUpdateDate, Integer> mTypeUpdateDateDao;
  private Dao<InstitutionLegal, Integer> mInstitutionLegalDao;
  private Dao<LegalAid, Integer> mLegalAidDao;


  public RFDataHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    // Runs after super, so it applies to the helper already built with this same version number.
    setForcedUpgrade(DATABASE_VERSION);
  }

  /**
   * If getDao throws SQLException, the assignment never happens: the field stays null, the
   * exception reaches the caller, and the next call tries getDao again. Every getter below follows
   * this same pattern.
   */
  public Dao<ActiveCountry, Integer> getActiveCountriesDao() throws SQLException {
    if (mActiveCountriesDao == null) {
      mActiveCountriesDao = getDao(ActiveCountry.class);
    }
    return mActiveCountriesDao;
  }

  public Dao<CountrySimple, Integer> getCountrySimplesDao() throws SQLException {
    if (mCountrySimplesDao == null) {
      mCountrySimplesDao = getDao(CountrySimple.class);
    }
    return mCountrySimplesDao;
  }

  public Dao<Country, Integer> getCountryDao() throws SQLException {
    if (mCountryDao == null) {
      mCountryDao = getDao(Country.class);
    }
    return mCountryDao;
  }

  public Dao<Dialing, Integer> getDialingDao() throws SQLException {
    if (mDialingDao == null) {
      mDialingDao = getDao(Dialing.class);
    }
    return mDialingDao;
  }

  public Dao<Institution, Integer> getInstitutionDao() throws SQLException {
    if (mInstitutionDao == null) {
      mInstitutionDao = getDao(Institution.class);
    }
    return mInstitutionDao;
  }

  public Dao<Link, Integer> getLinkDao() throws SQLException {
    if (mLinkDao == null) {
      mLinkDao = getDao(Link.class);
    }
    return mLinkDao;
  }

  public Dao<Agency, Integer> getAgencyDao() throws SQLException {
    if (mAgencyDao == null) {
      mAgencyDao = getDao(Agency.class);
    }
    return mAgencyDao;
  }

  public Dao<NewsNotification, Integer> getNewsNotificationDao() throws SQLException {
    if (mNewsNotificationDao == null) {
      mNewsNotificationDao = getDao(NewsNotification.class);
    }
    return mNewsNotificationDao;
  }

  public Dao<News, Integer> getNewsDao() throws SQLException {
    if (mNewsDao == null) {
      mNewsDao = getDao(News.class);
    }
    return mNewsDao;
  }

  public Dao<Category, Integer> getCategoryDao() throws SQLException {
    if (mCategoryDao == null) {
      mCategoryDao = getDao(Category.class);
    }
    return mCategoryDao;
  }

  public Dao<EmergencyInfo, Integer> getEmergencyInfoDao() throws SQLException {
    if (mEmergencyInfoDao == null) {
      mEmergencyInfoDao = getDao(EmergencyInfo.class);
    }
    return mEmergencyInfoDao;
  }

  public Dao<TypeUpdateDate, Integer> getTypeUpdateDateDao() throws SQLException {
    if (mTypeUpdateDateDao == null) {
      mTypeUpdateDateDao = getDao(TypeUpdateDate.class);
    }
    return mTypeUpdateDateDao;
  }

  public Dao<InstitutionLegal, Integer> getInstitutionLegalDao() throws SQLException {
    if (mInstitutionLegalDao == null) {
      mInstitutionLegalDao = getDao(InstitutionLegal.class);
    }
    return mInstitutionLegalDao;
  }

  /**
   * Like the other getters, a failed getDao leaves the field null, so a later call retries rather
   * than returning a missing DAO.
   */
  public Dao<LegalAid, Integer> getLegalAidDao() throws SQLException {
    if (mLegalAidDao == null) {
      mLegalAidDao = getDao(LegalAid.class);
    }
    return mLegalAidDao;
  }
}
