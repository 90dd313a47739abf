/*
 * Fetches an auto-login record from the REST server by sampler key and returns the first bean of
 * the list response as is, without writing it to local storage.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AutoLoginBeans;
import fr.raldario.thuit_core.dao.AutoLoginDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class AutoLoginDaoImpl extends AbstractDao implements AutoLoginDao {

    public AutoLoginDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AutoLoginBeans create(Environment pEnvironment, AutoLoginBeans pBean) {
        return null;
    }

    @Override
    public AutoLoginBeans update(Environment pEnvironment, AutoLoginBeans pBean) {
        return null;
    }

    @Override
    public int delete(Environment pEnvironment, AutoLoginBeans pBean) {
        return 0;
    }

    @Override
    public AutoLoginBeans find(Environment pEnvironment, String pPK) {
        return null;
    }


    /**
     * Puts the caller's key under the name samplerPk so exchange can expand autoLogin/{samplerPk},
     * sends a GET inside tryThis, and returns element 0 of the response beans cast to
     * AutoLoginBeans; the parameters are final so the anonymous RestMethod can capture them.
     */
    public AutoLoginBeans findBySamplerPk(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<AutoLoginBeans>() {
            @Override
            public AutoLoginBeans execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<String, Object>();
                uriVariables.put("samplerPk", pPK);
                return (AutoLoginBeans) AutoLoginDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "autoLogin/{samplerPk}", uriVariables).getBeans().get(0);
            }
        });
    }

    /**
     * The empty anonymous subclass keeps the generic argument ListResponse<AutoLoginBeans>
     * available at runtime, which a plain Class object cannot express.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<AutoLoginBeans>>() {
        };
    }
}
