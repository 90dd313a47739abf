package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.Date;
import java.util.List;

/**
 * REST access to AppointmentBeans. Every lookup stores the server reply in the local SQL database
 * before returning.
 */
public interface AppointmentDao extends Dao<AppointmentBeans> {

    /**
     * Returns the sampler's appointments filtered by establishment and date.
     */
    public List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerPK, String pEstablishmentSamplerPk, Date pDate) throws DaoException;
}
