/*
 * Maps one row of the fact table. A row holds an author, a date, a label, a comment, piece and
 * document references, an establishment, a visibility value and a foreign enclosure that ORMLite
 * loads with the row. It also links to an entity and to a father, each given both as a string key
 * and as an internal int. Annotations decide, field by field, whether a value reaches the
 * database, JSON or both. The internal ints go to the database only, and groupIdList goes to
 * neither. Accessors pass values straight through without checks.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = FactBeans.TABLE_NAME)
public class FactBeans extends AbstractBeans {

  public static final String TABLE_NAME = "fact";

  /**
   * Some constant names differ from their values: COLUMN_FATHER_PK is fatherId and
   * COLUMN_ESTABLISHEMENT_PK is establishmentId. Queries must use the constants, not names guessed
   * from them.
   */
  public static final String COLUMN_ENTITY_PK = "entityPk";
  public static final String COLUMN_FATHER_PK = "fatherId";
  public static final String COLUMN_AUTHOR_PK = "authorPk";
  public static final String COLUMN_DATE_FAIT = "dateFait";
  public static final String COLUMN_ENTITY_TYPE = "entityType";
  public static final String COLUMN_NAME_VERIOUS_ENTITY = "nameVariousEntity";
  public static final String COLUMN_DOCUMENT_TYPE_PK = "documentTypePk";
  public static final String COLUMN_TYP_PIECE = "typPiece";
  public static final String COLUMN_PIECE_NUMBER = "pieceNumber";
  public static final String COLUMN_COMMENT = "comment";
  public static final String COLUMN_EXTERNAL_PK = "externalPk";
  public static final String COLUMN_ESTABLISHEMENT_PK = "establishmentId";
  public static final String COLUMN_ENTITY_INTERNAL_PK = "entityInternalPk";
  public static final String COLUMN_FATHER_INTERNAL_PK = "fatherInternalId";
  public static final String COLUMN_VISIBLE = "visible";
  public static final String COLUMN_GROUP_ID_LIST = "groupIdList";
  public static final String COLUMN_LIBEL = "libel";


  /**
   * JSON names this value authorId while the column stays authorPk.
   */
  @JsonProperty(value = "authorId")
  @DatabaseField(columnName = COLUMN_AUTHOR_PK)
  protected String authorPk;

  /**
   * Unlike the date in EntityCommentBeans, this field uses ORMLite's default Date mapping rather
   * than a minute-only text format. JSON goes through the custom serializers.
   */
  @JsonSerialize(using = DateTimeSerializer.class)
  @JsonDeserialize(using = DateTimeDeserializer.class)
  @DatabaseField(columnName = COLUMN_DATE_FAIT)
  protected Date dateFait;

  @DatabaseField(columnName = COLUMN_LIBEL)
  protected String libel;

  @DatabaseField(columnName = COLUMN_COMMENT)
  protected String comment;

  /**
   * Pk du type de document associé à cet acte
   */
  @DatabaseField(columnName = COLUMN_DOCUMENT_TYPE_PK)
  protected String documentTypePk;


  @DatabaseField(columnName = COLUMN_PIECE_NUMBER)
  protected String pieceNumber;

  @DatabaseField(columnName = COLUMN_TYP_PIECE)
  protected Long typPiece;

  @DatabaseField(columnName = COLUMN_NAME_VERIOUS_ENTITY)
  protected String nameVariousEntity;

  @DatabaseField(columnName = COLUMN_EXTERNAL_PK)
  protected String externalPk;

  /**
   * Stored as a plain column next to entityPk; neither of the two is an ORMLite foreign field.
   */
  @DatabaseField(columnName = COLUMN_ENTITY_TYPE)
  protected Long entityType;

  @DatabaseField(columnName = COLUMN_ENTITY_PK)
  protected String entityPk;

  /**
   * Hidden from JSON, so it is saved and loaded in the database but never sent or read as JSON. It
   * is 0 when unset.
   */
  @JsonIgnore
  @DatabaseField(columnName = COLUMN_ENTITY_INTERNAL_PK)
  protected int entityInternalPk;

  @DatabaseField(columnName = COLUMN_ESTABLISHEMENT_PK)
  protected String establishmentId;

  @DatabaseField(columnName = COLUMN_FATHER_PK)
  protected String fatherId;

  /**
   * Like entityInternalPk, it exists in the database only and is 0 when unset; here it pairs with
   * the string fatherId.
   */
  @JsonIgnore
  @DatabaseField(columnName = COLUMN_FATHER_INTERNAL_PK)
  protected int fatherInternalId;

  /**
   * An Integer rather than an int, so an unset value stays null instead of becoming 0.
   */
  @DatabaseField(columnName = COLUMN_VISIBLE)
  protected Integer visible;

  /**
   * Neither persisted nor serialized. It lives only in memory on the object that set it and is
   * empty again after a reload.
   */
  @JsonIgnore
  private List<Long> groupIdList;

  /**
   * A foreign link with auto refresh, so loading a fact runs an extra query that fills the whole
   * enclosure, not just its id. No columnName is set, so ORMLite names the column after the field
   * with an _id suffix.
   */
  @DatabaseField(foreign = true, foreignAutoRefresh = true)
  protected EnclosureBeans enclosure;

  private static final long serialVersionUID = 6574079798236634813L;

  /**
   * No-argument constructor that ORMLite and Jackson need.
   */
  public FactBeans() {
  }

  /**
   * Hands the string key to the parent; all fact fields keep their defaults.
   */
  public FactBeans(String aStringPk) {
    super(aStringPk);
  }


  public Date getDateFait() {
    return dateFait;
  }

  public void setDateFait(Date aDateFait) {
    this.dateFait = aDateFait;
  }

  public String getDocumentTypePk() {
    return documentTypePk;
  }

  public void setDocumentTypePk(String aDocumentTypePk) {
    this.documentTypePk = aDocumentTypePk;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String aComment) {
    this.comment = aComment;
  }

  public String getLibel() {
    return libel;
  }

  public void setLibel(String aLibel) {
    this.libel = aLibel;
  }


  public String getAuthorPk() {
    return authorPk;
  }

  public void setAuthorPk(String pAuthorPk) {
    this.authorPk = pAuthorPk;
  }

  public String getExternalPk() {
    return externalPk;
  }

  public void setExternalPk(String aExternalPk) {
    this.externalPk = aExternalPk;
  }

  public String getNameVariousEntity() {
    return nameVariousEntity;
  }

  public void setNameVariousEntity(String aNameVariousEntity) {
    this.nameVariousEntity = aNameVariousEntity;
  }

  public String getPieceNumber() {
    return pieceNumber;
  }

  public void setPieceNumber(String aPieceNumber) {
    this.pieceNumber = aPieceNumber;
  }

  public Long getTypPiece() {
    return typPiece;
  }

  public void setTypPiece(Long aTypPiece) {
    this.typPiece = aTypPiece;
  }

  public Long getEntityType() {
    return entityType;
  }

  public void setEntityType(Long aEntityType) {
    entityType = aEntityType;
  }

  public String getEntityPk() {
    return entityPk;
  }

  public void setEntityPk(String aEntityPk) {
    entityPk = aEntityPk;
  }

  public int getEntityInternalPk() {
    return entityInternalPk;
  }

  public void setEntityInternalPk(int pEntityInternalPk) {
    this.entityInternalPk = pEntityInternalPk;
  }

  public String getEstablishmentId() {
    return establishmentId;
  }

  public void setEstablishmentId(String pEstablishmentId) {
    this.establishmentId = pEstablishmentId;
  }

  public String getFatherId() {
    return fatherId;
  }

  public void setFatherId(String pFatherId) {
    this.fatherId = pFatherId;
  }

  public int getFatherInternalId() {
    return fatherInternalId;
  }

  public void setFatherInternalId(int pFatherInternalId) {
    this.fatherInternalId = pFatherInternalId;
  }

  public EnclosureBeans getEnclosure() {
    return enclosure;
  }

  public void setEnclosure(EnclosureBeans aEnclosure) {
    this.enclosure = aEnclosure;
  }

  public Integer getVisible() {
    return visible;
  }

  public void setVisible(Integer pVisible) {
    visible = pVisible;
  }

  public List<Long> getGroupIdList() {
    return groupIdList;
  }

  public void setGroupIdList(List<Long> pGroupIdList) {
    groupIdList = pGroupIdList;
  }

  /**
   * Prints every field of this class, including groupIdList and the enclosure through its own
   * toString, but none of the parent's fields.
   */
  @Override
  public String toString() {

    return "FactBeans{" + "dateFait=" + dateFait + ", libel='" + libel + '\'' + ", authorPk='" + authorPk + '\'' + ", comment='" + comment + '\'' + ", documentTypePk='" + documentTypePk + '\'' + ", pieceNumber='" + pieceNumber + '\'' + ", typPiece=" + typPiece + ", nameVariousEntity='" + nameVariousEntity + '\'' + ", externalPk='" + externalPk + '\''
      + ", entityType=" + entityType + ", entityPk='" + entityPk + '\'' + ", entityInternalPk=" + entityInternalPk + ", establishmentId='" + establishmentId + '\'' + ", fatherId='" + fatherId + '\'' + ", fatherInternalId=" + fatherInternalId + ", enclosure=" + enclosure + ", visible=" + visible + ", groupIdList=" + groupIdList + '}';
  }
}
