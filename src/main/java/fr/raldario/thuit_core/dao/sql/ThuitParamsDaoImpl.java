/*
 * Reads the application's params table through AbstractDao, either its first row or a row by
 * primary key.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.ThuitParamsDao;

import java.sql.SQLException;

public class ThuitParamsDaoImpl extends AbstractDao<ThuitParamsBeans> implements ThuitParamsDao {
    public ThuitParamsDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Returns the first row of the table, or null when it is empty. No filter or order is applied,
     * so if several rows exist, the database chooses which comes first.
     */
    @Override
    public ThuitParamsBeans find(Environment pEnvironment) throws DaoException {
        try {
            QueryBuilder<ThuitParamsBeans, ?> query = getDao(pEnvironment, ThuitParamsBeans.class).queryBuilder();
            return query.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Looks up a row by primary key through the inherited generic find.
     */
    @Override
    public ThuitParamsBeans find(Environment pEnvironment, String pPK) {
        return find(pEnvironment, pPK, ThuitParamsBeans.class);
    }
}
