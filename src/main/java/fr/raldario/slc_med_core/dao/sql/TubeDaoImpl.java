/*
 * Loads and stores sample tubes through ORMLite. Both save paths write the tube's enclosure
 * through EnclosureDaoImpl before the tube itself. findSamples lists the live tubes of a form that
 * belong to analyses offered on a given platform.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.EnclosureDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.TubeDao;

import java.sql.SQLException;
import java.util.List;

public class TubeDaoImpl extends AbstractDao<TubeBeans> implements TubeDao {

	public TubeDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public TubeBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, TubeBeans.class);
	}

	@Override
	public TubeBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, TubeBeans.class);
	}

	@Override
	public TubeBeans save(Environment pEnvironment, TubeBeans pBean) throws DaoException {
		// The enclosure is saved first so that it exists when the tube is written; a tube without
		// one is saved on its own.
		if (pBean.getEnclosure() != null) {
			new EnclosureDaoImpl(mContext).save(pEnvironment, pBean.getEnclosure());
		}
		return super.save(pEnvironment, pBean);
	}
	
	@Override
	public TubeBeans saveByServerPK(Environment pEnvironment, TubeBeans pBean) throws DaoException {
		if (pBean.getEnclosure() != null) {
			new EnclosureDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getEnclosure());
		}
		return super.saveByServerPK(pEnvironment, pBean);
	}

	public List<TubeBeans> findSamples(final Environment pEnvironment, String laboratoryPK, long form) throws DaoException {
		try {

			QueryBuilder<TubeBeans, String> lTubeQueryBuilder = getDao(pEnvironment, TubeBeans.class).queryBuilder();
			lTubeQueryBuilder.distinct();
			Where<TubeBeans, String> lTubeWhere = lTubeQueryBuilder.where();
			lTubeWhere.eq("formId", form);
			lTubeWhere.and();
			lTubeWhere.isNull("dateO");
			

			QueryBuilder<BiologicalAnalysisTubeBeans, String> lAnalysisTubeQueryBuilder = getDao(pEnvironment,
					BiologicalAnalysisTubeBeans.class).queryBuilder();

			QueryBuilder<BiologyAnalysisBeans, String> lAnalysisQueryBuilder = getDao(pEnvironment,
					BiologyAnalysisBeans.class).queryBuilder();

			Where<BiologyAnalysisBeans, String> lWhere = lAnalysisQueryBuilder.where();
			// laboratoryPK is matched as a '#'-delimited platform token, as in
			// BiologyAnalysisDaoImpl.findByPlatform.
			lWhere.like("platform", "%#" + laboratoryPK + "#%");
			lAnalysisTubeQueryBuilder.join(lAnalysisQueryBuilder);
			
			// The joins chain tube to analysis-tube link to analysis, and ORMLite ANDs the joined
			// where clauses. A tube is kept only if some linked analysis matches the platform, and
			// distinct drops repeats when several analyses do.
			lTubeQueryBuilder.join(lAnalysisTubeQueryBuilder); 
			
			// Sorts by orderInt, then by serverPK to break ties.
			lTubeQueryBuilder.orderBy("orderInt", true);
			lTubeQueryBuilder.orderBy("serverPK", true);

			return lTubeQueryBuilder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
