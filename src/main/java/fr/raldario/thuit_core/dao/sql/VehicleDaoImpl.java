/*
 * Gives data access to VehicleBeans: it lists vehicles whose dateO is null, sorted by name and
 * then registration, and delegates lookups by primary key and by serverPK to AbstractDao along
 * with the bean class.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.VehicleBeans;
import fr.raldario.thuit_core.dao.VehicleDao;

import java.sql.SQLException;
import java.util.List;

public class VehicleDaoImpl extends AbstractDao<VehicleBeans> implements VehicleDao {

	public VehicleDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * An SQLException from building or running the query is rethrown as DaoException; vehicles
	 * with the same name are ordered by registration, both sorts ascending.
	 */
	@Override
	public List<VehicleBeans> find(Environment pEnvironment) throws DaoException {
		List<VehicleBeans> vehicle = null;
		try {
			Dao<VehicleBeans, Integer> driverDao = getDao(pEnvironment, VehicleBeans.class);
			QueryBuilder<VehicleBeans, Integer> builder = driverDao.queryBuilder();
			Where<VehicleBeans, Integer> wherePK = builder.where();
			wherePK.isNull("dateO");
			builder.orderBy("name", true);
			builder.orderBy("registration", true);

			vehicle = builder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return vehicle;
	}

	@Override
	public VehicleBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, VehicleBeans.class);
	}

	@Override
	public VehicleBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pPK, VehicleBeans.class);
	}
}
