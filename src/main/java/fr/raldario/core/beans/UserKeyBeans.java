/*
 * Maps one row of the userkey table with ORMLite and carries the same data as JSON with Jackson.
 * The column-name constants feed the field annotations and any query that needs those names, so
 * renaming a column only means changing its constant. The date column goes through a custom
 * serializer pair. The owning user is stored as a foreign reference but kept out of JSON.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * The table name comes from TABLE_NAME, so the annotation and any code that names the table stay
 * in step.
 */
@DatabaseTable(tableName = UserKeyBeans.TABLE_NAME)
public class UserKeyBeans extends AbstractBeans {
	/**
	 * Le nom de la table
	 */
	public static final String TABLE_NAME = "userkey";
	/**
	 * Chaines des colonnes de la table
	 */
	public static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_TYPE_ID = "typeId";
	public static final String COLUMN_DATA_ID = "dataId";
	public static final String COLUMN_FORM_FIELD_ID = "formFieldId";
	public static final String COLUMN_DATA_DATE = "dataDate";
	public static final String COLUMN_DATA_STR = "dataStr";
	public static final String COLUMN_USER = "user";

	/**
	 * entré des données des RDV
	 */
	public static final Long APPOINTMENT_SUBTITLE = -70020L;
	/**
	 * Like every Long constant here, compare these with equals, not ==, because == on Long
	 * compares references and values such as -70086 fall outside the cached range of -128 to 127.
	 */
	public static final Long APPOINTMENT_SUBTITLE_HOUR = -70086L;
	public static final Long APPOINTMENT_SUBTITLE_ADDRESS = -70087L;
	/**
	 * entré des données des samplerKey
	 */
	public static final Long SAMPLER_KEY_LABORATORYCARE = -210L;
	public static final Long SAMPLER_KEY_PHARMACY = -72401L;
	public static final Long SAMPLER_KEY_DEPOSIT = -70501L;
	public static final Long REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE = -70408L;
	/**
	 * entré des données des userKey
	 */
	public static final Long USER_KEY_STATION = -1417001L;
	/**
	 * entré des données des userKey
	 */
	public static final Long KEY_LAST_DOWNLOAD = 1L;
	public static final Long KEY_TYP_DATE = 2L;
	public static final Long KEY_TYP_ALPHA = 3L;
	public static final Long KEY_TYP_NUM_LONG = 5L;
	public static final Long KEY_TYP_DATE_TYPE = 6L;
	public static final Long KEY_LAST_UPLOAD = 7L;

	/**
	 * A plain id column, separate from the foreign user reference below and, unlike it, included
	 * in JSON.
	 */
	@DatabaseField(columnName = COLUMN_USER_ID)
	private Long userId;
	@DatabaseField(columnName = COLUMN_TYPE_ID)
	private Long typeId;
	@DatabaseField(columnName = COLUMN_DATA_ID)
	private Long dataId;
	@DatabaseField(columnName = COLUMN_FORM_FIELD_ID)
	private Long formFieldId;
	/**
	 * ORMLite stores this as a date column. In JSON it is written and read as text through the
	 * DateTimeSerializer and DateTimeDeserializer pair instead of Jackson's default date handling.
	 */
	@DatabaseField(columnName = COLUMN_DATA_DATE)
	@JsonSerialize(using = DateTimeSerializer.class)
	@JsonDeserialize(using = DateTimeDeserializer.class)
	private Date dataDate;
	/**
	 * Typed Long, so this column holds a number.
	 */
	@DatabaseField(columnName = COLUMN_DATA_STR)
	private Long dataStr;
	@DatabaseField(columnName = COLUMN_USER, foreign = true)
	@JsonIgnore
	private UserBeans user;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Long getDataId() {
		return dataId;
	}

	public void setDataId(Long dataId) {
		this.dataId = dataId;
	}

	public Long getFormFieldId() {
		return formFieldId;
	}

	public void setFormFieldId(Long formFieldId) {
		this.formFieldId = formFieldId;
	}

	public Date getDataDate() {
		return dataDate;
	}

	public void setDataDate(Date pDataDate) {
		this.dataDate = pDataDate;
	}

	public Long getDataStr() {
		return dataStr;
	}

	public void setDataStr(Long dataStr) {
		this.dataStr = dataStr;
	}

	public UserBeans getUser() {
		return user;
	}

	public void setUser(UserBeans pUser) {
		this.user = pUser;
	}

	/**
	 * Lists every column except the foreign user.
	 */
	@Override
	public String toString() {
		return "UserKeyBeans{" +
				"userId=" + userId +
				", typeId=" + typeId +
				", dataId=" + dataId +
				", formFieldId=" + formFieldId +
				", dataDate=" + dataDate +
				", dataStr=" + dataStr +
				'}';
	}
}
