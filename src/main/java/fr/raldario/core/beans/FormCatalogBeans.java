package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entrée de catalogue propre à un formulaire, rangée par groupe
 */
@DatabaseTable(tableName = FormCatalogBeans.TABLE_NAME)
public class FormCatalogBeans extends AbstractBeans {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "formCatalog";
	public static final String COLUMN_FORM = "formId";
	/**
	 * GROUP is an SQL reserved word, hence the column name "grp".
	 */
	public static final String COLUMN_GROUP = "grp";
	public static final String COLUMN_LABEL = "label";

	/**
	 * The form that lists this entry in its eager formCatalogs collection. Kept out of JSON, as
	 * the form already lists its catalogs.
	 */
	@JsonIgnore
	@DatabaseField(columnName = COLUMN_FORM, foreign = true)
	private FormBeans form;

	@DatabaseField(columnName = COLUMN_GROUP)
	private String group;

	@DatabaseField(columnName = COLUMN_LABEL)
	private String label;

	public FormBeans getForm() {
		return form;
	}

	public void setForm(final FormBeans pForm) {
		this.form = pForm;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(final String pGroup) {
		this.group = pGroup;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String pLabel) {
		this.label = pLabel;
	}

}
