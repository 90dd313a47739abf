/*
 * Typed data access for SamplerPasserelleBeans, adding nothing beyond the generic Dao.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;

public interface SamplerPasserelleDao extends Dao<SamplerPasserelleBeans> {
}
