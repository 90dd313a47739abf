/*
 * Maps a form row that holds an HTML string and two eager ORMLite collections, its fields and its
 * catalogs, both loaded together with the form. getField finds one loaded field by its server id.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(tableName = FormBeans.TABLE_NAME)
public class FormBeans extends AbstractBeans {

  public static final String TABLE_NAME = "form";
  public static final String COLUMN_FIELDS = "fields";
  public static final String COLUMN_FORM_CATALOGS = "formCatalogs";
  public static final String COLUMN_CMS_HTML = "cmsHtml";

  @DatabaseField (columnName = COLUMN_CMS_HTML)
  private String cmsHtml;

  /**
   * Filled from formField rows whose form column points at this form, through the foreign field
   * that FormFieldBeans declares.
   */
  @ForeignCollectionField(columnName = COLUMN_FIELDS, eager = true)
  private Collection<FormFieldBeans> fields;

  @ForeignCollectionField(columnName = COLUMN_FORM_CATALOGS, eager = true)
  private Collection<FormCatalogBeans> formCatalogs;

  public Collection<FormFieldBeans> getFields() {
    return fields;
  }

  /**
   * Scans fields in order and returns the first whose server id equals the argument, or null if
   * none does. With ids 5 and 7, getField(7L) returns the second field and getField(9L) returns
   * null. fields must not be null, and equals is called on each element's id, so a null id throws.
   */
  public FormFieldBeans getField(Long pFormfieldId) {
    for (FormFieldBeans beans : fields) {
      if (beans.getServerId().equals(pFormfieldId)) {
        return beans;
      }
    }
    return null;
  }

  public void setFields(Collection<FormFieldBeans> fields) {
    this.fields = fields;
  }

  public Collection<FormCatalogBeans> getFormCatalogs() {
    return formCatalogs;
  }

  public void setFormCatalogs(Collection<FormCatalogBeans> formCatalogs) {
    this.formCatalogs = formCatalogs;
  }

  public String getCmsHtml() {
    return cmsHtml;
  }

  public void setCmsHtml(String cmsHtml) {
    this.cmsHtml = cmsHtml;
  }

  /**
   * FormFieldBeans.toString leaves out its form, so printing the fields does not loop back here.
   */
  @Override
  public String toString() {
    return "FormBeans{" +
      "fields=" + fields +
      ", formCatalogs=" + formCatalogs +
      ", cmsHtml='" + cmsHtml + '\'' +
      '}';
  }
}
