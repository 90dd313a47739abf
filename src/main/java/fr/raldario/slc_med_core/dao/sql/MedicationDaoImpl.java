/*
 * Reads medications from the local database through ORMLite. The full list comes back unfiltered.
 * The by-type list keeps only rows without dateO and sorts them for display.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.MedicationBeans;
import fr.raldario.slc_med_core.dao.MedicationDao;

import java.sql.SQLException;
import java.util.List;

public class MedicationDaoImpl extends AbstractDao<MedicationBeans> implements MedicationDao {

	public MedicationDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public MedicationBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, MedicationBeans.class);
	}

	@Override
	public List<MedicationBeans> find(Environment pContext) {
		try {
			// Returns every row, including those with dateO set, with no ordering applied.
			return getDao(pContext, MedicationBeans.class).queryForAll();
		}
		catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public List<MedicationBeans> findByType(Environment pEnvironment, long pType) {
		try {
			QueryBuilder<MedicationBeans, String> lQueryBuilder = getDao(pEnvironment, MedicationBeans.class)
					.queryBuilder();
			Where<MedicationBeans, String> lWhere = lQueryBuilder.where();
			lWhere.eq("typeId", pType);
			lWhere.and();
			lWhere.isNull("dateO");

			// Raw ordering: orderInt first, then label under SQLite's NOCASE collation, which
			// folds ASCII letters only.
			lQueryBuilder.orderByRaw("orderInt, label COLLATE NOCASE");

			return lQueryBuilder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

}
