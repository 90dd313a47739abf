/*
 * Dao for FormFieldBeans, offering only the shared find, create, update and delete operations.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.FormFieldBeans;

public interface FormFieldDao extends Dao<FormFieldBeans> {
}
