package fr.raldario.core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CLass abstraite d'accès à la BDD
 *
 * @param <BEAN>
 */
@SuppressWarnings({"unchecked"})
public abstract class AbstractDao<BEAN extends AbstractBeans> {
    /* TAG */
    public final static String TAG = "fr.raldario";

    /* Context */
    protected final Context mContext;

    public AbstractDao(Context pContext) {
        mContext = pContext;
    }



/* **************************
 * Accesseurs 
 * **************************/

    /**
     * Récupération basique de la bdd
     * @param pEnvironment
     * @param pPK
     * @param pClass
     * @return
     * @throws DaoException
     */
    protected final BEAN find(Environment pEnvironment, String pPK, Class<BEAN> pClass) throws DaoException {
        // The key is parsed as an int because every DAO here is keyed by Integer. A non-numeric
        // pPK throws NumberFormatException, which is not wrapped in DaoException. An id with no
        // row returns null.
        final Dao<BEAN, Integer> dao = getDao(pEnvironment, pClass);
        try {
            return dao.queryForId(Integer.parseInt(pPK));
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * recuperation du dao associe
     * modifier si la cle primaire n'est pas un INT
     * 
     * @return
     * @throws DaoException
     */
    protected final <T> Dao getDao(Environment pEnvironment, final Class<T> pClazz) throws DaoException {
        // The DatabaseHelper for this context and environment supplies the DAO. It is raw, so each
        // caller types it with the key type of its own class.
        try {
            return DatabaseHelper.getInstance(mContext, pEnvironment).getDao(pClazz);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    // Returns the number of rows refreshed. Any SQL or DAO failure also returns 0, so a failure
    // looks the same as a missing row.
    public final int refresh(Environment pEnvironment, BEAN pBEAN) {
        int v = 0;
        try {
            v = getDao(pEnvironment, (Class<BEAN>) pBEAN.getClass()).refresh(pBEAN);
        } catch (SQLException | DaoException e) {
            // en cas d'erreur on retourne 0
        }
        return v;
    }



/* **************************
 * Ecriture d'un bean (CREATE/UPDATE) 
 * **************************/

    /**
     * création d'un objet
     * 
     * @param pBean
     * @return
     */
    @SuppressWarnings("unchecked")
    public BEAN create(final Environment pEnvironment, final BEAN pBean) {
        try {
            // The DAO is looked up from the bean's runtime class, not from BEAN. A SQL failure
            // comes back as DaoException, which needs no throws clause and so is unchecked.
            final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, pBean.getClass());
            dao.create(pBean);
            return pBean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Création d'une liste
     *
     * @param pBean
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<BEAN> create(final Environment pEnvironment, final Collection<BEAN> pBean) throws DaoException {
        try {
            // The result holds the same instances in iteration order. An empty collection returns
            // an empty list without fetching a DAO.
            List<BEAN> list = new ArrayList<>(pBean.size());
            if(!pBean.isEmpty()) {
                final BEAN b = pBean.iterator().next();
                // The DAO comes from the first element's class, so every element must be of that
                // same class. Each row is written on its own, and rows written before a failure
                // stay written.
                final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, b.getClass());
                for (BEAN bean : pBean) {
                    dao.create(bean);
                    list.add(bean);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
    

    /**
     * update un objet software
     * 
     * @param pBean
     * @return
     */
    @SuppressWarnings("unchecked")
    public BEAN update(final Environment pEnvironment, final BEAN pBean) {
        try {
            final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, pBean.getClass());
            dao.update(pBean);
            return pBean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Mise à jour d'une liste
     *
     * @param pBean
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<BEAN> update(final Environment pEnvironment, final Collection<BEAN> pBean) throws DaoException {
        try {
            // The same rules as the list create apply: one DAO from the first element, the same
            // instances returned, and earlier writes kept on failure.
            List<BEAN> list = new ArrayList<>(pBean.size());
            if(!pBean.isEmpty()) {
                final BEAN b = pBean.iterator().next();
                final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, b.getClass());
                for (BEAN bean : pBean) {
                    dao.update(bean);
                    list.add(bean);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Retourne un créateur ou update de bdd d'un object
     * 
     * @param pBean
     * @return
     * @throws DaoException
     */
    public BEAN save(final Environment pEnvironment, final BEAN pBean) throws DaoException {
        try {
            Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, pBean.getClass());
            dao.createOrUpdate(pBean);
            return pBean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public List<BEAN> save(final Environment pEnvironment, final Collection<BEAN> pBean) throws DaoException {
        try {
            List<BEAN> list = new ArrayList<>(pBean.size());
            // The same rules as the list create apply, and createOrUpdate decides per bean from
            // its id whether to insert or update.
            if(!pBean.isEmpty()) {
                final BEAN b = pBean.iterator().next();
                final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, b.getClass());
                for (BEAN bean : pBean) {
                    dao.createOrUpdate(bean);
                    list.add(bean);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    

/* **************************
 * Suppression des données 
 * **************************/

    /**
     * Suppression d'un Bean à partir de son object
     *
     * @param pBean
     * @return
     */
    public int delete(final Environment pEnvironment, final BEAN pBean) {
        try {
            final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, pBean.getClass());
            return dao.delete(pBean);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Suppression de toutes les lignes d'une table
     *
     * @param pClass La classe qui nous intéresse
     * @return
     */
    public int deleteAll(final Environment pEnvironment, Class<BEAN> pClass) {
        try {
            final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, pClass);
            // A delete builder with no where clause removes every row of the table. The count
            // deleted is returned.
            DeleteBuilder<BEAN, Integer> builder =  dao.deleteBuilder();
            return builder.delete();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
    

/* **************************
 * Sync 
 * **************************/


    /**
     * Sélection d'un enreigistrement à partir de sa clef serveur
     *
     * @param pPK
     * @return
     * @throws DaoException
     */
    public BEAN findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
        // Subclasses that support server-key lookup override this, delegating to the
        // three-argument version with their concrete class.
        throw new UnsupportedOperationException("Il faut override cette méthode dans la classe fille");
    }


    /**
     * Sélection d'un enregistrement à partir de la clef serveur
     *  
     * @param pPK
     * @param pClass
     * @return
     * @throws DaoException
     */
    public final BEAN findByServerPK(Environment pEnvironment, String pPK, Class<BEAN> pClass) throws DaoException {
        try {
            final Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, pClass);
            // Matches on the serverPK column only and returns the first row, or null when none
            // matches.
            Where<BEAN, Integer> p1 = dao.queryBuilder().where();
            p1.eq("serverPK", pPK);
            return p1.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public List<BEAN> saveByServerPK(final Environment pEnvironment, final Collection<BEAN> pBean) throws DaoException {
        List<BEAN> list = new ArrayList<>(pBean.size());
        // Each bean is saved in turn. A failure stops the loop, with earlier beans already stored.
        for (BEAN bean : pBean) {
            bean = saveByServerPK(pEnvironment, bean);
            Log.d(TAG, bean.toString());
            list.add(bean);
        }
        return list;
    }

    
    // The sync flag is set on the passed bean before the lookup, so it stays set even if the save
    // fails.
    public BEAN saveByServerPK(final Environment pEnvironment, BEAN pBean) throws DaoException {
        // on positionne le flag synchro à true
        pBean.setSync(true);
        try {
            Dao<BEAN, Integer> dao = (Dao<BEAN, Integer>) getDao(pEnvironment, pBean.getClass());
            Where<BEAN, Integer> p1 = dao.queryBuilder().where();
            p1.eq("serverPK", pBean.getServerPK());
            // With a uuid, a row stored under that uuid but a different or missing serverPK is
            // found too. It is then updated instead of duplicated.
            if (pBean.getUuid() != null) {
                // On recherche également l'enregistrement par son uuid
                p1.or();
                p1.eq("uuid", pBean.getUuid());
            }
            // If the two keys hit different rows, only the first one returned is used.
            BEAN dto = p1.queryForFirst();
            if (dto == null) {
                // On créé car c'est un nouvel objet
                dao.create(pBean);
            } else {
                // L'id de la base de donnée est nécessaire dans le cas d'un update
                pBean.setId(dto.getId());
                dao.update(pBean);
            }
            return pBean;
        }  catch (SQLException e) {
            Log.e("dao", "Erreur lors du save bdd", e);
            throw new DaoException(e);
        }
    }
    

/* **************************
 * Utilitaires 
 * **************************/


    public Where<BEAN, Integer> and(QueryBuilder<BEAN, Integer> pQueryBuilder, List<Where<BEAN, Integer>> pWs) {
        // A single condition is returned as is, and two or more are joined with AND. An empty list
        // falls to the default branch and throws IndexOutOfBoundsException.
        Where<BEAN, Integer> w = null;
        switch (pWs.size()) {
            case 1:
                w = pWs.get(0);
                break;
            case 2:
                w = pQueryBuilder.where().and(pWs.get(0), pWs.get(1));
                break;
            default:
                w = pQueryBuilder.where().and(pWs.get(0), pWs.get(1), pWs.subList(2, pWs.size()).toArray(new Where[0]));
                break;
        }
        // The builder is reset before returning, and callers keep only the returned Where.
        pQueryBuilder.reset();
        return w;
    }

    // Same size rules as and(): one condition is returned unchanged, and an empty list throws
    // IndexOutOfBoundsException.
    public Where<BEAN, Integer> or(QueryBuilder<BEAN, Integer> pQueryBuilder, List<Where<BEAN, Integer>> pWs) {
        Where<BEAN, Integer> w = null;
        switch (pWs.size()) {
            case 1:
                w = pWs.get(0);
                break;
            case 2:
                w = pQueryBuilder.where().or(pWs.get(0), pWs.get(1));
                break;
            default:
                w = pQueryBuilder.where().or(pWs.get(0), pWs.get(1), pWs.subList(2, pWs.size()).toArray(new Where[0]));
                break;
        }
        pQueryBuilder.reset();
        return w;
    }

}
