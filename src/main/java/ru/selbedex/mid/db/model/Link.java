/*
 * Maps the links table of gallery entries through ORMLite. Each row ties a media link to a parent,
 * given by parent_id and by a type such as country, news or category; type_content marks the row
 * as an image or a video. The DAO is fetched once at class load and shared by the static methods.
 * The gallery getters filter on all three values, and delete uses them to remove a country's local
 * files and then its rows.
 */
package ru.selbedex.mid.db.model;

import android.net.Uri;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.selbedex.mid.MyApp;
import ru.selbedex.mid.db.DataHelperFactory;
import ru.selbedex.mid.helper.FilePathHelper;

@DatabaseTable(tableName = "links")
public class Link {


	/**
	 * Values stored in the type column, naming the kind of record that parent_id refers to; TYPE,
	 * TYPE_CONTENT, PARENT_ID and ID are column names.
	 */
	public static final String TYPE_COUNTRY = "country";
	public static final String TYPE_NEWS = "news";
	public static final String TYPE_CATEGORY = "category";
	public static final String TYPE = "type";

	public static final String TYPE_CONTENT = "type_content";
	public static final String TYPE_CONTENT_IMAGE = "image";
	public static final String TYPE_CONTENT_VIDEO = "video";
	public static final String PARENT_ID = "parent_id";
	public static final String ID = "id";


	private static Dao<Link, Integer> sDao;

	static {
		try {
			sDao = DataHelperFactory.getRFDataHelper().getLinkDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@DatabaseField
	private String name;

	@DatabaseField
	private String link;

	@DatabaseField
	private String type;

	@DatabaseField(columnName = PARENT_ID)
	private int parentId;

	@DatabaseField
	private String image;

	@DatabaseField(id = true)
	private int id;

	@DatabaseField(columnName = TYPE_CONTENT)
	private String typeContent;



	public Link() { }

	/**
	 * parentId and id are unboxed into int fields, so both must be non-null.
	 */
	public Link(String name, String link, String type, Integer parentId, Integer id, String typeContent, String image) {
		this.name = name;
		this.link = link;
		this.type = type;
		this.parentId = parentId;
		this.image = image;
		this.id = id;
		this.typeContent = typeContent;
	}
	/**
	 * Same as the full constructor, but stores an empty image string.
	 */
	public Link(String name, String link, String type, Integer parentId, Integer id, String typeContent) {
		this.name = name;
		this.link = link;
		this.type = type;
		this.parentId = parentId;
		this.image = "";
		this.id = id;
		this.typeContent = typeContent;
	}

	/**
	 * A null image read from the database comes back as an empty string, matching what the shorter
	 * constructor stores.
	 */
	public String getImage() {
		return image == null ? "" : image;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}

	public String getType() {
		return type;
	}

	public Integer getParentId() {
		return parentId;
	}

	public String getTypeContent() {
		return typeContent;
	}

	public static void save(Link link) {
		try {
			sDao.createOrUpdate(link);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static List<Link> getGalleryImages(Integer parentId, String parentType) {
		return getGalleryItems(parentId, parentType, TYPE_CONTENT_IMAGE);
	}

	public static List<Link> getGalleryVideo(Integer parentId, String parentType) {
		return getGalleryItems(parentId, parentType, TYPE_CONTENT_VIDEO);
	}

	/**
	 * All three filters must match. Returns an empty list if the query fails.
	 */
	private static List<Link> getGalleryItems(Integer parentId, String parentType, String typeContent) {
		try {
			return sDao.queryBuilder().where().eq(PARENT_ID, parentId).and().eq(TYPE, parentType).and().eq(TYPE_CONTENT, typeContent).query();
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return new ArrayList<>();
	}

	/**
	 * The argument is matched as parent_id with the country type, so only that country's images
	 * and videos are touched. The files are removed before the rows because their names are
	 * derived from the rows' links.
	 */
	public static void delete(int countryId) {
		String pathToFile = FilePathHelper.getStoragePath(MyApp.getAppContext(), "files");

		List<Link> links = getGalleryImages(countryId, TYPE_COUNTRY);
		links.addAll(getGalleryVideo(countryId, TYPE_COUNTRY));

		for (Link link : links) {
			String filePath = link.getLink();
			// Links with an empty path, or whose URI has no last segment, name no local file to
			// remove.
			if (TextUtils.isEmpty(filePath)) {
				continue;
			}
			Uri fileUri = Uri.parse(filePath);
			if (fileUri.getLastPathSegment() == null) {
				continue;
			}
			// The local copy is found by the link's last path segment inside the files storage
			// directory, so a link ending in /media/photo.jpg maps to photo.jpg there.
			File newFile = new File(pathToFile, fileUri.getLastPathSegment());
			if (newFile.exists()) {
				newFile.delete();
			}
		}

		try {
			sDao.delete(links);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * type, image and typeContent are left out, so two links that differ only in those fields are
	 * equal; hashCode uses the same four fields to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		}
		if (!(o instanceof Link)) {
			return false;
		}
		Link rhs = (Link) o;
		return new EqualsBuilder()
				.append(this.name, rhs.name)
				.append(this.link, rhs.link)
				.append(this.parentId, rhs.parentId)
				.append(this.id, rhs.id)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31)
				.append(this.name)
				.append(this.link)
				.append(this.parentId)
				.append(this.id)
				.toHashCode();
	}

}
