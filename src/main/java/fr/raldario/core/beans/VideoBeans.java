/*
 * Maps a video offered to users to the video table through ORMLite: a label, the catalogue id of
 * its channel and its URL, with each column name held in a constant that its annotation uses.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Vidéo proposée aux utilisateurs
 */
@DatabaseTable(tableName = VideoBeans.TABLE_NAME)
public class VideoBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "video";
	public static final String COLUMN_LABEL = "label";
	public static final String COLUMN_TYPE_ID = "typeId";
	public static final String COLUMN_URL = "url";

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	/**
	 * Catalogue id of the video's channel (type VOD).
	 */
	@DatabaseField(columnName = COLUMN_TYPE_ID)
	private Long typeId;

	/**
	 * The video's address, stored as given; nothing here checks its form.
	 */
	@DatabaseField(columnName = COLUMN_URL)
	private String url;

	public String getLabel() {
		return label;
	}

	public void setLabel(final String pLabel) {
		this.label = pLabel;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(final Long pTypeId) {
		this.typeId = pTypeId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String pUrl) {
		this.url = pUrl;
	}

}
