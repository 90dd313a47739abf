/*
 * Typed data access for DrugBeans, adding nothing beyond the generic Dao.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.DrugBeans;

public interface DrugDao extends Dao<DrugBeans> {
}
