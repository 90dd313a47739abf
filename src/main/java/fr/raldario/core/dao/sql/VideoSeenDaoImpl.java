/*
 * Reads and writes the local viewing records through ORMLite, always scoped to the server key of
 * the environment's current user. The list lookup returns that user's records newest first. The
 * count tells how many of a given set of videos the user has seen at least once. Each SQLException
 * from the store is rethrown wrapped in a DaoException.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.VideoSeenDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class VideoSeenDaoImpl extends AbstractDao<VideoSeenBeans> implements VideoSeenDao {

    public VideoSeenDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public List<VideoSeenBeans> find(final Environment pEnvironment) {
        try {
            QueryBuilder<VideoSeenBeans, Long> builder = getDao(pEnvironment, VideoSeenBeans.class).queryBuilder();
            // Only rows for the current user are matched, so records of other users on the same
            // device are never returned.
            builder.where().eq("userC", pEnvironment.getUser().getServerPK());
            // false means descending, so the most recent record comes first.
            builder.orderBy("dateC", false);
            return builder.query();
        } catch (SQLException pE) {
            throw new DaoException(pE);
        }
    }

    /**
     * Returns how many of the given videos the current user has seen, counting each video once
     * however many times it was seen.
     */
    public long count(final Environment pEnvironment, List<VideoBeans> videos) throws DaoException {
        try {
            QueryBuilder<VideoSeenBeans, Long> builder = getDao(pEnvironment, VideoSeenBeans.class).queryBuilder();
            Where<VideoSeenBeans, Long> where = builder.where();
            where.eq("userC", pEnvironment.getUser().getServerPK());
            // Server keys are gathered into an IN list; repeated videos in the input add nothing,
            // since IN only tests membership.
            List<Long> desired = new LinkedList<Long>();
            for (VideoBeans vidoBeans : videos) {
                desired.add(Long.valueOf(vidoBeans.getServerPK()));
            }
            where.and();
            where.in("videoId", desired);
            // Counting DISTINCT video ids collapses repeat views. For example, input videos 5 and
            // 9 with rows 5, 5 for this user give 1.
            return builder.countOf("DISTINCT(videoId)");
        } catch (SQLException pE) {
            throw new DaoException(pE);
        }
    }

    @Override
    public VideoSeenBeans create(Environment pEnvironment, VideoSeenBeans pBean) {
        try {
            getDao(pEnvironment, VideoSeenBeans.class).create(pBean);
            return pBean;
        } catch (SQLException pE) {
            throw new DaoException(pE);
        }
    }

    @Override
    public int delete(Environment pEnvironment, VideoSeenBeans pBean) {
        return 0;
    }

    @Override
    public VideoSeenBeans find(Environment pEnvironment, String pPK) {
        return null;
    }

    @Override
    public VideoSeenBeans update(Environment pEnvironment, VideoSeenBeans pBean) {
        return null;
    }
}
