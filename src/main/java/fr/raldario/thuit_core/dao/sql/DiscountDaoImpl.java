/*
 * Reads discounts by a given key. The lookup by local key always answers null.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.dao.DiscountDao;

import java.sql.SQLException;
import java.util.List;

public class DiscountDaoImpl extends AbstractDao<DiscountBeans> implements DiscountDao {

	public DiscountDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * Returns null for every key, so this lookup never yields a bean.
	 */
	@Override
	public DiscountBeans find(Environment pEnvironment, String pPK) {
		return null;
	}

	/**
	 * Matches rows whose discountPk column equals pVpPk and orders them by endDate descending,
	 * then by title descending. The discount with the latest end date comes first.
	 */
	@Override
	public List<DiscountBeans> findByVpPk(final Environment pEnvironment, final String pVpPk) throws DaoException {
		try {
			QueryBuilder<DiscountBeans, Integer> builder = getDao(pEnvironment, DiscountBeans.class).queryBuilder();
			Where<DiscountBeans, Integer> where = builder.where();
			where.eq("discountPk", pVpPk);
			builder.orderBy("endDate", false);
			builder.orderBy("title", false);
			return builder.query();
		} catch (SQLException exc) {
			throw new DaoException(exc);
		}
	}
}
