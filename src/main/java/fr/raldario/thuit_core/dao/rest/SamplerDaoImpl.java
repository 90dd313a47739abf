/*
 * Talks to the REST server about samplers: logging in, reading one by server key and pushing
 * changes. findByServerPK and update run inside tryThis and store the server's reply through the
 * SQL SamplerDaoImpl; update uses saveByServerPKNoPassword and the read uses saveByServerPK.
 * connect builds the request itself from getEntity, getUrl and getTemplate and checks the server
 * clock from the Date header. It then returns the first bean without a local save and turns client
 * error statuses into specific exceptions. Create, find by local key and delete throw
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.SamplerDao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class SamplerDaoImpl extends AbstractDao implements SamplerDao {
    public SamplerDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public SamplerBeans create(Environment pEnvironment, SamplerBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SamplerBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    /**
     * PUTs pBean to sampler/{stringPK} using the bean's own server key, so pBean must already
     * carry one. The bean stored and returned is the first one the server sends back, and an empty
     * reply makes get(0) throw.
     */
    @Override
    public SamplerBeans update(final Environment pEnvironment, final SamplerBeans pBean) {
        return tryThis(new RestMethod<SamplerBeans>() {
            @Override
            public SamplerBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("stringPK", pBean.getServerPK());
                ListResponse<SamplerBeans> listResponse = exchange(pEnvironment, HttpMethod.PUT, "sampler/{stringPK}", urlVariables, pBean);
                SamplerBeans samplerBeans = listResponse.getBeans().get(0);
                fr.raldario.thuit_core.dao.sql.SamplerDaoImpl samplerDaoImpl = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(mContext);
                return samplerDaoImpl.saveByServerPKNoPassword(pEnvironment, samplerBeans);
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, SamplerBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike the other single lookups, an empty reply returns null instead of failing, and nothing
     * is written locally in that case.
     */
    @Override
    public SamplerBeans findByServerPK(final Environment pEnvironment, final String pServerPK) {
        return tryThis(new RestMethod<SamplerBeans>() {
            @Override
            public SamplerBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("stringPK", pServerPK);
                ListResponse<SamplerBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "sampler/{stringPK}", urlVariables);
                List<SamplerBeans> beans = listResponse.getBeans();
                if (beans.isEmpty()) {
                    return null;
                }
                SamplerBeans samplerBeans = beans.get(0);
                fr.raldario.thuit_core.dao.sql.SamplerDaoImpl samplerDaoImpl = new fr.raldario.thuit_core.dao.sql.SamplerDaoImpl(mContext);
                return samplerDaoImpl.saveByServerPK(pEnvironment, samplerBeans);
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<SamplerBeans>>() {
        };
    }

    /**
     * Runs outside tryThis, so the exceptions thrown here reach the caller directly. Success needs
     * a reply holding at least one bean, and the first one is returned.
     */
    public SamplerBeans connect(final Environment pEnvironment) {

        try {
            HttpEntity entity = getEntity(pEnvironment);
            String url = getUrl(pEnvironment, "sampler/connect");
            ResponseEntity responseEntity = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, entity, getClazz());
            // Spring's HttpHeaders.getDate gives -1 when the reply has no Date header; epoch minus
            // now is then negative and the clock check passes.
            long epoch = responseEntity.getHeaders().getDate();
            // 900000 ms is 15 minutes. A server clock 16 minutes ahead gives 960000 and fails,
            // while a device clock running ahead of the server gives a negative difference and
            // always passes.
            long now = new Date().getTime();
            // Refuse the login when the server clock is more than 15 minutes ahead of the device
            if (epoch-now > 900000) {
                throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
            }
            ListResponse<SamplerBeans> listResponse = (ListResponse<SamplerBeans>) responseEntity.getBody();
            // A success status carrying an empty list is still treated as a failed login.
            if (listResponse.isEmpty()) {
                throw new LoginException("Aucun utilisateur retourné!");
            }
            return listResponse.getBeans().get(0);
        } catch (HttpClientErrorResponseException e) {
            // 401 and 423 both fall through to LoginException, and statuses not listed here are
            // rethrown unchanged.
            switch (e.getStatusCode()) {
                case UNAUTHORIZED: //401
                case LOCKED: //423
                    throw new LoginException(e);
                case GONE:
                    throw new UpdateException(e);
                case DESTINATION_LOCKED:
                    throw new ResetException(e);
                case CONFLICT:
                    throw new DisableException(e);
                default:
                    throw e;
            }

        }
    }
}
