/*
 * Fetches photo fact lists from the REST service, either for one patient and appointment or for a
 * whole sampler, and stores each list locally before returning it. Each method runs a RestMethod
 * through tryThis. Its execute fills the path variables and calls exchange with GET. It then hands
 * the response beans to the SQL FactDaoImpl's saveByServerPK, and callers get that call's result
 * rather than the raw server beans.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.FactDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

public class ThuitFactDaoImpl extends FactDaoImpl {

    public ThuitFactDaoImpl(Context pContext) {
        super(pContext);
    }

    public List<FactBeans> findPatientAttachment(final Environment pEnvironment, final String pPatientPK, final String pAppointmentPK) throws DaoException {
        return tryThis(new RestMethod<List<FactBeans>>() {

            @Override
            public List<FactBeans> execute() throws DaoException {
                Map<String, Object> params = new HashMap<>();
                // A null appointment key becomes the string "0", so the path still has every
                // segment filled. For example, patient "12" with no appointment gives
                // fact/multiPhotos/appointment/0/patient/12.
                params.put("appointment", pAppointmentPK == null ? String.valueOf(0) : pAppointmentPK);
                params.put("patient", pPatientPK);

                ListResponse<FactBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.GET,
                        "fact/multiPhotos/appointment/{appointment}/patient/{patient}",
                        params);

                // The SQL class has the same simple name as this class's parent, so it is written
                // fully qualified; a new instance is built on mContext for each call.
                fr.raldario.core.dao.sql.FactDaoImpl factDao = new fr.raldario.core.dao.sql.FactDaoImpl(mContext);
                return factDao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    public List<FactBeans> findPatientsAttachments(final Environment pEnvironment, final Long pSamplerId) throws DaoException {
        return tryThis(new RestMethod<List<FactBeans>>() {

            @Override
            public List<FactBeans> execute() throws DaoException {
                Map<String, Object> params = new HashMap<>();
                // The sampler id goes into the map as a Long and fills {samplerId}, so id 5 gives
                // fact/multiPhotos/sampler/5.
                params.put("samplerId", pSamplerId);

                ListResponse<FactBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.GET,
                        "fact/multiPhotos/sampler/{samplerId}",
                        params);

                fr.raldario.core.dao.sql.FactDaoImpl factDao = new fr.raldario.core.dao.sql.FactDaoImpl(mContext);
                return factDao.saveByServerPK(pEnvironment, response.getBeans());
            }

        });
    }
}
