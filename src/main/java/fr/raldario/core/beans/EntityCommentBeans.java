/*
 * Maps one row of the entityComment table: a comment text with a type id, a date, a read flag, and
 * a source given by a type id plus a string key. Getters and setters pass values straight through.
 * The annotations therefore decide the column names, the JSON names and the date formats used in
 * the database and in JSON.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

/**
 * Objet EntityComment
 *
 */
@DatabaseTable(tableName = EntityCommentBeans.TABLE_NAME)
public class EntityCommentBeans extends AbstractBeans {


  public static final String TABLE_NAME = "entityComment";

  public static final String COLUMN_SOURCE_TYPE_ID = "sourceTypeId";
  public static final String COLUMN_SOURCE_PK = "sourcePK";
  public static final String COLUMN_DATE = "date";
  public static final String COLUMN_COMMENT_TYPE_ID = "commentTypeId";
  public static final String COLUMN_COMMENT = "comment";
  public static final String COLUMN_READ = "read";


  /**
   * sourceTypeId and sourcePK are plain columns, not ORMLite foreign fields, so nothing checks
   * that the source they name exists.
   */
  @DatabaseField(columnName = COLUMN_SOURCE_TYPE_ID)
  private Long sourceTypeId;

  /**
   * JSON calls this value sourceId while the column is sourcePK, so JSON payloads and SQL use
   * different names for the same value.
   */
  @JsonProperty(value = "sourceId")
  @DatabaseField(columnName = COLUMN_SOURCE_PK)
  private String sourcePK;

  /**
   * The database stores this as text in yyyy-MM-dd HH:mm form, so seconds and milliseconds are
   * lost: a time of 14:05:59.900 reads back as 14:05:00.000. JSON uses the separate custom
   * serializers instead.
   */
  @JsonSerialize(using = DateTimeSerializer.class)
  @JsonDeserialize(using = DateTimeDeserializer.class)
  @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm", columnName = COLUMN_DATE)
  private Date date;

  @DatabaseField(columnName = COLUMN_COMMENT_TYPE_ID)
  private Long commentTypeId;

  @DatabaseField(columnName = COLUMN_COMMENT)
  private String comment;

  /**
   * Primitive, so a new comment starts as unread (false).
   */
  @DatabaseField(columnName = COLUMN_READ)
  private boolean read;



  /**
   * No-argument constructor that ORMLite and Jackson need to create rows and objects.
   */
  public EntityCommentBeans() {

  }



  public Long getSourceTypeId() {
    return sourceTypeId;
  }

  public void setSourceTypeId(Long pSourceTypeId) {
    this.sourceTypeId = pSourceTypeId;
  }

  public String getSourcePK() {
    return sourcePK;
  }

  public void setSourcePK(String pSourcePK) {
    this.sourcePK = pSourcePK;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date pDate) {
    this.date = pDate;
  }

  public Long getCommentTypeId() {
    return commentTypeId;
  }

  public void setCommentTypeId(Long pCommentTypeId) {
    this.commentTypeId = pCommentTypeId;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String pComment) {
    this.comment = pComment;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean pRead) {
    this.read = pRead;
  }

  /**
   * Lists only this class's fields; the parent's fields are left out.
   */
  @Override
  public String toString() {
    return "EntityCommentBeans{" +
      "sourceTypeId=" + sourceTypeId +
      ", sourcePK='" + sourcePK + '\'' +
      ", date=" + date +
      ", commentTypeId=" + commentTypeId +
      ", comment='" + comment + '\'' +
      ", read=" + read +
      '}';
  }

}
