/*
 * Dao for FormFieldTranslateBeans, offering only the shared find, create, update and delete.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.FormFieldTranslateBeans;

public interface FormFieldTranslateDao extends Dao<FormFieldTranslateBeans> {
}
