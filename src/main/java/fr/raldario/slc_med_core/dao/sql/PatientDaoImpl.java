/*
 * Searches and stores patients in the local database through ORMLite. The sampler search builds
 * one query from a PatientFilter, always skipping rows with dateO set or merge true, and pages the
 * results when both offset and limit are given. create, update and save rebuild the normalized
 * upperName that the name search reads. The two server upserts mark the patient synchronized and
 * keep stored coordinates when the address is unchanged.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.PatientDao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class PatientDaoImpl extends AbstractDao<PatientBeans> implements PatientDao {

	public PatientDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public PatientBeans find(Environment pEnvironment, String pInternalPK) {
		try {
			QueryBuilder<PatientBeans, Integer> lQueryBuilder = getDao(pEnvironment, PatientBeans.class).queryBuilder();
			Where<PatientBeans, Integer> lWhere = lQueryBuilder.where();

			// Matches the internalPK column and returns the first hit, or null.
			lWhere.eq("internalPK", pInternalPK);

			return lQueryBuilder.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public PatientBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, PatientBeans.class);
	}

	public List<PatientBeans> findNotSync(Environment pEnvironment) throws DaoException {
		try {
			QueryBuilder<PatientBeans, Integer> lQueryBuilder = getDao(pEnvironment, PatientBeans.class).queryBuilder();
			Where<PatientBeans, Integer> lWhere = lQueryBuilder.where();

			// Returns rows whose sync flag is false; both server upserts below set this flag to
			// true.
			lWhere.eq("sync", false);

			return lWhere.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public PatientBeans findByExternalPK(Environment pEnvironment, String pExternalPK) {
		try {
			QueryBuilder<PatientBeans, Integer> lQueryBuilder = getDao(pEnvironment, PatientBeans.class).queryBuilder();
			Where<PatientBeans, Integer> lWhere = lQueryBuilder.where();

			// The column is spelled externalPk. Returns the first match, or null.
			lWhere.eq("externalPk", pExternalPK);

			return lQueryBuilder.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public List<PatientBeans> findBySampler(Environment pEnvironment, PatientFilter pFilter) throws DaoException {
		// No offset or limit is given, so every matching patient is returned.
		return findBySampler(pEnvironment, pFilter, null, null);
	}

	public List<PatientBeans> findBySampler(Environment pEnvironment, PatientFilter pFilter, Long pOffset, Long pLimit)
			throws DaoException {
		try {
			QueryBuilder<PatientBeans, Integer> queryBuilder = createQuery(pEnvironment, pFilter, pOffset, pLimit);
			return queryBuilder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	protected QueryBuilder<PatientBeans, Integer> createQuery(Environment pEnvironment, PatientFilter pFilter,
			Long pOffset, Long pLimit) throws DaoException {
		try {
			QueryBuilder<PatientBeans, Integer> queryBuilder = getDao(pEnvironment, PatientBeans.class)
					.queryBuilder();

			// ORMLite keeps where clauses on a stack. isNull, and() and eq merge into one clause,
			// and each later and(2), or infix and(), joins the next filter onto it.
			Where<PatientBeans, Integer> where = queryBuilder.where();

			where.isNull("dateO");

			where.and();

			where.eq("merge", false);

			if (pFilter != null) {

				// For 'Jean-Luc', the words 'Jean' and 'Luc' each push two LIKE clauses. or(2)
				// merges the pair into one OR clause, and and(2) ANDs that clause onto everything
				// before it.
				if (pFilter.name != null) {
					// Each word of the name must match the start of a word in the name or first name
					for (String name : pFilter.name.split(" |-|\\.")) {
						where.like("upperName",
								String.format("%%#%s%%", StringUtils.normalize(name)));

						where.like("upperFirstName", String.format("%%#%s%%",
								StringUtils.normalize(name)));
						where.or(2);
						where.and(2);
					}
				}

				// An empty sex collection, which is the default, adds no condition.
				if (pFilter.sex != null && pFilter.sex.size() > 0) {
					where.and().in("sex", pFilter.sex);
				}

				// Matches any time within that calendar day, from DateUtils.startOfDay to
				// DateUtils.endOfDay.
				if (pFilter.birthday != null) {
					where.and().between("birthday", DateUtils.startOfDay(pFilter.birthday),
							DateUtils.endOfDay(pFilter.birthday));
				}

				// Tri-state filter: null ignores death, true keeps only patients with a deathday,
				// and false keeps only those without one.
				if (pFilter.deathday != null) {
					where.and();
					if (pFilter.deathday) {
						where.isNotNull("deathday");
					} else {
						where.isNull("deathday");
					}
				}

				// Only an 8-character string is used. Its three slices joined back give the same
				// string, so birthdayString must equal it exactly.
				if (pFilter.birthdayString != null && pFilter.birthdayString.length() == 8) {
					where.and();
					where.eq("birthdayString",
							pFilter.birthdayString.substring(0, 2) + pFilter.birthdayString.substring(2, 4)
									+ pFilter.birthdayString.substring(4, 8));
				}

			}

			queryBuilder.orderByRaw("name COLLATE NOCASE, firstName COLLATE NOCASE");

			// Paging applies only when both values are given; one without the other is ignored.
			if (pOffset != null && pLimit != null) {
				queryBuilder.offset(pOffset);
				queryBuilder.limit(pLimit);
			}

			return queryBuilder;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Holds the criteria for createQuery. A null field, or an empty sex collection, adds no
	 * condition.
	 */
	public static class PatientFilter {
		public String name;
		public Collection<String> sex = new HashSet<String>();
		public Date birthday;
		public Boolean deathday;
		public String birthdayString;

		@Override
		public String toString() {
			return "PatientFilter{" +
					"name='" + name + '\'' +
					", sex=" + sex +
					", birthday=" + birthday +
					", deathday=" + deathday +
					", birthdayString='" + birthdayString + '\'' +
					'}';
		}
	}

	@Override
	public PatientBeans create(Environment pEnvironment, PatientBeans pBean) {
		// The doctor is saved by server key only when it has both a server id and a name.
		if (pBean.getReferringDoctor() != null && pBean.getReferringDoctor().getServerId() != null
				&& pBean.getReferringDoctor().getName() != null) {
			new CityDoctorDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getReferringDoctor());
		}
		// upperName is rebuilt from the name and first name so that the name search finds the new
		// values.
		pBean.setUpperName(StringUtils.normalizeSearch(pBean.getName(), pBean.getFirstName()));
		return super.create(pEnvironment, pBean);
	}

	@Override
	public PatientBeans update(Environment pEnvironment, PatientBeans pBean) {
		// When the incoming doctor lacks a server id or a name, the stored patient's doctor is
		// kept, so a partial doctor never replaces the saved one.
		PatientBeans oldBean = find(pEnvironment, pBean.getPK());
		if (pBean.getReferringDoctor() != null && pBean.getReferringDoctor().getServerId() != null
				&& pBean.getReferringDoctor().getName() != null) {
			new CityDoctorDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getReferringDoctor());
		} else {
			pBean.setReferringDoctor(oldBean.getReferringDoctor());
		}
		pBean.setUpperName(StringUtils.normalizeSearch(pBean.getName(), pBean.getFirstName()));
		return super.update(pEnvironment, pBean);
	}

	/** Like create and update, recomputes upperName so that searches match the saved name. */
	@Override
	public PatientBeans save(Environment pEnvironment, PatientBeans pBean) throws DaoException {
		pBean.setUpperName(StringUtils.normalizeSearch(pBean.getName(), pBean.getFirstName()));
		return super.save(pEnvironment, pBean);
	}

	@Override
	public PatientBeans saveByServerPK(Environment pEnvironment, PatientBeans pBean) throws DaoException {
		// Data from the server is marked synchronized, so findNotSync skips it.
		pBean.setSync(true);
		PatientBeans old = findByServerPK(pEnvironment, pBean.getServerPK(), PatientBeans.class);
		if (old == null) {
			try {
				pBean = create(pEnvironment, pBean);
			} catch (SQLiteConstraintException e) {
				saveByExternalPK(pEnvironment, pBean);
			}
		} else {
			// Keep the stored coordinates when the address is unchanged and none were given
			if (pBean.getAdr1() != null && pBean.getAdr1().equals(old.getAdr1()) && pBean.getTown() != null
					&& pBean.getTown().equals(old.getTown()) && pBean.getPostCodeNumber() != null
					&& pBean.getPostCodeNumber().equals(old.getPostCodeNumber())) {

				// If either coordinate is missing, both come from the stored row: a latitude with
				// a null longitude becomes the stored pair.
				if (pBean.getLatitude() == null || pBean.getLongitude() == null) {
					pBean.setLatitude(old.getLatitude());
					pBean.setLongitude(old.getLongitude());
				}
			}
			// Copying the stored id makes update overwrite the existing row rather than insert a
			// new one.
			pBean.setId(old.getId());
			pBean = update(pEnvironment, pBean);
		}
		return pBean;
	}

	public PatientBeans saveByExternalPK(Environment pEnvironment, PatientBeans pBean) throws DaoException {
		pBean.setSync(true);
		// Performs the same upsert keyed by externalPk, with no constraint fallback.
		PatientBeans old = findByExternalPK(pEnvironment, pBean.getExternalPk());
		if (old == null) {
			pBean = create(pEnvironment, pBean);
		} else {
			// Keep the stored coordinates when the address is unchanged and none were given
			if (pBean.getAdr1() != null && pBean.getAdr1().equals(old.getAdr1()) && pBean.getTown() != null
					&& pBean.getTown().equals(old.getTown()) && pBean.getPostCodeNumber() != null
					&& pBean.getPostCodeNumber().equals(old.getPostCodeNumber())) {

				if (pBean.getLatitude() == null || pBean.getLongitude() == null) {
					pBean.setLatitude(old.getLatitude());
					pBean.setLongitude(old.getLongitude());
				}
			}
			pBean.setId(old.getId());
			pBean = update(pEnvironment, pBean);
		}
		return pBean;
	}
}
