/*
 * Gives ORMLite access to BiologicalAnalysisControlBeans rows by calling AbstractDao with the bean
 * class filled in. BiologyAnalysisDaoImpl uses it to store an analysis's control list after
 * setting each control's parent.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisControlBeans;
import fr.raldario.slc_med_core.dao.BiologicalAnalysisControlDao;

public class BiologicalAnalysisControlDaoImpl extends
		AbstractDao<BiologicalAnalysisControlBeans> implements
		BiologicalAnalysisControlDao {

	public BiologicalAnalysisControlDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public BiologicalAnalysisControlBeans find(Environment pEnvironment,
			String pPK) {
		return super.find(pEnvironment, pPK, BiologicalAnalysisControlBeans.class);
	}
}
