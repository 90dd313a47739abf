/*
 * Loads the full list of lands from the REST server and records it in the local SQL store. The
 * parameterless find is the only path that makes a request: it runs a GET on "land" inside
 * tryThis. It saves every returned bean by server key through the SQL LandDaoImpl and returns the
 * saved list. The keyed find, create, update and delete throw UnsupportedOperationException.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.LandDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class LandDaoImpl extends AbstractDao implements LandDao {

	public LandDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public LandBeans find(Environment pEnvironment, String pPK) {
		throw new UnsupportedOperationException();
	}

	public List<LandBeans> find(final Environment pEnvironment) {
		return tryThis(new AbstractDao.RestMethod<List<LandBeans>>() {
			@Override
			public List<LandBeans> execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				// "land" has no placeholders, so the URL variable map is left empty; the whole
				// collection comes back in one ListResponse.
				final ListResponse<LandBeans> landBeans = exchange(pEnvironment, HttpMethod.GET, "land", urlVariables);
				fr.raldario.core.dao.sql.LandDaoImpl landDao = new fr.raldario.core.dao.sql.LandDaoImpl(mContext);
				return landDao.saveByServerPK(pEnvironment, landBeans.getBeans());
			}
		});
	}

	@Override
	public LandBeans create(Environment pEnvironment, LandBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public LandBeans update(Environment pEnvironment, LandBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Environment pEnvironment, LandBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<LandBeans>>(){};
	}
}
