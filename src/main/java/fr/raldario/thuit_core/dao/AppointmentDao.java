/*
 * Declares the appointment data access contract on top of the generic Dao: one abstract lookup of
 * a sampler's appointments, narrowed by establishment-sampler key and date, plus a set of lookups
 * and saves whose default bodies throw UnsupportedOperationException. An implementation overrides
 * only the methods it answers, and calling any other default fails at run time rather than at
 * compile time.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AppointmentDao extends Dao<AppointmentBeans> {

    /**
     * Every implementation must supply this one; pEstablishmentSamplerPk is a String key, unlike
     * the Long id taken by the findBySampler overload below.
     */
    public List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerPK, String pEstablishmentSamplerPk, Date pDate) throws DaoException;

    /**
     * Local lookups and saves: only the sql implementation answers them.
     */
    default List<AppointmentBeans> find(Environment pEnvironment) { throw new UnsupportedOperationException(); }
    default List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerServerPK, Long pEstablishmentSampleId) { throw new UnsupportedOperationException(); }
    default List<AppointmentBeans> findRenewables(Environment pEnvironment, SamplerBeans pSampler) { throw new UnsupportedOperationException(); }
    default List<AppointmentBeans> findRenewableByPatient(Environment pEnvironment, String pPatientPK, String pSamplerPK, String pEstablishmentPK) { throw new UnsupportedOperationException(); }
    default AppointmentBeans findLast(Environment pEnvironment, String pPatientPK) { throw new UnsupportedOperationException(); }
    default List<AppointmentBeans> findByPatient(Environment pEnvironment, String pPatientPK) { throw new UnsupportedOperationException(); }
    /**
     * Overloads findLast: with a sampler key and a count it returns a list, while the form taking
     * only a patient key returns a single bean.
     */
    default List<AppointmentBeans> findLast(Environment pEnvironment, String pSamplerPK, int pQuantity) { throw new UnsupportedOperationException(); }
    default List<AppointmentBeans> findNotSync(Environment pEnvironment) { throw new UnsupportedOperationException(); }
    default List<AppointmentBeans> findOlder(Environment pEnvironment, Date pDate) { throw new UnsupportedOperationException(); }
    default Map<Date, Integer> countByDate(Environment pEnvironment, String pSamplerPK, String pEstablishmentPK) { throw new UnsupportedOperationException(); }
    default List<AppointmentBeans> saveByServerPK(Environment pEnvironment, List<AppointmentBeans> pBeans) { throw new UnsupportedOperationException(); }
}
