/*
 * Stores the user's personal details and server token as one row of user_info in the personal-data
 * database, through a DAO fetched when the class loads. getUserInfo reads the first row, and both
 * save paths read it first. This keeps a stored token from being lost and skips rewriting a token
 * that has not changed. Every save records through RegistrationManager that there is personal data
 * to delete, and clearTable removes all rows.
 */
package ru.selbedex.mid.db.model;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.utils.RegistrationManager;

@DatabaseTable(tableName = "user_info")
public class User {

	private static Dao<User, Integer> sDao;

	static {
		try {
			sDao = DataHelperFactory.getRFPersonalDataHelper().getUserDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id is not generated and no constructor here sets it, so new users carry id 0 and
	 * createOrUpdate keeps overwriting that same row instead of adding more.
	 */
	@DatabaseField(id = true)
	private int id;

	@DatabaseField
	private String userToken;

	@DatabaseField
	private String firstName;

	@DatabaseField
	private String lastName;

	@DatabaseField
	private String patronymic;

	@DatabaseField
	private String passportNumber;

	@DatabaseField
	private Long birthday;

	@DatabaseField
	private Integer territoryPosition;

	public User() { }

	public User(String firstName, String lastName, String patronymic, String passportNumber, Long birthday, Integer territoryPosition) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.patronymic = patronymic;
		this.passportNumber = passportNumber;
		this.birthday = birthday;
		this.territoryPosition = territoryPosition;
	}

	public String getUserToken() {
		return userToken;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPatronymic() {
		return patronymic;
	}

	public Long getBirthday() {
		return birthday;
	}

	public String getPassportNumber() {
		return passportNumber;
	}

	public Integer getTerritoryPosition() {
		return territoryPosition;
	}

	/**
	 * Joins surname, first name and patronymic with single spaces, in that order.
	 */
	public String getFIO() {
		return lastName + " " + firstName + " " + patronymic;
	}

	public static User getUserInfo() {
		try {
			return sDao.queryBuilder().queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Returns early only when a non-empty stored token equals the new one. Otherwise the token is
	 * set on the existing user, or on a new one, and stored through saveUser.
	 */
	public static void saveUserToken(String userToken) {
		User user = getUserInfo();
		if (user == null) {
			user = new User();
		} else {
			String savedToken = user.getUserToken();
			if (!TextUtils.isEmpty(savedToken) && savedToken.equals(userToken)) {
				return;
			}
		}
		user.userToken = userToken;
		saveUser(user);
	}

	/**
	 * A user that carries no token keeps the non-empty stored one.
	 */
	public static void saveUser(User user) {
		User savedUser = getUserInfo();
		if (savedUser != null && !TextUtils.isEmpty(savedUser.getUserToken()) && TextUtils.isEmpty(user.userToken)) {
			user.userToken = savedUser.getUserToken();
		}
		// The flag is set before the write, so it is raised even if the write then fails.
		RegistrationManager.setHavePersonalDataToDelete(true);
		try {
			sDao.createOrUpdate(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void clearTable() {
		try {
			sDao.delete(sDao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
