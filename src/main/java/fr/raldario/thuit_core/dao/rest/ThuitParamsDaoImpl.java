/*
 * Reads the parameters for the fixed application name THUIT from the REST service and stores them
 * locally. find(Environment) runs a RestMethod through tryThis that GETs
 * applicationParams/application/THUIT. It saves the first returned bean with the SQL
 * ThuitParamsDaoImpl's saveByServerPK and returns that call's result. Lookup by key, create,
 * update and delete all throw UnsupportedOperationException, so this class only reads.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.ThuitParamsDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class ThuitParamsDaoImpl extends AbstractDao implements ThuitParamsDao {

    public ThuitParamsDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public ThuitParamsBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ThuitParamsBeans find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<ThuitParamsBeans>() {

            @Override
            public ThuitParamsBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<>();
                // The application name is a constant, so every call fetches the same parameter set
                // whatever the environment's data.
                urlVariables.put("application", "THUIT");

                ListResponse<ThuitParamsBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.GET,
                        "applicationParams/application/{application}",
                        urlVariables);

                fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl paramsDao = new fr.raldario.thuit_core.dao.sql.ThuitParamsDaoImpl(mContext);
                // Only the first bean of the list response is saved and returned; any further
                // beans in the reply are ignored.
                return paramsDao.saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    @Override
    public ThuitParamsBeans create(Environment pEnvironment, ThuitParamsBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ThuitParamsBeans update(Environment pEnvironment, ThuitParamsBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, ThuitParamsBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps the generic argument ListResponse<ThuitParamsBeans> at
        // runtime, which a plain Class object could not carry.
        return new ParameterizedTypeReference<ListResponse<ThuitParamsBeans>>(){};
    }
}
