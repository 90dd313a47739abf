/*
 * Looks up city doctors in the local database through ORMLite. The list queries skip rows with
 * dateO set and sort by name, then first name. The name search uses bound prefix patterns, while
 * lookups by internal or server key are passed to AbstractDao.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.dao.CityDoctorDao;

import java.sql.SQLException;
import java.util.List;

public class CityDoctorDaoImpl extends AbstractDao<CityDoctorBeans> implements CityDoctorDao {

	public CityDoctorDaoImpl(Context pContext) {
		super(pContext);
	}
	
	@Override
	public CityDoctorBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, CityDoctorBeans.class);
	}
	
	@Override
	public CityDoctorBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, CityDoctorBeans.class);
	}

	public List<CityDoctorBeans> find(Environment pEnvironment) {
		try {
			QueryBuilder<CityDoctorBeans, String> lQueryBuilder = getDao(pEnvironment, CityDoctorBeans.class).queryBuilder();
			Where<CityDoctorBeans, String> lWhere = lQueryBuilder.where();

			lWhere.isNull("dateO");

			lQueryBuilder.orderBy("name", true);
			lQueryBuilder.orderBy("firstName", true);

			// Where.query runs the query builder that owns it, so the orderBy calls above still
			// apply.
			return lWhere.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	public List<CityDoctorBeans> find(Environment pEnvironment, String pLastName, String pFirstName) {

		try {
			QueryBuilder<CityDoctorBeans, String> lQueryBuilder = getDao(pEnvironment, CityDoctorBeans.class).queryBuilder();
			Where<CityDoctorBeans, String> lWhere = lQueryBuilder.where();

			lWhere.isNull("dateO");
			lWhere.and();
			// Each name is a prefix wrapped in a SelectArg so that it is bound as a parameter:
			// 'Dup' becomes 'Dup%' and matches 'Dupont'. A row is returned only when both prefixes
			// match.
			lWhere.like("name", new SelectArg(pLastName + "%"));
			lWhere.and();
			lWhere.like("firstName", new SelectArg(pFirstName + "%"));

			lQueryBuilder.orderBy("name", true);
			lQueryBuilder.orderBy("firstName", true);

			return lWhere.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
}
