/*
 * Stores and loads the link rows between biology analyses and tubes. Saving a link by server key
 * first saves its tube by server key, so the tube row is written before the link that refers to
 * it. Through TubeDaoImpl, the tube's enclosure is written before the tube.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.dao.BiologicalAnalysisTubeDao;

public class BiologicalAnalysisTubeDaoImpl extends
		AbstractDao<BiologicalAnalysisTubeBeans> implements
		BiologicalAnalysisTubeDao {

	public BiologicalAnalysisTubeDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public BiologicalAnalysisTubeBeans find(Environment pEnvironment,
			String pPK) {
		return super.find(pEnvironment, pPK, BiologicalAnalysisTubeBeans.class);
	}

	@Override
	public BiologicalAnalysisTubeBeans saveByServerPK(Environment pEnvironment,
			BiologicalAnalysisTubeBeans pBean) throws DaoException {
		// A link with no tube is saved on its own.
		if (pBean.getTube() != null) {
			new TubeDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getTube());
		}
		return super.saveByServerPK(pEnvironment, pBean);
	}
}
