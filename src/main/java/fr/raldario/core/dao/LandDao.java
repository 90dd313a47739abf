/*
 * Dao for LandBeans, offering only the shared find, create, update and delete operations.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.LandBeans;

public interface LandDao extends Dao<LandBeans> {
}
