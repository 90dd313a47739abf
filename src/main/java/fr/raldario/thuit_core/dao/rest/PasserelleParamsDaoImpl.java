/*
 * Reads the PasserelleParams record from the REST server and stores it locally. Only
 * find(Environment) sends a request. It GETs "passerelleParams", takes the first bean of the
 * ListResponse and returns what the SQL PasserelleParamsDaoImpl's saveByServerPK gives back.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.dao.PasserelleParamsDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class PasserelleParamsDaoImpl extends AbstractDao implements PasserelleParamsDao {
    public PasserelleParamsDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public PasserelleParamsBeans create(Environment pEnvironment, PasserelleParamsBeans pBean) {
        return null;
    }

    @Override
    public PasserelleParamsBeans find(Environment pEnvironment, String pPK) {
        return null;
    }

    /**
     * Expects at least one bean in the reply. Beans after the first are ignored, and an empty list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    @Override
    public PasserelleParamsBeans find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<PasserelleParamsBeans>() {
            @Override
            public PasserelleParamsBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                ListResponse<PasserelleParamsBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "passerelleParams", urlVariables);
                fr.raldario.thuit_core.dao.sql.PasserelleParamsDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.PasserelleParamsDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    /**
     * Tells the base class to read replies as ListResponse<PasserelleParamsBeans>; the anonymous
     * subclass keeps the generic type available at runtime.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<PasserelleParamsBeans>>() {
        };
    }

    @Override
    public PasserelleParamsBeans update(Environment pEnvironment, PasserelleParamsBeans pBean) {
        return null;
    }

    @Override
    public int delete(Environment pEnvironment, PasserelleParamsBeans pBean) {
        return 0;
    }
}
