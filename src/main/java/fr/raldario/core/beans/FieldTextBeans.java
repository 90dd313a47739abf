/*
 * Abstract base shaped like FieldMonoValueBeans, with a string text column in place of valueId
 * next to the nullable attributeId and petaleId Longs. It has no table of its own, so these
 * columns appear in a mapped subclass.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;

public abstract class FieldTextBeans extends AbstractBeans {


  public static final String COLUMN_ATTRIBUTE_ID = "attributeId";
  public static final String COLUMN_PETALE_ID = "petaleId";
  public static final String COLUMN_TEXT = "text";

  @DatabaseField(columnName = COLUMN_ATTRIBUTE_ID)
  private Long attributeId;

  @DatabaseField(columnName = COLUMN_TEXT)
  private String text;

  @DatabaseField(columnName = COLUMN_PETALE_ID)
  private Long petaleId;



  public Long getAttributeId() {
    return attributeId;
  }

  public void setAttributeId(Long attributeId) {
    this.attributeId = attributeId;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Long getPetaleId() {
    return petaleId;
  }

  public void setPetaleId(Long petaleId) {
    this.petaleId = petaleId;
  }

  @Override
  public String toString() {
    // Unlike the other toString methods here, text is printed without quotes. Only this class's
    // fields appear.
    return "FieldTextBeans{" +
      "attributeId=" + attributeId +
      ", text=" + text +
      ", petaleId=" + petaleId +
      '}';
  }
}
