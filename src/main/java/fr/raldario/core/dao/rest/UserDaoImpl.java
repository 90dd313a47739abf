/*
 * Handles the user account against the REST server. connect calls user/connect directly on the
 * template rather than through tryThis. It compares the server clock with the device clock and
 * turns specific HTTP client error statuses into dedicated exceptions. update sends a PUT
 * addressed by server key inside tryThis and stores the returned bean through the SQL UserDaoImpl.
 * find, create and delete throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.UserDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.HourException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class UserDaoImpl extends AbstractDao implements UserDao {

	public UserDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public UserBeans find(Environment pEnvironment, String pPK) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserBeans create(Environment pEnvironment, UserBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserBeans update(final Environment pEnvironment, final UserBeans pBean) {
		return tryThis(new AbstractDao.RestMethod<UserBeans>() {
			@Override
			public UserBeans execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				urlVariables.put("stringPK", pBean.getServerPK());
				ListResponse<UserBeans> response = exchange(pEnvironment, HttpMethod.PUT, "user/{stringPK}", urlVariables, pBean);
				UserBeans beans = response.getBeans().get(0);
				// The password from the caller's bean is copied onto the response bean, so the
				// locally saved user keeps the password that was sent, whatever the reply holds in
				// that field.
				beans.setPassword(pBean.getPassword());
				fr.raldario.core.dao.sql.UserDaoImpl userDao = new fr.raldario.core.dao.sql.UserDaoImpl(mContext);
				return userDao.saveByServerPK(pEnvironment, beans);
			}
		});
	}

	@Override
	public int delete(Environment pEnvironment, UserBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserBeans connect(final Environment pEnvironment) {
		try {
			HttpEntity entity = getEntity(pEnvironment);
			String url = getUrl(pEnvironment, "user/connect");
			ResponseEntity<ListResponse<UserBeans>> responseEntity = getTemplate(pEnvironment).exchange(url, HttpMethod.GET, entity, getClazz(), new HashMap<String, Object>());
			long time = (new Date()).getTime();
			// Rejects only a server clock ahead of the device by more than 15 minutes (15 * 60 *
			// 1000 ms). A Date header of 12:20 against a device time of 12:00 gives 20 minutes and
			// throws. A device running fast gives a negative gap and passes.
			if (responseEntity.getHeaders().getDate() - time > 15 * 60 * 1000) {
				throw new HourException("Mettez votre smarphone à l'heure pour vous connecter!!!");
			}
			ListResponse<UserBeans> response = responseEntity.getBody();
			if (response.isEmpty()) {
				throw new LoginException("Aucun utilisateur retourné!");
			}
			return response.getBeans().get(0);
		}
		catch (HttpClientErrorResponseException http) {
			// CONFLICT maps to DisableException, UNAUTHORIZED and LOCKED to LoginException, GONE
			// to UpdateException, and DESTINATION_LOCKED to ResetException; any other status
			// leaves the switch and the original exception is rethrown.
			switch (http.getStatusCode()) {
				case CONFLICT:
					throw new DisableException(http);
				case UNAUTHORIZED:
				case LOCKED:
					throw new LoginException(http);
				case GONE:
					throw new UpdateException(http);
				case DESTINATION_LOCKED:
					throw new ResetException(http);
			}
			throw http;
		}
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<UserBeans>>(){};
	}
}
