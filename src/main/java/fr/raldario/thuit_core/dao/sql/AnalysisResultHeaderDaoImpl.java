/*
 * Queries and stores analysis result headers together with their result lines. Every list and
 * count call passes through one private builder that combines the sampler, establishment, patient
 * and read filters with a null dateO, so a list and a count built from the same arguments select
 * the same rows. Saving a header stores the header first, then points each of its lines at the
 * stored header and hands the lines to an AnalysisResultDaoImpl. This happens in both the
 * local-save and server-key modes. findOlder separately selects rows older than a date or rows
 * with dateO set.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.AnalysisResultHeaderDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class AnalysisResultHeaderDaoImpl extends AbstractDao<AnalysisResultHeaderBeans>
		implements AnalysisResultHeaderDao {

	public AnalysisResultHeaderDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public AnalysisResultHeaderBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, AnalysisResultHeaderBeans.class);
	}

	/**
	 * Same as the five-argument find, with no patient filter.
	 */
	public List<AnalysisResultHeaderBeans> find(final Environment pEnvironment, final String pSamplerPK,
																					   final String pEstablishmentPk,
																					   final Boolean pRead) throws DaoException {
		return find(pEnvironment, pSamplerPK, null, pEstablishmentPk, pRead);
	}

	public List<AnalysisResultHeaderBeans> find(final Environment pEnvironment, final String pSamplerPK, final String pPatientPK,
																final String pEstablishmentPk,
																final Boolean pRead) throws DaoException {
		try {
			return where(pEnvironment, pSamplerPK, pPatientPK, pEstablishmentPk, pRead).query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Counting counterpart of the four-argument find; it applies no patient filter.
	 */
	public long count(final Environment pEnvironment, final String pSamplerPK,
																		final String pEstablishmentPk,
																		final Boolean pRead) throws DaoException {
		return count(pEnvironment, pSamplerPK, null, pEstablishmentPk, pRead);
	}

	public long count(final Environment pEnvironment, final String pSamplerPK, final String pPatientPK,
					  final String pEstablishmentPk,
					  final Boolean pRead) throws DaoException {
		try {
			return where(pEnvironment, pSamplerPK, pPatientPK, pEstablishmentPk, pRead).countOf();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * ORMLite's infix or() and and() join the clause before them with the clause after them, left
	 * to right. The filter therefore reads ((samplerId = S OR establishmentSampleId = E) AND dateO
	 * IS NULL) AND patientId = P AND read = R, and each optional part appears only when its
	 * argument is non-null. Example: sampler "S1", establishment "E1", patient null and read false
	 * give (samplerId = 'S1' OR establishmentSampleId = 'E1') AND dateO IS NULL AND read = false.
	 */
	private Where<AnalysisResultHeaderBeans, Integer> where(Environment pEnvironment, String pSamplerPK,
														   String pPatientPK, String pEstablishmentPk,
														   Boolean pRead) throws DaoException {
		try {
			Dao<AnalysisResultHeaderBeans, Integer> dao = getDao(pEnvironment, AnalysisResultHeaderBeans.class);
			QueryBuilder<AnalysisResultHeaderBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AnalysisResultHeaderBeans, Integer> where = queryBuilder.where();
			where.eq("samplerId", pSamplerPK);
			if (pEstablishmentPk != null) {
				where.or();
				where.eq("establishmentSampleId", pEstablishmentPk);
			}
			where.and();
			where.isNull("dateO");
			if (pPatientPK != null) {
				where.and();
				where.eq("patientId", pPatientPK);
			}
			if (pRead != null) {
				where.and();
				where.eq("read", pRead);
			}
			// The ordering is set on the builder that owns the returned Where, so find lists the
			// newest resultDate first.
			queryBuilder.orderBy("resultDate", false);
			return where;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Picks rows whose resultDate is strictly before pFinalDate or whose dateO is set. Under SQL
	 * rules, a row with a null resultDate matches only through the dateO test.
	 */
	public List<AnalysisResultHeaderBeans> findOlder(final Environment pEnvironment, final Date pFinalDate) throws DaoException {
		try {
			Dao<AnalysisResultHeaderBeans, Integer> dao = getDao(pEnvironment, AnalysisResultHeaderBeans.class);
			QueryBuilder<AnalysisResultHeaderBeans, Integer> queryBuilder = dao.queryBuilder();
			Where<AnalysisResultHeaderBeans, Integer> where = queryBuilder.where();
			where.lt("resultDate", pFinalDate);
			where.or();
			where.isNotNull("dateO");
			return where.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public AnalysisResultHeaderBeans save(Environment pEnvironment, AnalysisResultHeaderBeans pBean) throws DaoException {
		// The header is stored before its lines, so each line is linked to the stored header
		// instance that this method returns.
		AnalysisResultHeaderBeans result = super.save(pEnvironment, pBean);
		for (AnalysisResultBeans resultLine : result.getResultLines()) {
			resultLine.setHeader(result);
		}
		// A new line DAO on the same context saves the whole line collection in one call.
		new AnalysisResultDaoImpl(mContext).save(pEnvironment, result.getResultLines());
		return result;
	}

	@Override
	public AnalysisResultHeaderBeans saveByServerPK(Environment pEnvironment, AnalysisResultHeaderBeans pBean) throws DaoException {
		AnalysisResultHeaderBeans result = super.saveByServerPK(pEnvironment, pBean);
		for (AnalysisResultBeans resultLine : result.getResultLines()) {
			resultLine.setHeader(result);
		}
		// The lines also go through the server-key path, so they are matched by server key in the
		// same way as the header.
		new AnalysisResultDaoImpl(mContext).saveByServerPK(pEnvironment, result.getResultLines());
		return result;
	}
}
