/*
 * Maps one row of formCatalogTranslate, which holds the label of a form catalog entry in one
 * language, to ORMLite and Jackson, and keeps each column name in a constant the annotations
 * reuse. Unlike FormCatalogBeans.form, the link to the entry is a plain String id rather than a
 * foreign object, so reading a translation loads nothing else.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Traduction du libellé d'un formCatalog dans une langue
 */
@DatabaseTable(tableName = FormCatalogTranslateBeans.TABLE_NAME)
public class FormCatalogTranslateBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "formCatalogTranslate";
	public static final String COLUMN_FORM_CATALOG_ID = "formCatalogId";
	public static final String COLUMN_LANGAGE_ID = "langageId";
	public static final String COLUMN_LABEL = "label";

	/**
	 * Java calls it formCatalogPK, while JSON and the column both use formCatalogId.
	 */
	@JsonProperty("formCatalogId")
	@DatabaseField(columnName = COLUMN_FORM_CATALOG_ID)
	private String formCatalogPK;

	@DatabaseField(columnName = COLUMN_LANGAGE_ID)
	private Long langageId;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	public String getFormCatalogPK() {
		return formCatalogPK;
	}

	public void setFormCatalogPK(final String pFormCatalogPK) {
		this.formCatalogPK = pFormCatalogPK;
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
