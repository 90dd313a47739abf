/*
 * Maps one formField row: a button type, label, comment, input name and id, a maximum size, an
 * obligatory value, a foreign attribute and the foreign form that owns the row. The form column is
 * what lets FormBeans gather its fields collection. That link is hidden from JSON, so serializing
 * a form's fields does not lead back into the form. Accessors pass values straight through.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FormFieldBeans.TABLE_NAME)
public class FormFieldBeans extends AbstractBeans {

  public static final String TABLE_NAME = "formField";
  public static final String COLUMN_BUTTON_TYPE = "buttonType";
  public static final String COLUMN_LABEL = "label";
  public static final String COLUMN_COMMENT = "comment";
  public static final String COLUMN_INPUT_NAME = "inputName";
  public static final String COLUMN_INPUT_ID = "inputId";
  public static final String COLUMN_INPUT_MAX_SIZE = "inputMaxSize";
  public static final String COLUMN_INPUT_OBLIGATORY = "inputObligatory";
  public static final String COLUMN_ATTRIBUTE = "attribute";
  public static final String COLUMN_FORM = "form";
  
  /**
   * Named int codes; none of them is used in this class.
   */
  public static final int FORM_FIELD_COMBO_BOX = 3;
  public static final int FORM_FIELD_NUMERIC = 4;
  public static final int FORM_FIELD_TEXT = 6;
  public static final int FORM_FIELD_PHONE = 39;


  @DatabaseField(columnName = COLUMN_BUTTON_TYPE)
  private Integer buttonType;
  @DatabaseField(columnName = COLUMN_LABEL)
  private String label;
  @DatabaseField(columnName = COLUMN_COMMENT)
  private String comment;
  @DatabaseField(columnName = COLUMN_INPUT_NAME)
  private String inputName;
  @DatabaseField(columnName = COLUMN_INPUT_ID)
  private String inputId;
  /**
   * An Integer, so a field with no maximum size reads back as null rather than 0.
   */
  @DatabaseField(columnName = COLUMN_INPUT_MAX_SIZE)
  private Integer inputMaxSize;
  /**
   * Stored as a nullable Long, not as a boolean.
   */
  @DatabaseField(columnName = COLUMN_INPUT_OBLIGATORY)
  private Long inputObligatory;

  /**
   * A foreign link without auto refresh, so the attribute of a loaded field holds only its id
   * until it is refreshed through a DAO.
   */
  @DatabaseField(columnName = COLUMN_ATTRIBUTE, foreign = true)
  private AttributeBeans attribute;

  /**
   * Hidden from JSON and not auto-refreshed, so the form of a loaded field has only its id set.
   * This column ties the row to FormBeans.fields.
   */
  @JsonIgnore
  @DatabaseField(columnName = COLUMN_FORM, foreign = true)
  private FormBeans form;



  /**
   * No-argument constructor that ORMLite and Jackson need.
   */
  public FormFieldBeans() {

  }

  public Integer getButtonType() {
    return buttonType;
  }

  public void setButtonType(Integer buttonType) {
    this.buttonType = buttonType;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getInputName() {
    return inputName;
  }

  public void setInputName(String inputName) {
    this.inputName = inputName;
  }

  public String getInputId() {
    return inputId;
  }

  public void setInputId(String inputId) {
    this.inputId = inputId;
  }

  public Integer getInputMaxSize() {
    return inputMaxSize;
  }

  public void setInputMaxSize(Integer inputMaxSize) {
    this.inputMaxSize = inputMaxSize;
  }

  public AttributeBeans getAttribute() {
    return attribute;
  }

  public void setAttribute(AttributeBeans attribute) {
    this.attribute = attribute;
  }

  public FormBeans getForm() {
    return form;
  }

  public void setForm(FormBeans form) {
    this.form = form;
  }



  public Long getInputObligatory() {
    return inputObligatory;
  }

  public void setInputObligatory(Long pInputObligatory) {
    this.inputObligatory = pInputObligatory;
  }

  /**
   * Prints the attribute through its own toString but leaves out the form.
   */
  @Override
  public String toString() {
    return "FormFieldBeans{" +
      "buttonType=" + buttonType +
      ", label='" + label + '\'' +
      ", comment='" + comment + '\'' +
      ", inputName='" + inputName + '\'' +
      ", inputId='" + inputId + '\'' +
      ", inputMaxSize=" + inputMaxSize +
      ", inputObligatory=" + inputObligatory +
      ", attribute=" + attribute +
      '}';
  }
}
