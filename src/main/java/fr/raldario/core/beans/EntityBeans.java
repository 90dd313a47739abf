/*
 * Holds the columns shared by named entities: a type code, upper-case and unmodified names, a
 * mnemonic, an indexed unique external key and a merge flag. These are ORMLite fields, and the
 * class has no table annotation of its own, so the columns appear in the table of any mapped class
 * that extends it. Because externalPk is unique, storing two rows with the same external key
 * fails. It also publishes column-name constants and a list of negative entity-type codes. clone()
 * goes through the copy constructor, so a new field must be copied there too.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;

public class EntityBeans extends AbstractBeans {

  /**
   * Fixed serialization version; changing it stops instances serialized with the old value from
   * being read back.
   */
  private static final long serialVersionUID = -4697385368210564085L;

  public static final String COLUMN_ENTITY_TYPE = "entityType";
  public static final String COLUMN_UPPER_NAME = "upperName";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_MNEMONIC = "mnemonic";
  public static final String COLUMN_EXTERNALPK = "externalPk";
  public static final String COLUMN_MERGE = "merge";


  /**
   * Negative long codes, none of them used inside this class. The values are all distinct but not
   * in numeric order, so check the whole list before adding one.
   */
  public static final long PROVIDER = -2;
  public static final long STAFF = -3;
  public static final long ADMIN = -4;
  public static final long ORGANISATION = -5;
  public static final long ARRIVAL = -9;
  public static final long PATIENT = -37;
  public static final long ESTABLISHMENT = -112;
  public static final long RALDARIO_PRINTER = -115;
  public static final long STAFF_HEALTH_EXT = -120;
  public static final long CLIENT = -122;
  public static final long OPPORTUNITY = -166;
  public static final long RALDARIO_LETTER = -171;
  public static final long ARCHIVE_PATIENT = -172;
  public static final long ARCHIVE_PATIENT_FACT = -176;
  public static final long RALDARIO_EXPLORER = -191;
  public static final long RALDARIO_SCANNER = -192;
  public static final long COURTAGE_STAFF = -188;
  public static final long COURTAGE_CREDIT = -189;
  public static final long RALDARIO_REAPER = -207;
  public static final long RALDARIO_MAIL = -209;
  public static final long COURTAGE_CIF = -208;
  public static final long OCMR_FACT_DIAG = -210;
  public static final long OCMR_FACT_FOLLOW = -211;
  public static final long ALCOHOL_FORM = -130;
  public static final long LATIS_PROJECT = -248;
  public static final long INTERFACE_COMM = -246;
  public static final long LATIS_PROJECT_TIME = -271;
  public static final long RALDARIO_CALC = -222;
  public static final long BIO_ANALYSIS = -250;
  public static final long CATALOG = -251;
  public static final long RALDARIO_QRCODE = -252;
  public static final long THUIT_ESTABLISHMENT = -249;
  public static final long THUIT_SAMPLER = -241;
  public static final long THUIT_CATALOG_ANTI_COAG = -70031;
  public static final long THUIT_CATALOG_MEDICAL = -70032;
  public static final long THUIT_CATALOG_COMMENT_TYPE = -70017;
  public static final long THUIT_FACT_APPOINTMENT = -240;
  public static final long THUIT_COURSIER_TOUR = -71601;
  public static final long THUIT_COURSIER_RACING = -71301;
  public static final long THUIT_COURSIER_VEHICLE = -72301;
  public static final long THUIT_COURSIER_CONTENER = -71501;

  public static final long SCETIDE_FACT_DISEASE = -229;
  public static final long SCETIDE_FACT_FOLLOW = -230;
  public static final long SCETIDE_FACT_HSCT = -235;
  public static final long SCETIDE_FACT_DEATH = -237;
  public static final long SCETIDE_FACT_CELL_THERAPY = -236;

  public static final long COLLECTOR = -321;
  public static final long PHONE_USER = -289;

  /**
   * A nullable Long, unlike merge, so an entity with no type reads back as null rather than zero.
   */
  @DatabaseField(columnName = COLUMN_ENTITY_TYPE)
  protected Long entityType;
  // les noms en majuscules
  @DatabaseField(columnName = COLUMN_UPPER_NAME)
  protected String upperName;
  // les noms non modifiés
  @DatabaseField(columnName = COLUMN_NAME)
  protected String name;
  @DatabaseField(columnName = COLUMN_MNEMONIC)
  protected String mnemonic;
  // clé externe de l'entité (pk en chaîne de caractères)
  @DatabaseField(columnName = COLUMN_EXTERNALPK, index = true, unique = true)
  protected String externalPk;
  /**
   * Primitive, so a new object starts as false and the field can never hold null.
   */
  @DatabaseField(columnName = COLUMN_MERGE)
  protected boolean merge;


  /**
   * No-argument constructor, used by ORMLite and Jackson to create an instance before filling its
   * fields.
   */
  public EntityBeans() {
  }

  /**
   * Passes the string key to the parent constructor; the fields of this class stay null, or false
   * for merge.
   */
  public EntityBeans(String stringPK) {
    super(stringPK);
  }

  /**
   * The parent constructor copies its own part first, then the six fields here are read through
   * pEntity's getters, so pEntity must not be null. The values are shared rather than duplicated,
   * which is enough because String, Long and boolean cannot be changed in place.
   */
  public EntityBeans(EntityBeans pEntity) {
    super(pEntity);
    entityType = pEntity.getEntityType();
    upperName = pEntity.getUpperName();
    name = pEntity.getName();
    mnemonic = pEntity.getMnemonic();
    externalPk = pEntity.getExternalPk();
    merge = pEntity.isMerge();
  }

  public Long getEntityType() {
    return entityType;
  }

  public void setEntityType(Long aEntityType) {
    this.entityType = aEntityType;
  }


  public String getUpperName() {
    return upperName;
  }

  public void setUpperName(String aUpperName) {
    this.upperName = aUpperName;
  }

  public String getName() {
    return name;
  }

  public void setName(String aName) {
    this.name = aName;
  }


  public String getMnemonic() {
    return mnemonic;
  }

  public void setMnemonic(String mnemonic) {
    this.mnemonic = mnemonic;
  }

  public String getExternalPk() {
    return externalPk;
  }

  public void setExternalPk(String aExternalPk) {
    this.externalPk = aExternalPk;
  }

  public boolean isMerge() {
    return merge;
  }

  public void setMerge(boolean pMerge) {
    this.merge = pMerge;
  }

  /**
   * Builds the copy with the copy constructor instead of super.clone(), so the result's class is
   * EntityBeans even when called on a subclass, and only the fields those constructors handle
   * carry over.
   */
  @Override
  protected Object clone() {
    return new EntityBeans(this);
  }

  /**
   * Puts the parent's text first. A null string field prints as 'null' inside quotes, so it looks
   * the same as the text null.
   */
  @Override
  public String toString() {
    return "EntityBeans{" +
      "super=" + super.toString() +
      "entityType=" + entityType +
      ", upperName='" + upperName + '\'' +
      ", name='" + name + '\'' +
      ", mnemonic='" + mnemonic + '\'' +
      ", externalPk='" + externalPk + '\'' +
      ", merge='" + merge + '\'' +
      '}';
  }
}
