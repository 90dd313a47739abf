/*
 * Looks up enterprises in the environment's database, by id or serverPK through the parent
 * helpers, or as lists built with the query builder. Each list keeps only rows whose dateO is null
 * and sorts them by name ascending; the filters add an entity type and, in one overload, a nature.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.EnterpriseDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class EnterpriseDaoImpl extends AbstractDao<EnterpriseBeans> implements EnterpriseDao {
    public EnterpriseDaoImpl(Context pContext) {
        super(pContext);
    }
    @Override
    public EnterpriseBeans find(Environment pEnvironment, String pPK) {
        // pPK must be an integer string, since it is parsed before queryForId.
        return super.find(pEnvironment, pPK, EnterpriseBeans.class);
    }

    @Override
    public EnterpriseBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
        // Returns the first row whose serverPK equals the string, or null.
        return super.findByServerPK(pEnvironment, pPK, EnterpriseBeans.class);
    }

    @Override
    public List<EnterpriseBeans> findByEntityType(Environment pEnvironment, long pEntityType) {
        try {
            Dao<EnterpriseBeans, Integer> dao = (Dao<EnterpriseBeans, Integer>) getDao(pEnvironment, EnterpriseBeans.class);
            QueryBuilder<EnterpriseBeans, Integer> p = dao.queryBuilder();
            Where<EnterpriseBeans, Integer> w = p.where();
            // Conditions chain in call order, giving entityType = value AND dateO IS NULL.
            w.eq("entityType", pEntityType);
            w.and();
            w.isNull("dateO");
            // true means ascending, so "Alpha" comes before "Beta".
            p.orderBy("name", true);
            return p.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public List<EnterpriseBeans> findByEntityType(Environment pEnvironment, long pEntityType, Long pNature) throws DaoException {
        try {
            Dao<EnterpriseBeans, Integer> dao = (Dao<EnterpriseBeans, Integer>) getDao(pEnvironment, EnterpriseBeans.class);
            QueryBuilder<EnterpriseBeans, Integer> p = dao.queryBuilder();
            Where<EnterpriseBeans, Integer> w = p.where();
            w.eq("entityType", pEntityType);
            w.and();
            // The three conditions are joined in order, so a row must match the type and the
            // nature and have no dateO.
            w.eq("natureId", pNature);
            w.and();
            w.isNull("dateO");
            p.orderBy("name", true);
            return p.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public List<EnterpriseBeans> findAll(Environment pEnvironment) throws DaoException {
        try {
            Dao<EnterpriseBeans, Integer> dao = (Dao<EnterpriseBeans, Integer>) getDao(pEnvironment, EnterpriseBeans.class);
            QueryBuilder<EnterpriseBeans, Integer> p = dao.queryBuilder();
            // With only the dateO test, every enterprise without a dateO is returned, whatever its
            // type.
            Where<EnterpriseBeans, Integer> where = p.where();
            where.isNull("dateO");
            p.orderBy("name", true);
            return p.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

}
