/*
 * Dao for EntityCommentBeans, offering only the shared find, create, update and delete.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.EntityCommentBeans;

public interface EntityCommentDao extends Dao<EntityCommentBeans> {
}
