/*
 * Reads catalog entries from the REST service and copies each answer into the local SQL catalog
 * store; writes are not supported. Each lookup runs inside tryThis, so statuses such as GONE or
 * UNAUTHORIZED reach callers as the DAO exceptions mapped in AbstractDao. Requests use the
 * four-argument exchange, which finds the stored synchronization for the expanded URL and sends
 * its date as If-Modified-Since. It records the server's last update date when one comes back.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.text.TextUtils;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class CatalogDaoImpl extends AbstractDao implements CatalogDao {

	public CatalogDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public CatalogBeans create(Environment pEnvironment, CatalogBeans pBean) {
		// Create, update and delete all throw UnsupportedOperationException; this class only reads
		// from the service.
		throw new UnsupportedOperationException();
	}

	@Override
	public CatalogBeans update(Environment pEnvironment, CatalogBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Environment pEnvironment, CatalogBeans pBean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CatalogBeans find(final Environment pEnvironment, final String pServerPK) {
		return tryThis(new RestMethod<CatalogBeans>() {
			@Override
			public CatalogBeans execute() throws DaoException {
				final Map<String, Object> data = new HashMap<>();
				// The key must match the {stringPK} placeholder in the path template.
				data.put("stringPK", pServerPK); //$NON-NLS-1$
				final ListResponse<CatalogBeans> body = exchange(pEnvironment, HttpMethod.GET, "catalog/{stringPK}",
						data);
				// Si il n'y a pas de contenu décrit dans le body
				if (body.isEmpty()) {
					// An empty list answer means no catalog with that key, reported as null rather
					// than as an exception.
					return null;
				}
				// Only the first bean is saved by its server key, and the stored result is
				// returned, not the raw REST bean.
				return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, body.getBeans().get(0));
			}
		});
	}

	@Override
	public List<CatalogBeans> findByType(final Environment pEnvironment, final long pType) {
		return tryThis(new RestMethod<List<CatalogBeans>>() {
			@Override
			public List<CatalogBeans> execute() throws DaoException {
				final Map<String, Object> data = new HashMap<>();
				data.put("type", pType); //$NON-NLS-1$
				final ListResponse<CatalogBeans> body = exchange(pEnvironment, HttpMethod.GET, "catalog/type/{type}",
						data);
				return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, body.getBeans());
			}
		});
	}
	
	public List<CatalogBeans> findByTypes(final Environment pEnvironment, final Long[] pTypes)
			throws DaoException {
		return tryThis(new RestMethod<List<CatalogBeans>>() {
			@Override
			public List<CatalogBeans> execute() throws DaoException {
				final Map<String, Object> data = new HashMap<>();
				// All types are joined with '#' into one path variable, so {3, 7} becomes "3#7".
				data.put("type", TextUtils.join("#", pTypes)); //$NON-NLS-1$
				final ListResponse<CatalogBeans> body = exchange(pEnvironment, HttpMethod.GET, "catalog/types/{type}",
						data);
				return new fr.raldario.core.dao.sql.CatalogDaoImpl(mContext).saveByServerPK(pEnvironment, body.getBeans());
			}
		});
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		// The anonymous subclass keeps the generic ListResponse<CatalogBeans> type at runtime, so
		// RestTemplate can build the right body type.
		return new ParameterizedTypeReference<ListResponse<CatalogBeans>>() {
		};
	}

}
