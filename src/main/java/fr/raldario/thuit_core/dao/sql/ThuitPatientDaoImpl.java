/*
 * Narrows the patient list query of PatientDaoImpl to patients linked to a given establishment
 * sample. createQuery takes the parent's query. When the filter names an establishment sample, it
 * joins that query to patient-sampler links that have no dateO and carry that sample id.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;

import java.sql.SQLException;

public class ThuitPatientDaoImpl extends PatientDaoImpl {
    public ThuitPatientDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    protected QueryBuilder<PatientBeans, Integer> createQuery(Environment pEnvironment, PatientFilter pFilter, Long pOffset, Long pLimit) throws DaoException {
        try {
            QueryBuilder<PatientBeans, Integer> query = super.createQuery(pEnvironment, pFilter, pOffset, pLimit);

            QueryBuilder<PatientSamplerBeans, ?> querySampler = getDao(pEnvironment, PatientSamplerBeans.class).queryBuilder();
            Where<PatientSamplerBeans, ?> whereSampler = querySampler.where();
            whereSampler.isNull("dateO");

            // A non-null filter must be a ThuitPatientFilter, or the cast throws
            // ClassCastException. With a null filter or a null key, the query stays as the parent
            // built it.
            if (pFilter != null) {
                ThuitPatientFilter thuitFilter = (ThuitPatientFilter) pFilter;
                if (thuitFilter.establishmentSamplerPK != null) {
                    whereSampler.and();
                    // The key is held as text and parsed here, so it must be a decimal number or
                    // Long.parseLong throws NumberFormatException.
                    whereSampler.eq("establishmentSampleId", Long.parseLong(thuitFilter.establishmentSamplerPK));
                    query.join(querySampler);
                }
            }

            return query;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Patient filter with an extra establishment sample key; its toString shows only that key.
     */
    public static class ThuitPatientFilter extends PatientFilter {
        public String establishmentSamplerPK;

        @Override
        public String toString() {
            return "ThuitPatientFilter{" +
                    "establishmentSamplerPK='" + establishmentSamplerPK + '\'' +
                    '}';
        }
    }
}
