/*
 * Reads catalog entries for an environment, mostly through a hand-written SQL query that swaps in
 * the translated label, mnemo and order when a translation row exists for the environment's
 * language. The raw lookups append a WHERE clause to translateQuery, bind the language first and
 * the filter value second, then map each string row to a bean with the DAO's raw row mapper.
 * findDefault uses the query builder instead, and saveByServerPK stores the attached enclosure
 * before the catalog row.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CatalogDaoImpl extends AbstractDao<CatalogBeans> implements CatalogDao {
    public CatalogDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public CatalogBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, CatalogBeans.class);
    }

    @Override
    public CatalogBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
        return super.findByServerPK(pEnvironment, pPK, CatalogBeans.class);
    }

    public CatalogBeans findByPK(Environment pEnvironment, String pPK) throws DaoException {
        try {
            final Dao<CatalogBeans, Integer> dao = (Dao<CatalogBeans, Integer>) getDao(pEnvironment, CatalogBeans.class);
            // Arguments fill the placeholders in order: the environment's language id for the
            // join, then pPK for the serverPK test, both passed as strings.
            GenericRawResults<String[]> lGRR = dao.queryRaw(translateQuery()
                            + "WHERE C.serverPK = ? ",
                    Long.toString(pEnvironment.getLang().longValue()),
                    pPK);
            // getFirstResult closes the results, which the first row alone leaves open.
            String[] value = lGRR.getFirstResult();
            if (value != null) {
                // The mapper fills fields by column name, so the bean carries only the four
                // selected columns: serverPK, label, mnemo and ordr.
                return dao.getRawRowMapper().mapRow(lGRR.getColumnNames(), value);
            }
        } catch (SQLException e) {
            throw new DaoException(e);
        }
        return null;
    }

    public CatalogBeans findByMnemo(Environment pEnvironment, String pMnemo) {
        try {
            final Dao<CatalogBeans, Integer> dao = (Dao<CatalogBeans, Integer>) getDao(pEnvironment, CatalogBeans.class);
            // Filters on the catalog's own mnemo column, not on the translated mnemo the query
            // returns.
            GenericRawResults<String[]> lGRR = dao.queryRaw(translateQuery()
                            + "WHERE C.mnemo = ? ",
                    Long.toString(pEnvironment.getLang().longValue()),
                    pMnemo);
            // getFirstResult closes the results, which the first row alone leaves open.
            String[] value = lGRR.getFirstResult();
            if (value != null) {
                return dao.getRawRowMapper().mapRow(lGRR.getColumnNames(), value);
            }
        } catch (SQLException e) {
            throw new DaoException(e);
        }
        return null;
    }

    @Override
    public List<CatalogBeans> findByType(Environment pEnvironment, long pType) {
        try {
            final Dao<CatalogBeans, Integer> dao = (Dao<CatalogBeans, Integer>) getDao(pEnvironment, CatalogBeans.class);
            // Keeps rows of the type with no dateO and sorts by order, then by upperLabel ignoring
            // case, each taken from the translation when one joined. For example, two rows both
            // ordered 1 with upperLabels "B" and "A" come back as A, then B.
            GenericRawResults<String[]> lGRR = dao.queryRaw(translateQuery()
                            + "WHERE C.type = ? AND C.dateO IS NULL ORDER BY CASE WHEN CT.serverPK IS NULL THEN C.ordr ELSE CT.ordr END, CASE WHEN CT.serverPK IS NULL THEN C.upperLabel ELSE CT.upperLabel END COLLATE NOCASE",
                    Long.toString(pEnvironment.getLang().longValue()),
                    Long.toString(pType));
            List<CatalogBeans> list = new ArrayList<>();
            for (String[] value : lGRR) {
                list.add(dao.getRawRowMapper().mapRow(lGRR.getColumnNames(), value));
            }
            return list;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public CatalogBeans findDefault(Environment pEnvironment, long pType) throws DaoException {
        try {
            Dao<CatalogBeans, Integer> dao = (Dao<CatalogBeans, Integer>) getDao(pEnvironment, CatalogBeans.class);
            // This query reads the catalog table alone, so labels come back untranslated.
            QueryBuilder<CatalogBeans, Integer> builder = dao.queryBuilder();
            Where<CatalogBeans, Integer> w = builder.where();
            w.eq("type", pType);
            w.and();
            w.isNull("dateO");
            // Highest defaultValue first, then lowest ordr, then label ignoring case;
            // queryForFirst returns that top row, or null when the type has no row without dateO.
            builder.orderByRaw("defaultValue DESC, ordr, label COLLATE NOCASE");
            return builder.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public CatalogBeans saveByServerPK(Environment pEnvironment, CatalogBeans pBean) throws DaoException {
        // Les joints
        if (pBean.getEnclosure() != null) {
            // The enclosure goes through its own serverPK lookup and create or update before the
            // catalog row is stored.
            new EnclosureDaoImpl(mContext).saveByServerPK(pEnvironment, pBean.getEnclosure());
        }
        // The parent marks the bean synced, looks up a row by serverPK or uuid, and updates it
        // with that row's id or creates a new one.
        return super.saveByServerPK(pEnvironment, pBean);
    }


    /**
     * Partie de la requete équivalente en sql utilisée lorsqu'on a besoin de récupéré les lignes
     * selon entre autre la langue traduite à appliquer
     *
     * @return
     */
    private String translateQuery() {
        // Each output column takes the catalogTranslate value when a row joined for the language,
        // else the catalog value; the left join keeps catalog rows with no translation, and the
        // trailing space lets callers append their WHERE clause directly.
        return "SELECT " +
                "C.serverPK, " +
                "CASE WHEN CT.serverPK IS NULL THEN C.label ELSE CT.label END label, " +
                "CASE WHEN CT.serverPK IS NULL THEN C.mnemo ELSE CT.mnemo END mnemo, " +
                "CASE WHEN CT.serverPK IS NULL THEN C.ordr ELSE CT.ordr END ordr " +
                "FROM catalog AS C " +
                "LEFT JOIN catalogTranslate AS CT ON CT.catalogId = C.serverPK AND CT.langageId = ? ";

    }
}
