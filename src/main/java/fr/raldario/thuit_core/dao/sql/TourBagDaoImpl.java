/*
 * Reads tour bags that have no dateO, either all of them or those in one container, and offers
 * primary-key lookup through AbstractDao.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.dao.TourBagDao;

import java.sql.SQLException;
import java.util.List;

public class TourBagDaoImpl extends AbstractDao<TourBagBeans> implements TourBagDao {
    public TourBagDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public TourBagBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, TourBagBeans.class);
    }

    /**
     * Returns every bag with a null dateO, wrapping any SQLException in DaoException.
     */
    public List<TourBagBeans> find(Environment pEnvironment) throws DaoException {
        try {
            QueryBuilder<TourBagBeans, ?> query = getDao(pEnvironment, TourBagBeans.class).queryBuilder();
            query.where().isNull("dateO");
            return query.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Returns the bags with a null dateO in the given container, or those with no container when
     * pContenerPK is null.
     */
    public List<TourBagBeans> findByContener(Environment pEnvironment, String pContenerPK) throws DaoException {
        try {
            QueryBuilder<TourBagBeans, ?> query = getDao(pEnvironment, TourBagBeans.class).queryBuilder();

            Where<TourBagBeans, ?> where = query.where();
            where.isNull("dateO");
            where.and();
            // A null container key selects bags through IS NULL, because an SQL equality test
            // against null matches no row.
            if (pContenerPK == null) {
                where.isNull("contenerPK");
            } else {
                where.eq("contenerPK", pContenerPK);
            }

            return query.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
