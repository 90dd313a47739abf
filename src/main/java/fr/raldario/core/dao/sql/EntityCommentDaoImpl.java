/*
 * Queries comments in the environment's database, filtered by comment type and optionally by
 * source and read flag, either as lists or as counts. The list and count variants build the same
 * where clause, the lists adding a newest-first sort on date; findOlder returns comments dated
 * strictly before a cutoff.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EntityCommentBeans;
import fr.raldario.core.dao.EntityCommentDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@Deprecated
public class EntityCommentDaoImpl extends AbstractDao<EntityCommentBeans> implements EntityCommentDao {
    public EntityCommentDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public EntityCommentBeans find(Environment pEnvironment, String pPK) {
        return super.find(pEnvironment, pPK, EntityCommentBeans.class);
    }



    /**
     * Matches comments on one source with one comment type; a null pRead skips the read filter, so
     * read and unread comments are both returned.
     */
    public List<EntityCommentBeans> find(Environment pEnvironment, String pSourceId, Long pNature, Boolean pRead) throws DaoException {
        try {
            Dao<EntityCommentBeans, Integer> dao =  (Dao<EntityCommentBeans, Integer>) getDao(pEnvironment, EntityCommentBeans.class);
            QueryBuilder<EntityCommentBeans, Integer> p = dao.queryBuilder();
            final Where<EntityCommentBeans, Integer> where = p.where();
            where.eq("sourcePK", pSourceId);
            where.and();
            where.eq("commentTypeId", pNature);
            // The and() is added only together with its condition, since an and() with no
            // following condition would leave the where clause unfinished.
            if (pRead != null) {
                where.and();
                where.eq("read", pRead);
            }
            // false sorts descending, so the latest date comes first.
            p.orderBy("date", false);
            // Running the where runs its builder's query, so the sort set on the builder applies.
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Same filters as the listing above, with no sort since only the number of rows is asked.
     */
    public long count(Environment pEnvironment, String pSourceId, Long pNature, Boolean pRead) throws DaoException {
        try {
            Dao<EntityCommentBeans, Integer> dao =  (Dao<EntityCommentBeans, Integer>) getDao(pEnvironment, EntityCommentBeans.class);
            QueryBuilder<EntityCommentBeans, Integer> p = dao.queryBuilder();
            Where<EntityCommentBeans, Integer> where = p.where();
            where.eq("sourcePK", pSourceId);
            where.and();
            where.eq("commentTypeId", pNature);
            if (pRead != null) {
                where.and();
                where.eq("read", pRead);
            }
            // countOf returns the number of matching rows without loading them; for example three
            // unread comments of the type on the source, with pRead true, give 3.
            return where.countOf();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Same filters without a source, so comments of that type from every source are returned.
     */
    public List<EntityCommentBeans> find(Environment pEnvironment, Long pNature, Boolean pRead) throws DaoException {
        try {
            Dao<EntityCommentBeans, Integer> dao =  (Dao<EntityCommentBeans, Integer>) getDao(pEnvironment, EntityCommentBeans.class);
            QueryBuilder<EntityCommentBeans, Integer> p = dao.queryBuilder();
            Where<EntityCommentBeans, Integer> where = p.where();
            where.eq("commentTypeId", pNature);
            if (pRead != null) {
                where.and();
                where.eq("read", pRead);
            }
            p.orderBy("date", false);
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public long count(Environment pEnvironment, Long pNature, Boolean pRead) throws DaoException {
        try {
            Dao<EntityCommentBeans, Integer> dao =  (Dao<EntityCommentBeans, Integer>) getDao(pEnvironment, EntityCommentBeans.class);
            QueryBuilder<EntityCommentBeans, Integer> p = dao.queryBuilder();
            Where<EntityCommentBeans, Integer> where = p.where();
            where.eq("commentTypeId", pNature);
            if (pRead != null) {
                where.and();
                where.eq("read", pRead);
            }
            // Counts with the same conditions as the list overload above.
            return where.countOf();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    public List<EntityCommentBeans> findOlder(final Environment pEnvironment, Date end) throws DaoException {
        try {
            Dao<EntityCommentBeans, Integer> dao =  (Dao<EntityCommentBeans, Integer>) getDao(pEnvironment, EntityCommentBeans.class);
            QueryBuilder<EntityCommentBeans, Integer> builder = dao.queryBuilder();
            Where<EntityCommentBeans, Integer> where = builder.where();
            where.lt("date", end);
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
