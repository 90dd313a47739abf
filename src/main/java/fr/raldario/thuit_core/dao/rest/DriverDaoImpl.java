/*
 * Handles drivers on the server: connect logs in and checks the phone clock, while find and update
 * fetch or PUT a driver and then store the returned bean through the SQL DriverDaoImpl. connect
 * works outside tryThis so that it can turn specific HTTP error statuses into their own login,
 * update, disable and reset exceptions for the caller. Create and delete throw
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
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.dao.DriverDao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class DriverDaoImpl extends AbstractDao implements DriverDao {

    public DriverDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Sends GET user/connect with the environment's entity and uses getClazz as the response type,
     * then returns the first driver; clock and empty-list checks come first and raise their own
     * exceptions.
     */
    @Override
    public DriverBeans connect(final Environment pEnvironment) throws DaoException {
        try {
            HttpEntity<String> entity = getEntity(pEnvironment);
            ResponseEntity<ListResponse<DriverBeans>> response = getTemplate(pEnvironment).exchange(getUrl(pEnvironment, "user/connect"),
                    HttpMethod.GET, entity, getClazz());
            // The server's Date header minus the local time; when the phone lags the server the
            // difference is positive, so with a server at 10:20 and a phone at 10:00 it is
            // 1,200,000 ms.
            long differenceDate = response.getHeaders().getDate() - new Date().getTime();
            // 15 * 60 * 1000 = 900,000 ms, so the 1,200,000 ms example throws HourException and
            // the login stops before the body is read.
            if (differenceDate > 15 * 60 * 1000L) {
                throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
            }
            ListResponse<DriverBeans> listResponse = response.getBody();
            // A successful response with no driver counts as failed credentials and raises
            // LoginException.
            if (listResponse.isEmpty()) {
                throw new LoginException("Aucun utilisateur retourné!");
            }
            return listResponse.getBeans().get(0);
        } catch (HttpClientErrorResponseException e) {
            // LOCKED and UNAUTHORIZED become LoginException, GONE becomes UpdateException,
            // CONFLICT becomes DisableException and DESTINATION_LOCKED becomes ResetException;
            // each case throws, so there is no fall-through past the matched branch.
            switch (e.getStatusCode()) {
                case LOCKED:
                case UNAUTHORIZED:
                    throw new LoginException(e);
                case GONE:
                    throw new UpdateException(e);
                case CONFLICT:
                    throw new DisableException(e);
                case DESTINATION_LOCKED:
                    throw new ResetException(e);
            }
            // Any other client error status is rethrown unchanged.
            throw e;
        }

    }

    /**
     * Sends GET driver/{stringPK} with the caller's key; an empty list gives null, otherwise the
     * first driver is saved through the SQL DAO and the saved bean is returned.
     */
    @Override
    public DriverBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<DriverBeans>() {
            @Override
            public DriverBeans execute() throws DaoException {
                @SuppressWarnings("unchecked")
                Map<String, Object> uriVariables = new HashMap<>();
                uriVariables.put("stringPK", pPK);
                List<DriverBeans> users = DriverDaoImpl.this.<DriverBeans>exchange(pEnvironment, HttpMethod.GET, "driver/{stringPK}", uriVariables).getBeans();
                if (users.isEmpty()) {
                    return null;
                }
                fr.raldario.thuit_core.dao.sql.DriverDaoImpl baseDao = new fr.raldario.thuit_core.dao.sql.DriverDaoImpl(DriverDaoImpl.this.mContext);
                return baseDao.saveByServerPK(pEnvironment, users.get(0));
            }
        });
    }

    @Override
    public DriverBeans create(Environment pEnvironment, DriverBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * PUTs the bean to driver/{stringPK} using its own server key, then stores the server's
     * returned copy through the SQL DAO's saveByServerPK and returns that result.
     */
    @Override
    public DriverBeans update(final Environment pEnvironment, final DriverBeans pBean) {
        return tryThis(new RestMethod<DriverBeans>() {
            @Override
            public DriverBeans execute() throws DaoException {
                @SuppressWarnings("unchecked")
                Map<String, Object> uriVariables = new HashMap<>();
                uriVariables.put("stringPK", pBean.getServerPK());
                DriverBeans updateBeans = (DriverBeans) DriverDaoImpl.this.exchange(pEnvironment, HttpMethod.PUT, "driver/{stringPK}", uriVariables, pBean).getBeans().get(0);
                fr.raldario.thuit_core.dao.sql.DriverDaoImpl baseDao = new fr.raldario.thuit_core.dao.sql.DriverDaoImpl(DriverDaoImpl.this.mContext);
                return baseDao.saveByServerPK(pEnvironment, updateBeans);
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, DriverBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Type token for ListResponse<DriverBeans>; connect passes it directly to the template as the
     * response type.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<DriverBeans>>() {
        };
    }
}
