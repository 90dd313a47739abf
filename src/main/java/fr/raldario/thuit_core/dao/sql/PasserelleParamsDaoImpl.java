/*
 * Reads the parameter row of this table: find(Environment) returns the first row the query yields,
 * with no filter or ordering, or null when the table is empty.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.dao.PasserelleParamsDao;

import java.sql.SQLException;

public class PasserelleParamsDaoImpl extends AbstractDao<PasserelleParamsBeans> implements PasserelleParamsDao {

	public PasserelleParamsDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * Returns null for any key; the row is read through the other find.
	 */
	@Override
	public PasserelleParamsBeans find(Environment pEnvironment, String pPK) {
		return null;
	}

	@Override
	public PasserelleParamsBeans find(Environment pEnvironment) throws DaoException {
        try {
        	QueryBuilder<PasserelleParamsBeans, Long> lQuery = getDao(pEnvironment, PasserelleParamsBeans.class).queryBuilder();
	        return lQuery.queryForFirst();
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
	}

}
