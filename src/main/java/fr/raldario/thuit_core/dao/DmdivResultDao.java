/*
 * Typed data access for DmdivResultBeans, adding nothing beyond the generic Dao.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

public interface DmdivResultDao extends Dao<DmdivResultBeans> {
}
