/*
 * Maps one row of formFieldTranslate, which holds a form field's label in one language, to ORMLite
 * and Jackson, and keeps each column name in a constant the annotations reuse. The field is
 * referred to only by a String id, and the language by a Long that may be null.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Traduction du libellé d'un formField dans une langue
 */
@DatabaseTable(tableName = FormFieldTranslateBeans.TABLE_NAME)
public class FormFieldTranslateBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "formFieldTranslate";
	public static final String COLUMN_FORM_FIELD_ID = "formFieldId";
	public static final String COLUMN_LANGAGE_ID = "langageId";
	public static final String COLUMN_LABEL = "label";

	/**
	 * Read and written in JSON as formFieldId, the same name as its column, while the Java side
	 * calls it formFieldPK.
	 */
	@JsonProperty("formFieldId")
	@DatabaseField(columnName = COLUMN_FORM_FIELD_ID)
	private String formFieldPK;

	@DatabaseField(columnName = COLUMN_LANGAGE_ID)
	private Long langageId;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	public String getFormFieldPK() {
		return formFieldPK;
	}

	public void setFormFieldPK(final String pFormFieldPK) {
		this.formFieldPK = pFormFieldPK;
	}

	public Long getLangageId() {
		return langageId;
	}

	public void setLangageId(final Long pLangageId) {
		this.langageId = pLangageId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String pLabel) {
		this.label = pLabel;
	}

}
