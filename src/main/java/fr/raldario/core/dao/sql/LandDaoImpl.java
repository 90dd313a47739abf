/*
 * Lists land rows whose dateO is null and picks a default among them. Both queries sort by name
 * without regard to letter case, using SQLite's COLLATE NOCASE.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.dao.LandDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class LandDaoImpl extends AbstractDao<LandBeans> implements LandDao {

	public LandDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public LandBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, LandBeans.class);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<LandBeans> find(Environment pEnvironment) throws DaoException {
		try {
			QueryBuilder<LandBeans, Long> builder = getDao(pEnvironment, LandBeans.class).queryBuilder();
			// Only rows with a null dateO are listed. Names beta and Alpha, for example, come back
			// as Alpha, then beta.
			builder.where().isNull("dateO");
			builder.orderByRaw("name COLLATE NOCASE");
			return builder.query();

		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public LandBeans findDefault(final Environment pEnvironment) throws DaoException {
		try {
			QueryBuilder<LandBeans, Long> builder = getDao(pEnvironment, LandBeans.class).queryBuilder();
			builder.where().isNull("dateO");
			// Rows sort by highest defaultValue first, then by name, so queryForFirst returns the
			// flagged land. With Alpha (0) and beta (1) it returns beta, and it returns null if no
			// row qualifies.
			builder.orderByRaw("defaultValue DESC, name COLLATE NOCASE");
			return builder.queryForFirst();

		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
