/*
 * Dao for UserKeyBeans, offering only the shared find, create, update and delete operations.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.UserKeyBeans;

public interface UserKeyDao extends Dao<UserKeyBeans> {
}
