/*
 * Stores DmdivResultBeans through AbstractDao and lists the ones not yet synced for one dmdivId.
 * The create and update overrides pass straight through to the base class.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.dao.DmdivResultDao;

import java.sql.SQLException;
import java.util.List;

public class DmdivResultDaoImpl extends AbstractDao<DmdivResultBeans> implements DmdivResultDao {

	public DmdivResultDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public DmdivResultBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, DmdivResultBeans.class);
	}

	@Override
	public DmdivResultBeans create(Environment pEnvironment, DmdivResultBeans pBean) {
		return super.create(pEnvironment, pBean);
	}

	@Override
	public DmdivResultBeans update(Environment pEnvironment, DmdivResultBeans pBean) {
		return super.update(pEnvironment, pBean);
	}

	/**
	 * Selects rows with sync false and dmdivId equal to pDmdivId. No ordering is set, so the
	 * database decides the row order. An empty list means either every result for that id is
	 * synced or none exists.
	 */
	public List<DmdivResultBeans> findNotSync(final Environment pEnvironment, final Long pDmdivId) throws DaoException {
		try {
			QueryBuilder<DmdivResultBeans, Integer> queryBuilder = getDao(pEnvironment, DmdivResultBeans.class).queryBuilder();
			Where<DmdivResultBeans, Integer> where = queryBuilder.where();
			where.eq("sync", false);
			where.and();
			where.eq("dmdivId", pDmdivId);
			return where.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
