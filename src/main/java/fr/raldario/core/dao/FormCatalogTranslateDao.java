/*
 * Dao for FormCatalogTranslateBeans, offering only the shared find, create, update and delete.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.FormCatalogTranslateBeans;

public interface FormCatalogTranslateDao extends Dao<FormCatalogTranslateBeans> {
}
