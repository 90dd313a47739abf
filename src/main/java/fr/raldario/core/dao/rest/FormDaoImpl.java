/*
 * Fetches one form from the REST server by its key and caches it in the local SQL store. find
 * sends a GET inside tryThis and stops early on an empty reply. Otherwise it saves every returned
 * bean by server key and returns the first saved one. create, update and delete do no network
 * work.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.FormDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class FormDaoImpl extends AbstractDao implements FormDao {

	public FormDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public FormBeans create(Environment pEnvironment, FormBeans pBean) {
		return null;
	}

	@Override
	public int delete(Environment pEnvironment, FormBeans pBean) {
		return 0;
	}

	@Override
	public FormBeans update(Environment pEnvironment, FormBeans pBean) {
		return null;
	}

	@Override
	public FormBeans find(final Environment pEnvironment, final String pPK) {
		return tryThis(new AbstractDao.RestMethod<FormBeans>() {
			@Override
			public FormBeans execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				urlVariables.put("stringPK", pPK);
				ListResponse<FormBeans> response = exchange(pEnvironment, HttpMethod.GET, "form/{stringPK}", urlVariables);
				// An empty reply returns null before the local store is touched, which also keeps
				// get(0) below from running on an empty list.
				if (response.isEmpty()) {
					return null;
				}
				fr.raldario.core.dao.sql.FormDaoImpl formDao = new fr.raldario.core.dao.sql.FormDaoImpl(mContext);
				List<FormBeans> beans = formDao.saveByServerPK(pEnvironment, response.getBeans());
				return beans.get(0);
			}
		});
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<FormBeans>>(){};
	}
}
