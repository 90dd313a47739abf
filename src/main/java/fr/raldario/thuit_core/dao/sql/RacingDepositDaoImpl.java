/*
 * Stores racing-deposit rows through the ORMLite-based AbstractDao and finds the traction deposits
 * that sit next to a given one in time. findTraction builds one query over deposit rows. It joins
 * them to their enterprise and to racing rows without a dateO, then trims the ordered result
 * differently for drive-out and drive-in deposits. The write methods first pass the linked
 * enterprise through EnterpriseDaoImpl and only then write the deposit row.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.dao.RacingDepositDao;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * @see fr.raldario.thuit_core.beans.RacingDepositBeans
 */
public class RacingDepositDaoImpl extends AbstractDao<RacingDepositBeans> implements RacingDepositDao {
    public RacingDepositDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public RacingDepositBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, RacingDepositBeans.class);
    }

    /**
     * Returns the traction deposits at the same enterprise that pair with pRacingDeposit. For a
     * drive-out, these are the deposits scheduled at or before it, back to the previous drive-out.
     * For a drive-in, it is the single next deposit scheduled at or after it. A non-traction
     * deposit raises DaoException, and any SQLException is wrapped the same way.
     */
    public List<RacingDepositBeans> findTraction(Environment pEnvironment, RacingDepositBeans pRacingDeposit) throws DaoException {
        Objects.requireNonNull(pRacingDeposit, "RacingDeposit ne peut pas \u00eatre null");
        // Any type other than drive-out or drive-in is rejected before a query is built.
        if (!pRacingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT) &&
                !pRacingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_IN)) {
            throw new DaoException("RacingDeposit doit \u00eatre de type traction");
        }
        try {
            // Racing rows count only when their dateO is null; this builder takes effect through
            // the join further down.
            QueryBuilder<RacingBeans, ?> queryRacing = getDao(pEnvironment, RacingBeans.class).queryBuilder();
            queryRacing.where().isNull("dateO");

            QueryBuilder<RacingDepositBeans, ?> queryRacingDeposit = getDao(pEnvironment, RacingDepositBeans.class).queryBuilder();
            Where<RacingDepositBeans, ?> whereDeposit = queryRacingDeposit.where();
            whereDeposit.in("typeId", CatalogDao.DEPOSIT_DRIVE_OUT, CatalogDao.DEPOSIT_DRIVE_IN);
            whereDeposit.and();
            // Excludes the deposit itself, matched by server key, so a row with an equal
            // scheduleTime cannot be the deposit being asked about.
            whereDeposit.ne("serverPK", pRacingDeposit.getServerPK());
            // Drive-out looks backwards in time, newest first; drive-in looks forwards, earliest
            // first. The loops below rely on these orders.
            if (pRacingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT)) {
                whereDeposit.and();
                whereDeposit.le("scheduleTime", pRacingDeposit.getScheduleTime());
                queryRacingDeposit.orderBy("scheduleTime", false);
            } else if (pRacingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_IN)) {
                whereDeposit.and();
                whereDeposit.ge("scheduleTime", pRacingDeposit.getScheduleTime());
                queryRacingDeposit.orderBy("scheduleTime", true);
            }

            // Limits results to the enterprise attached to pRacingDeposit, so getDeposit() must
            // not be null here.
            QueryBuilder<EnterpriseBeans, ?> queryDeposit = getDao(pEnvironment, EnterpriseBeans.class).queryBuilder();
            queryDeposit.where().in("serverPK", pRacingDeposit.getDeposit().getServerPK());

            // The joins tie the deposit query to the enterprise and racing queries, so only
            // deposits of that enterprise whose racing row has a null dateO are returned.
            queryRacingDeposit.join(queryDeposit);
            queryRacingDeposit.join(queryRacing);

            // Where.query() runs the whole builder, joins and ordering included.
            List<RacingDepositBeans> lstDeposit = whereDeposit.query();
            List<RacingDepositBeans> lst = new LinkedList<>();
            // Example for a drive-out at 10:00 whose earlier rows are IN 9:30, IN 9:00, OUT 8:00,
            // IN 7:00: the loop adds 9:30 and 9:00, stops at the OUT, and returns those two.
            if (pRacingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT)) {
                for (RacingDepositBeans deposit : lstDeposit) {
                    if (deposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_OUT)) {
                        return lst;
                    } else {
                        lst.add(deposit);
                    }
                }
                return lst;
            } else if (pRacingDeposit.getTypeId().equals(CatalogDao.DEPOSIT_DRIVE_IN)) {
                if (!lstDeposit.isEmpty()) {
                    lst.add(lstDeposit.get(0));
                }
                return lst;
            }
            return lst;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * The linked enterprise is saved before the deposit row is created; a null deposit skips that
     * step.
     */
    @Override
    public RacingDepositBeans create(Environment pEnvironment, RacingDepositBeans pBean) {
        if (pBean.getDeposit() != null) {
            EnterpriseDaoImpl daoEnterprise = new EnterpriseDaoImpl(mContext);
            daoEnterprise.save(pEnvironment, pBean.getDeposit());
        }
        return super.create(pEnvironment, pBean);
    }

    @Override
    public RacingDepositBeans update(Environment pEnvironment, RacingDepositBeans pBean) {
        if (pBean.getDeposit() != null) {
            EnterpriseDaoImpl daoEnterprise = new EnterpriseDaoImpl(mContext);
            daoEnterprise.save(pEnvironment, pBean.getDeposit());
        }
        return super.update(pEnvironment, pBean);
    }

    /**
     * Same order as create and update, but the enterprise is matched by its server key through
     * saveByServerPK.
     */
    @Override
    public RacingDepositBeans saveByServerPK(Environment pEnvironment, RacingDepositBeans pBean) throws DaoException {
        if (pBean.getDeposit() != null) {
            EnterpriseDaoImpl daoEnterprise = new EnterpriseDaoImpl(mContext);
            daoEnterprise.saveByServerPK(pEnvironment, pBean.getDeposit());
        }
        return super.saveByServerPK(pEnvironment, pBean);
    }

    @Override
    public RacingDepositBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pPK, RacingDepositBeans.class);
    }

    public int deleteAll(Environment pEnvironment) throws DaoException {
        return super.deleteAll(pEnvironment, RacingDepositBeans.class);
    }
}
