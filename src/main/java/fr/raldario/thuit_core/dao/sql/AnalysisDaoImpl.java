/*
 * Gives AnalysisBeans the AbstractDao persistence methods and binds the key lookup to the
 * AnalysisBeans table.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.dao.AnalysisDao;

public class AnalysisDaoImpl extends AbstractDao<AnalysisBeans> implements AnalysisDao {

	public AnalysisDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * The entity class argument tells the base lookup which table to query for pPK.
	 */
	@Override
	public AnalysisBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, AnalysisBeans.class);
	}

}
