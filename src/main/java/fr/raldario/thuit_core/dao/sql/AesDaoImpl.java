/*
 * Stores and reads AesBeans rows through the shared AbstractDao base, and adds a whole-table
 * lookup and a server-key upsert. The upsert marks each incoming bean as synced. When a row with
 * the same server key already exists, the upsert keeps that row's local id, document and upload
 * flag in place of the incoming values.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.dao.AesDao;

import java.sql.SQLException;
import java.util.List;

/**
 * Implementation of {@link AesDao}
 */
public class AesDaoImpl extends AbstractDao<AesBeans> implements AesDao {

	public AesDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public AesBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, AesBeans.class);
	}

	/**
	 * Returns the first row of an unfiltered, unordered query. On an empty table, result.get(0)
	 * throws IndexOutOfBoundsException, and that exception is not wrapped in DaoException.
	 */
	public AesBeans find(final Environment pEnvironment) throws DaoException {
		try {
			QueryBuilder<AesBeans, Integer> builder = getDao(pEnvironment, AesBeans.class).queryBuilder();
			List<AesBeans> result = builder.query();
			return result.get(0);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public AesBeans saveByServerPK(Environment pEnvironment, final AesBeans pBean) throws DaoException {
		pBean.setSync(true);
		AesBeans result = findByServerPK(pEnvironment, pBean.getServerPK(), (Class) pBean.getClass());
		if (result == null) {
			result = create(pEnvironment, pBean);
		} else {
			// keep the locally stored document and upload state
			pBean.setId(result.getId());
			pBean.setPdf(result.getPdf());
			pBean.setUploaded(result.isUploaded());
			result = update(pEnvironment, pBean);
		}
		return result;
	}
}
