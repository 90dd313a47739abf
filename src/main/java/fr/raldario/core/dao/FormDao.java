/*
 * Dao for FormBeans, offering only the shared find, create, update and delete operations.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.FormBeans;

public interface FormDao extends Dao<FormBeans> {
}
