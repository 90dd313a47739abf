/*
 * Dao for CatalogTranslateBeans, offering only the shared find, create, update and delete.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.CatalogTranslateBeans;

public interface CatalogTranslateDao extends Dao<CatalogTranslateBeans> {
}
