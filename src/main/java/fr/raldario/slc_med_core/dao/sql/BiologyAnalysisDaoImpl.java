/*
 * Queries and stores biology analyses with ORMLite query builders. Most lookups skip rows whose
 * dateO is set. The platform and LOINC searches reach tubes through the analysis-tube link table,
 * so only analyses with a live tube on the given form come back. Saving by server key replaces the
 * stored analysis as a whole: the old row and its tube links are deleted, then the analysis, its
 * tube links and its controls are written again in that order.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisControlBeans;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.BiologyAnalysisDao;

import java.sql.SQLException;
import java.util.List;

public class BiologyAnalysisDaoImpl extends AbstractDao<BiologyAnalysisBeans> implements BiologyAnalysisDao {

	public BiologyAnalysisDaoImpl(Context pContext) {
		super(pContext);
	}

	@Deprecated
	@Override
	public List<BiologyAnalysisBeans> findByLaboratory(Environment pEnvironment, final String pLaboratoryServerPK) {

		try {
			QueryBuilder<BiologyAnalysisBeans, String> lQueryBuilder = getDao(pEnvironment, BiologyAnalysisBeans.class)
					.queryBuilder();
			Where<BiologyAnalysisBeans, String> lWhere = lQueryBuilder.where();

			// Returns the laboratory's analyses that have no dateO, grouped by sample nature and
			// then sorted by label.
			lWhere.eq("laboratoryPK", pLaboratoryServerPK);
			lWhere.and();
			lWhere.isNull("dateO");

			lQueryBuilder.orderBy("sentSampleNature", true);
			lQueryBuilder.orderBy("label", true);

			return lQueryBuilder.query();

		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public List<BiologyAnalysisBeans> findByPlatform(Environment pEnvironment, String pPlatform, Long pFormId) {

		try {

			QueryBuilder<BiologyAnalysisBeans, String> analysisQueryBuilder = getDao(pEnvironment,
					BiologyAnalysisBeans.class).queryBuilder();
			// Distinct returns an analysis only once, even when several of its tubes match the
			// form.
			analysisQueryBuilder.distinct();

			Where<BiologyAnalysisBeans, String> wherePlatform = analysisQueryBuilder.where();
			// The platform column holds '#'-delimited codes, and wrapping the code in '#' matches
			// whole tokens only: for a column '#A#B#', the code 'B' gives '%#B#%' and matches,
			// while a column '#AB#' does not.
			wherePlatform.like("platform", "%#" + pPlatform + "#%");
			wherePlatform.and();
			wherePlatform.isNull("dateO");

			QueryBuilder<BiologicalAnalysisTubeBeans, String> builderTube = getDao(pEnvironment,
					BiologicalAnalysisTubeBeans.class).queryBuilder();
			// ORMLite inner-joins the builders and ANDs their where clauses, so an analysis is
			// returned only if it links to at least one tube with this formId and no dateO.
			analysisQueryBuilder.join(builderTube);

			QueryBuilder<TubeBeans, String> lTubeBuilder = getDao(pEnvironment,
					TubeBeans.class).queryBuilder();
			Where<TubeBeans, String> lWhere = lTubeBuilder.where();

			lWhere.eq("formId", pFormId);
			lWhere.and();
			lWhere.isNull("dateO");
			builderTube.join(lTubeBuilder);

			// Logs the generated SQL under the tag 'sql' before the query runs.
			Log.wtf("sql", analysisQueryBuilder.prepareStatementString());
			
			return analysisQueryBuilder.query();
		}
		catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public BiologyAnalysisBeans findByLoinc(Environment pEnvironment, String pLoinc, String pPlatform, Long pFormId) {

		try {

			QueryBuilder<BiologyAnalysisBeans, String> lAnalysisQueryBuilder = getDao(pEnvironment,
					BiologyAnalysisBeans.class).queryBuilder();
			lAnalysisQueryBuilder.distinct();

			Where<BiologyAnalysisBeans, String> lWhere = lAnalysisQueryBuilder.where();
			lWhere.like("platform", "%#" + pPlatform + "#%");
			lWhere.and();
			// No wildcards are added, so the LOINC code must match the whole column value under
			// LIKE.
			lWhere.like("loincCode", pLoinc);
			lWhere.and();
			lWhere.isNull("dateO");

			QueryBuilder<BiologicalAnalysisTubeBeans, String> lBuilderTube = getDao(pEnvironment,
					BiologicalAnalysisTubeBeans.class).queryBuilder();
			lAnalysisQueryBuilder.join(lBuilderTube);

			QueryBuilder<TubeBeans, String> builderTube = getDao(pEnvironment,
					TubeBeans.class).queryBuilder();
			Where<TubeBeans, String> lTubeWhere = builderTube.where();

			lTubeWhere.eq("formId", pFormId);
			lTubeWhere.and();
			lTubeWhere.isNull("dateO");
			lBuilderTube.join(builderTube);

			Log.wtf("sql", lAnalysisQueryBuilder.prepareStatementString());
			
			// Returns the first matching analysis, or null when none matches.
			return lAnalysisQueryBuilder.queryForFirst();
		}
		catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public List<BiologyAnalysisBeans> findByMostFrequent(Environment pEnvironment, final String pLaboratoryServerPK)
			throws DaoException {
		try {
			QueryBuilder<BiologyAnalysisBeans, String> lQueryBuilder = getDao(pEnvironment, BiologyAnalysisBeans.class)
					.queryBuilder();
			Where<BiologyAnalysisBeans, String> lWhere = lQueryBuilder.where();

			lWhere.eq("laboratoryPK", pLaboratoryServerPK);
			lWhere.and();
			lWhere.isNull("dateO");
			lWhere.and();
			// Lists only analyses used at least once, most used first, with ties ordered by label.
			lWhere.gt("useCount", 0);

			lQueryBuilder.orderBy("useCount", false);
			lQueryBuilder.orderBy("label", true);

			return lQueryBuilder.query();

		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	@Override
	public BiologyAnalysisBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {  
		return super.findByServerPK(pEnvironment, pServerPK, BiologyAnalysisBeans.class);
	}
	
	@Override
	public BiologyAnalysisBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, BiologyAnalysisBeans.class);
	}

	@Override
	public int delete(Environment pEnvironment, BiologyAnalysisBeans pBean) {
		// Each tube link is deleted through its own DAO before the analysis row, so no link is
		// left pointing at a removed analysis.
		for (BiologicalAnalysisTubeBeans aTube : pBean.getTubeList()) {
			new BiologicalAnalysisTubeDaoImpl(mContext).delete(pEnvironment, aTube);
		}
		return super.delete(pEnvironment, pBean);
	}

	@Override
	public BiologyAnalysisBeans saveByServerPK(Environment pEnvironment, BiologyAnalysisBeans pBean) throws DaoException {
		// An existing row with the same server key is deleted together with its tube links, so
		// links the server no longer sends do not outlive the save.
		BiologyAnalysisBeans lOldBean = new BiologyAnalysisDaoImpl(mContext).findByServerPK(pEnvironment, pBean.getServerPK());
		if ( lOldBean != null ) {
			delete(pEnvironment, lOldBean);	
		}
		
		BiologyAnalysisBeans savedBean = super.saveByServerPK(pEnvironment, pBean);
		
		// Children get their parent only after the analysis is saved, so each link and control
		// refers to the saved bean. The list forms of saveByServerPK then write them.
		for (BiologicalAnalysisTubeBeans t : savedBean.getTubeList()) {
			t.setBiologyAnalysis(savedBean);
		}
		new BiologicalAnalysisTubeDaoImpl(mContext).saveByServerPK(pEnvironment, savedBean.getTubeList());
		
		for (BiologicalAnalysisControlBeans t : savedBean.getControlList()) {
			t.setBiologyAnalysis(savedBean);
		}
		new BiologicalAnalysisControlDaoImpl(mContext).saveByServerPK(pEnvironment, savedBean.getControlList());
		
		return savedBean;
	}
}
