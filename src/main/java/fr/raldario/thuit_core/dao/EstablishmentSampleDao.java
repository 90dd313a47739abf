/*
 * Establishment-sample data access adding two list lookups to the generic Dao: one by a Long
 * alternate-sampler id and one, with no filter argument, for collectors.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;

import java.util.List;

public interface EstablishmentSampleDao extends Dao<EstablishmentSampleBeans> {

    public List<EstablishmentSampleBeans> findByAlternateSampler(
            Environment pEnvironment, Long pSampler) throws DaoException;

    public List<EstablishmentSampleBeans> findCollector(
            Environment pEnvironment) throws DaoException;
}
