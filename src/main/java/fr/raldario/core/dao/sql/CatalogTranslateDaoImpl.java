/*
 * Lists the translation rows of one catalog type in one language from the environment's database,
 * using the query builder.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.CatalogTranslateBeans;
import fr.raldario.core.dao.CatalogTranslateDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class CatalogTranslateDaoImpl extends AbstractDao<CatalogTranslateBeans> implements CatalogTranslateDao {
    public CatalogTranslateDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public CatalogTranslateBeans find(Environment pEnvironment, String pPK) {
        return null;
    }

    public List<CatalogTranslateBeans> findByTypeAndLang(Environment pEnvironment, long pType, long pLang) {
        try {
            Dao<CatalogTranslateBeans, Integer> dao = (Dao<CatalogTranslateBeans, Integer>) getDao(pEnvironment, CatalogTranslateBeans.class);
            QueryBuilder<CatalogTranslateBeans, Integer> builder = dao.queryBuilder();
            Where<CatalogTranslateBeans, Integer> w = builder.where();
            w.eq("type", pType);
            w.and();
            // Both equalities must hold, since the and() joins the type test to the language test.
            w.eq("langageId", pLang);
            // Sorts by orderNumber, then by label ignoring case, so "apple" and "Apple" sort as
            // equal.
            builder.orderByRaw("orderNumber, label COLLATE NOCASE");
            // Returns an empty list when no translation matches.
            return builder.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
