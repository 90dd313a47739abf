/*
 * Sampler data access extending the generic Dao with a single-bean lookup by the key the server
 * assigns.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerBeans;

public interface SamplerDao extends Dao<SamplerBeans> {

    public SamplerBeans findByServerPK(Environment pEnvironment,String pServerPK) throws DaoException;

}
