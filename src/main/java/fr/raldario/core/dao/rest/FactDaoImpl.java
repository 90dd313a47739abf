/*
 * Sends fact records to the REST server and mirrors each server reply into the local SQL store.
 * create posts a new fact and update puts an existing one addressed by its server key. Both run
 * their request inside tryThis, take the first bean of the returned ListResponse and hand it to
 * the SQL FactDaoImpl's update. They return whatever that local write gives back. find and delete
 * are not served here.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.FactDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class FactDaoImpl extends AbstractDao implements FactDao {

	public FactDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public FactBeans find(Environment pEnvironment, String pPK) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FactBeans create(final Environment pEnvironment, final FactBeans pBean) {
		return tryThis(new AbstractDao.RestMethod<FactBeans>() {
			@Override
			public FactBeans execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				// The URL variable map stays empty because the "fact" path has no placeholders; an
				// empty bean list in the reply makes get(0) throw before anything is written
				// locally.
				final FactBeans factBeans = exchange(pEnvironment, HttpMethod.POST, "fact", urlVariables, pBean).getBeans().get(0);
				FactDao factDao = new fr.raldario.core.dao.sql.FactDaoImpl(mContext);
				return factDao.update(pEnvironment, factBeans);
			}
		});
	}

	@Override
	public FactBeans update(final Environment pEnvironment, final FactBeans pBean) {
		return tryThis(new AbstractDao.RestMethod<FactBeans>() {
			@Override
			public FactBeans execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				// Fills the {stringPK} placeholder with the bean's server key, so a bean whose
				// server key is 42 is sent to fact/42.
				urlVariables.put("stringPK", pBean.getServerPK());
				final FactBeans factBeans = exchange(pEnvironment, HttpMethod.PUT, "fact/{stringPK}", urlVariables, pBean).getBeans().get(0);
				FactDao factDao = new fr.raldario.core.dao.sql.FactDaoImpl(mContext);
				return factDao.update(pEnvironment, factBeans);
			}
		});
	}

	@Override
	public int delete(Environment pEnvironment, FactBeans pBean) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Supplies the generic body type ListResponse<FactBeans>; the empty anonymous subclass is what
	 * keeps that type argument available at runtime.
	 */
	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<FactBeans>>() {
		};
	}
}
