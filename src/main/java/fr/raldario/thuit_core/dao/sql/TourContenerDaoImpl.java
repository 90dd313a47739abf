/*
 * Gives data access to TourContenerBeans rows, inheriting storage from AbstractDao and adding a
 * find by primary key string that passes the bean class so the generic parent knows which table to
 * read.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.dao.TourContenerDao;

public class TourContenerDaoImpl extends AbstractDao<TourContenerBeans> implements TourContenerDao {

	public TourContenerDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public TourContenerBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, TourContenerBeans.class);
	}

}
