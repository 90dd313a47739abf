/*
 * Typed data access for AesBeans, adding nothing beyond the generic Dao.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.AesBeans;

public interface AesDao extends Dao<AesBeans> {
}
