/*
 * Reads and writes TourBeans and keeps each tour's driver and its deposit, container and bag lists
 * in step with it. create, update and save share one sequence: persist the tour, store its driver,
 * point every child back at the returned tour, then hand each list to its own DAO built from
 * mContext. saveByServerPK follows the same sequence but stores the driver before the tour. The
 * query methods build ORMLite QueryBuilder and Where chains, often joined to the driver table, and
 * rethrow any SQLException as DaoException. findUnsynchronized calls TourDepositDaoImpl so that it
 * also picks up tours whose pending change is a finished deposit.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.dao.TourDao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TourDaoImpl extends AbstractDao<TourBeans> implements TourDao {

	public TourDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * Lists every tour whose dateO is null, sorted by beginDate and then endDate, both ascending,
	 * so tours sharing a start are ordered by their end.
	 */
	@Override
	public List<TourBeans> find(Environment pEnvironment) throws DaoException {
		List<TourBeans> tour = null;
		try {
			Dao<TourBeans, Integer> tourDao = getDao(pEnvironment, TourBeans.class);
			QueryBuilder<TourBeans, Integer> builder = tourDao.queryBuilder();
			Where<TourBeans, Integer> wherePK = builder.where();
			wherePK.isNull("dateO");
			builder.orderBy("beginDate", true);
			builder.orderBy("endDate", true);

			tour = builder.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return tour;
	}

	@Override
	public TourBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, TourBeans.class);
	}

	/**
	 * Returns the most recently started tour of the given racing that began today and whose driver
	 * has null dateO and a serverPK different from pDriverPK; queryForFirst gives null when
	 * nothing matches.
	 */
	public TourBeans findActive(Environment pEnvironment, String pRacingPK, String pDriverPK) throws DaoException {
		TourBeans tour = null;
		try {
			// The window runs from local midnight to 23:59:59 of the current day in the default
			// time zone; one Calendar is reused, so begin must be read before the fields are moved
			// to the end of the day.
			Calendar beginCal = Calendar.getInstance();
			beginCal.set(Calendar.HOUR_OF_DAY, 0);
			beginCal.set(Calendar.MINUTE, 0);
			beginCal.set(Calendar.SECOND, 0);
			beginCal.set(Calendar.MILLISECOND, 0);
			Date begin = beginCal.getTime();
			beginCal.set(Calendar.HOUR_OF_DAY, 23);
			beginCal.set(Calendar.MINUTE, 59);
			beginCal.set(Calendar.SECOND, 59);
			beginCal.set(Calendar.MILLISECOND, 59);
			Date end = beginCal.getTime();

			Dao<TourBeans, Integer> tourDao = getDao(pEnvironment, TourBeans.class);

			QueryBuilder<TourBeans, Integer> builder = tourDao.queryBuilder();
			Where<TourBeans, Integer> wherePK = builder.where();
			wherePK.eq("racingPK", pRacingPK);
			wherePK.and();
			wherePK.between("beginDate", begin, end);
			// Descending order makes queryForFirst pick the latest start of the day.
			builder.orderBy("beginDate", false);

			Dao<DriverBeans, String> driverDao = getDao(pEnvironment, DriverBeans.class);

			QueryBuilder<DriverBeans, String> driverBuilder = driverDao.queryBuilder();
			Where<DriverBeans, String> whereDriver = driverBuilder.where();
			whereDriver.isNull("dateO");
			whereDriver.and();
			whereDriver.ne("serverPK", pDriverPK);

			// The join adds the driver conditions to the tour query, so a tour qualifies only when
			// its driver meets both of them.
			builder.join(driverBuilder);

			tour = builder.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return tour;
	}

	/**
	 * Inserts the tour, then saves its driver, then inserts its deposits, containers and bags.
	 */
	@Override
	public TourBeans create(Environment pEnvironment, TourBeans pTour) {
		// The tour is persisted before its children, and the instance returned here is the one
		// every child is pointed at, so the child rows refer to the stored tour.
		pTour = super.create(pEnvironment, pTour);

		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		driverDao.save(pEnvironment, pTour.getDriver());

		// Each child's back-reference is set before its list is written, since the list DAOs
		// receive only the children and not the tour.
		for (TourDepositBeans deposit : pTour.getDepositList()) {
			deposit.setTour(pTour);
		}

		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.create(pEnvironment, pTour.getDepositList());

		for (TourContenerBeans contener : pTour.getContenerList()) {
			contener.setTour(pTour);
		}

		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.create(pEnvironment, pTour.getContenerList());

		for (TourBagBeans bag : pTour.getBagList()) {
			bag.setTour(pTour);
		}

		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.create(pEnvironment, pTour.getBagList());

		return pTour;

	}

	/**
	 * Follows the same order as create, but the tour and each child list go through update, while
	 * the driver is still passed to save.
	 */
	@Override
	public TourBeans update(Environment pEnvironment, TourBeans pTour) {

		pTour = super.update(pEnvironment, pTour);

		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		driverDao.save(pEnvironment, pTour.getDriver());

		for (TourDepositBeans deposit : pTour.getDepositList()) {
			deposit.setTour(pTour);
		}

		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.update(pEnvironment, pTour.getDepositList());

		for (TourContenerBeans contener : pTour.getContenerList()) {
			contener.setTour(pTour);
		}

		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.update(pEnvironment, pTour.getContenerList());

		for (TourBagBeans bag : pTour.getBagList()) {
			bag.setTour(pTour);
		}

		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.update(pEnvironment, pTour.getBagList());

		return pTour;

	}

	/**
	 * Follows the same order as create, using save for the tour and each list; the tour's toString
	 * is logged at DEBUG first, so the log shows the values as they were received.
	 */
	@Override
	public TourBeans save(Environment pEnvironment, TourBeans pTour) throws DaoException {
		Logger.log(LogLevel.DEBUG, this.mContext, pEnvironment, pTour.toString(), TourDaoImpl.class, "save");

		pTour = super.save(pEnvironment, pTour);

		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		driverDao.save(pEnvironment, pTour.getDriver());

		for (TourDepositBeans deposit : pTour.getDepositList()) {
			deposit.setTour(pTour);
		}

		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.save(pEnvironment, pTour.getDepositList());

		for (TourContenerBeans contener : pTour.getContenerList()) {
			contener.setTour(pTour);
		}

		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.save(pEnvironment, pTour.getContenerList());

		for (TourBagBeans bag : pTour.getBagList()) {
			bag.setTour(pTour);
		}

		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.save(pEnvironment, pTour.getBagList());

		return pTour;
	}

	/**
	 * Stores a tour received from the server, keyed by serverPK; the driver is stored first
	 * because the tour is then given the driver instance returned by driverDao before the tour
	 * itself is written.
	 */
	@Override
	public TourBeans saveByServerPK(Environment pEnvironment, TourBeans pTour) throws DaoException {

		DriverDaoImpl driverDao = new DriverDaoImpl(mContext);
		DriverBeans serverDriver = pTour.getDriver();
		serverDriver = driverDao.saveByServerPK(pEnvironment, serverDriver);
		serverDriver.setSync(true);
		pTour.setDriver(serverDriver);

		// The tour and every child are flagged sync true before they are written, so they fail the
		// sync-false conditions used by findUnsynchronized here and in TourDepositDaoImpl.
		pTour.setSync(true);

		pTour = super.saveByServerPK(pEnvironment, pTour);

		for (TourDepositBeans deposit : pTour.getDepositList()) {
			deposit.setSync(true);
			deposit.setTour(pTour);
		}

		TourDepositDaoImpl depositDao = new TourDepositDaoImpl(mContext);
		depositDao.saveByServerPK(pEnvironment, pTour.getDepositList());

		for (TourContenerBeans contener : pTour.getContenerList()) {
			contener.setSync(true);
			contener.setTour(pTour);
		}

		TourContenerDaoImpl contenerDao = new TourContenerDaoImpl(mContext);
		contenerDao.saveByServerPK(pEnvironment, pTour.getContenerList());

		for (TourBagBeans bag : pTour.getBagList()) {
			bag.setSync(true);
			bag.setTour(pTour);
		}

		TourBagDaoImpl bagDao = new TourBagDaoImpl(mContext);
		bagDao.saveByServerPK(pEnvironment, pTour.getBagList());

		return pTour;
	}

	/**
	 * Finds a tour with null dateO, a finishId equal to CatalogDao.IN_PROGRESS and a driver whose
	 * serverPK equals pUserPK; no ordering is set, so with several matches the query does not fix
	 * which one is returned, and it returns null when none match.
	 */
	public TourBeans findActiveByUser(Environment pEnvironment, String pUserPK) throws DaoException {
		TourBeans tour = null;
		try {

			Dao<TourBeans, Integer> tourDao = getDao(pEnvironment, TourBeans.class);

			QueryBuilder<TourBeans, Integer> builder = tourDao.queryBuilder();
			Where<TourBeans, Integer> where = builder.where();
			where.isNull("dateO");
			where.and();
			where.eq("finishId", CatalogDao.IN_PROGRESS);

			Dao<DriverBeans, String> driverDao = getDao(pEnvironment, DriverBeans.class);

			QueryBuilder<DriverBeans, String> driverBuilder = driverDao.queryBuilder();
			Where<DriverBeans, String> whereDriver = driverBuilder.where();
			whereDriver.eq("serverPK", pUserPK);

			builder.join(driverBuilder);

			tour = builder.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return tour;
	}

	/**
	 * Deletes the tour row whose id is pTourId and returns the count reported by deleteById, which
	 * is 0 when no row has that id.
	 */
	public int deleteActive(Environment pEnvironment, int pTourId) throws DaoException {
		int nb = 0;
		try {
			Dao<TourBeans, Integer> tourDao = getDao(pEnvironment, TourBeans.class);

			QueryBuilder<TourBeans, Integer> builder = tourDao.queryBuilder();
			Where<TourBeans, Integer> where = builder.where();
			where.isNull("dateO");
			where.and();
			where.eq("finishId", "-1");

			nb = tourDao.deleteById(pTourId);
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return nb;

	}

	/**
	 * Deletes by the tour's local id from getId and returns the number of rows removed.
	 */
	public int deleteByServerPK(Environment pEnvironment, TourBeans pTour) throws DaoException {
		int nb = 0;
		try {
			Dao<TourBeans, Integer> tourDao = getDao(pEnvironment, TourBeans.class);

			QueryBuilder<TourBeans, Integer> builder = tourDao.queryBuilder();
			Where<TourBeans, Integer> where = builder.where();
			where.eq("serverPK", pTour.getServerPK());

			nb = tourDao.deleteById(pTour.getId());
		} catch (SQLException e) {
			throw new DaoException(e);
		}

		return nb;

	}

	/**
	 * Collects the user's tours that are due to be sent: begun within the last two days, with null
	 * dateO, a vehicle set and a finishId other than in progress, and either flagged sync false or
	 * owning an unsynchronized finished deposit.
	 */
	public List<TourBeans> findUnsynchronized(Environment pEnvironment, String pUserPK) throws DaoException {
		List<TourBeans> tour = null;

		try {
			Calendar date = Calendar.getInstance();
			// The cutoff is now minus two days with the time of day kept; called at 10:00 on the
			// 5th, only tours starting after 10:00 on the 3rd qualify.
			date.add(Calendar.DAY_OF_MONTH, -2);

			// Tour keys of pending deposits are gathered in a set, so a tour with several such
			// deposits appears once in the IN list.
			Set<Object> pkSet = new HashSet<Object>();

			TourDepositDaoImpl pdDao = new TourDepositDaoImpl(mContext);
			List<TourDepositBeans> depositList = pdDao.findUnsynchronized(pEnvironment, pUserPK);
			for (TourDepositBeans deposit : depositList) {
				pkSet.add(deposit.getTour().getPK());
			}

			Dao<TourBeans, Integer> tourDao = getDao(pEnvironment, TourBeans.class);

			QueryBuilder<TourBeans, Integer> builder = tourDao.queryBuilder();
			Where<TourBeans, Integer> here = builder.where();
			here.gt("beginDate", date.getTime());
			here.and();
			here.isNull("dateO");
			here.and();
			here.isNotNull("vehiclePK");
			here.and();
			here.ne("finishId", CatalogDao.IN_PROGRESS);
			// The form that takes Where arguments combines the clause chain built above with the
			// OR clause, giving (all earlier conditions) AND (sync false OR internalPK in pkSet).
			here.and(here, here.or(here.eq("sync", false), here.in("internalPK", pkSet)));

			tour = builder.query();

		} catch (SQLException e) {
			throw new DaoException(e);

		}

		return tour;
	}

}
