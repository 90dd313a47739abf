/*
 * Dao for FormCatalogBeans, offering only the shared find, create, update and delete.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.FormCatalogBeans;

public interface FormCatalogDao extends Dao<FormCatalogBeans> {
}
