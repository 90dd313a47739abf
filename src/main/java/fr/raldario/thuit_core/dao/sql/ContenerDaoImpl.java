/*
 * Reads containers and treats only rows with a null dateO as listed. The full list is sorted by
 * code in ascending order, and the code lookup returns the first such row. The server-key lookup
 * goes to the base class.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.dao.ContenerDao;

import java.sql.SQLException;
import java.util.List;

public class ContenerDaoImpl extends AbstractDao<ContenerBeans> implements ContenerDao {

	public ContenerDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public ContenerBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, ContenerBeans.class);
	}

	@Override
	public List<ContenerBeans> find(Environment pEnvironment) throws DaoException {
		try {
			QueryBuilder<ContenerBeans, Integer> queryBuilder = getDao(pEnvironment, ContenerBeans.class).queryBuilder();
			Where<ContenerBeans, Integer> where = queryBuilder.where();
			where.isNull("dateO");
			queryBuilder.orderBy("code", true);
			return queryBuilder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Returns null when no row matches, because queryForFirst yields null for an empty result. No
	 * ordering is set, so when codes are duplicated, the database decides which row comes back.
	 */
	public ContenerBeans findByCode(Environment pEnvironment, String pCode) throws DaoException {
		try {
			QueryBuilder<ContenerBeans, Integer> queryBuilder = getDao(pEnvironment, ContenerBeans.class).queryBuilder();
			Where<ContenerBeans, Integer> where = queryBuilder.where();
			where.isNull("dateO");
			where.and();
			where.eq("code", pCode);
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public ContenerBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, ContenerBeans.class);
	}
}
