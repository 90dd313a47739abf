/*
 * Dao for AttributeBeans, offering only the shared find, create, update and delete.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.AttributeBeans;

public interface AttributeDao extends Dao<AttributeBeans> {
}
