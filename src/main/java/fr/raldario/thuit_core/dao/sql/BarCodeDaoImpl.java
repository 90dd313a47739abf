/*
 * Stores barcodes through AbstractDao and counts the stored barcodes that have a given number and
 * type key. A non-zero count means such a barcode is already stored.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.dao.BarCodeDao;

import java.sql.SQLException;

public class BarCodeDaoImpl extends AbstractDao<BarCodeBeans> implements BarCodeDao {

	public BarCodeDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public BarCodeBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, BarCodeBeans.class);
	}

	/**
	 * Both the number and the type key must match; no other column is filtered. A SQLException
	 * becomes a DaoException.
	 */
	public long count(final Environment pEnvironment, final String pBarcode, final String pCodeTypePK) {
		try {
			QueryBuilder<BarCodeBeans, Integer> queryBuilder = getDao(pEnvironment, BarCodeBeans.class).queryBuilder();
			Where<BarCodeBeans, Integer> where = queryBuilder.where();
			where.eq("number", pBarcode);
			where.and();
			where.eq("typePK", pCodeTypePK);
			return queryBuilder.countOf();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

}
