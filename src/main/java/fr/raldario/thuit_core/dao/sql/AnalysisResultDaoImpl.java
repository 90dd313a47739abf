/*
 * Persists AnalysisResultBeans result lines through AbstractDao. AnalysisResultHeaderDaoImpl
 * creates one of these to store a header's lines after storing the header itself.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.dao.AnalysisResultDao;

public class AnalysisResultDaoImpl extends AbstractDao<AnalysisResultBeans>
		implements AnalysisResultDao {

	public AnalysisResultDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * Binds the base key lookup to the AnalysisResultBeans table.
	 */
	@Override
	public AnalysisResultBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, AnalysisResultBeans.class);
	}


}
