/*
 * Abstract base that gives subclasses three nullable Long columns, attributeId, valueId and
 * petaleId, with plain accessors. It has no table annotation, so the columns exist only in the
 * table of a mapped subclass.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;

public abstract class FieldMonoValueBeans extends AbstractBeans {


  /**
   * attributeId and petaleId use the same column names as in FieldTextBeans.
   */
  public static final String COLUMN_ATTRIBUTE_ID = "attributeId";
  public static final String COLUMN_VALUE_ID = "valueId";
  public static final String COLUMN_PETALE_ID = "petaleId";

  @DatabaseField(columnName = COLUMN_ATTRIBUTE_ID)
  private Long attributeId;

  @DatabaseField(columnName = COLUMN_VALUE_ID)
  private Long valueId;

  @DatabaseField(columnName = COLUMN_PETALE_ID)
  private Long petaleId;



  public Long getAttributeId() {
    return attributeId;
  }

  public void setAttributeId(Long attributeId) {
    this.attributeId = attributeId;
  }

  public Long getValueId() {
    return valueId;
  }

  public void setValueId(Long valueId) {
    this.valueId = valueId;
  }

  public Long getPetaleId() {
    return petaleId;
  }

  public void setPetaleId(Long petaleId) {
    this.petaleId = petaleId;
  }

  /**
   * Prints only these three ids, not the parent's fields.
   */
  @Override
  public String toString() {
    return "FieldMonoValueBeans{" +
      "attributeId=" + attributeId +
      ", valueId=" + valueId +
      ", petaleId=" + petaleId +
      '}';
  }
}
