/*
 * Dao for FactBeans, offering only the shared find, create, update and delete operations.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.FactBeans;

public interface FactDao extends Dao<FactBeans> {
}
