/*
 * Dao for MenuBeans, offering only the shared find, create, update and delete operations.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.MenuBeans;

public interface MenuDao extends Dao<MenuBeans> {
}
