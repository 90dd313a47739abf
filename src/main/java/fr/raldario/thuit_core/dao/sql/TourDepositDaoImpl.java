/*
 * Gives data access to TourDepositBeans: a find by primary key delegated to AbstractDao, plus a
 * query for the user's deposits still waiting to be sent. That query nests joins from deposit to
 * tour to driver, so the filters on all three tables combine in one query that returns only
 * deposits.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.TourDepositDao;

import java.sql.SQLException;
import java.util.List;

public class TourDepositDaoImpl extends AbstractDao<TourDepositBeans> implements TourDepositDao {

	public TourDepositDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public TourDepositBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, TourDepositBeans.class);
	}

	/**
	 * Returns deposits flagged sync false with a non-null endDate whose tour has null dateO and
	 * whose tour's driver has serverPK equal to pUserPK; TourDaoImpl.findUnsynchronized turns
	 * these into tour keys.
	 */
	public List<TourDepositBeans> findUnsynchronized(Environment pEnvironment, String pUserPK) throws DaoException {
		List<TourDepositBeans> depositList = null;

		try {

			Dao<TourBeans, Integer> tourDao = getDao(pEnvironment, TourBeans.class);

			QueryBuilder<TourBeans, Integer> tourBuilder = tourDao.queryBuilder();
			Where<TourBeans, Integer> wherePK = tourBuilder.where();
			wherePK.isNull("dateO");

			Dao<DriverBeans, String> driverDao = getDao(pEnvironment, DriverBeans.class);

			QueryBuilder<DriverBeans, String> driverBuilder = driverDao.queryBuilder();
			Where<DriverBeans, String> whereDriver = driverBuilder.where();
			whereDriver.eq("serverPK", pUserPK);

			tourBuilder.join(driverBuilder);

			Dao<TourDepositBeans, Integer> depositDao = getDao(pEnvironment, TourDepositBeans.class);
			QueryBuilder<TourDepositBeans, Integer> depositBuilder = depositDao.queryBuilder();
			Where<TourDepositBeans, Integer> here = depositBuilder.where();
			here.eq("sync", false);
			here.and();
			here.isNotNull("endDate");
			
			// The tour builder already carries its own join to drivers, so joining it here chains
			// both sets of conditions onto the deposit query.
			depositBuilder.join(tourBuilder);

			depositList = depositBuilder.query();

		} catch (SQLException e) {
			throw new DaoException(e);

		}

		return depositList;
	}

}
