/*
 * Adds to the patient REST DAO a lookup of one patient by a version and a data string on the
 * patient/trsChf path. The result is saved through the SQL ThuitPatientDaoImpl, and the saved bean
 * is returned.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.rest.PatientDaoImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;

public class ThuitPatientDaoImpl extends PatientDaoImpl {

    public ThuitPatientDaoImpl(Context pContext) {
        super(pContext);
    }

    public PatientBeans findByTrsChf(final Environment pEnvironment, final String pVersion, final String pData) throws DaoException {
        return tryThis(new RestMethod<PatientBeans>() {

            @Override
            public PatientBeans execute() throws DaoException {
                Map<String, Object> params = new HashMap<>();
                params.put("version", pVersion);
                try {
                    // The data is URL-encoded as UTF-8 before it becomes a path variable, so
                    // characters such as spaces or slashes are sent escaped inside one segment. A
                    // null pData makes URLEncoder.encode throw NullPointerException.
                    params.put("data", URLEncoder.encode(pData, "UTF-8"));
                } catch (UnsupportedEncodingException pE) {
                    // The checked encoding exception is wrapped in DaoException, the checked type
                    // execute declares.
                    throw new DaoException(pE);
                }

                ListResponse<PatientBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.GET,
                        "patient/trsChf/{version}/{data}",
                        params);

                fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl thuitPatientDao = new fr.raldario.thuit_core.dao.sql.ThuitPatientDaoImpl(mContext);
                // Only the first returned patient is saved and returned.
                return thuitPatientDao.saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }
}
