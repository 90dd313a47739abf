/*
 * Lists video rows with a null dateO, newest dateC first, and counts them overall, seen or unseen.
 * VideoSeenDaoImpl counts the seen ones. The key lookup, create, update and delete overrides
 * return null or 0 without touching the database.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.dao.VideoDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class VideoDaoImpl extends AbstractDao<VideoBeans> implements VideoDao {

	public VideoDaoImpl(final Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<VideoBeans> find(final Environment pEnvironment) {
		try {
			QueryBuilder<VideoBeans, Long> builder = getDao(pEnvironment, VideoBeans.class).queryBuilder();
			builder.where().isNull("dateO");
			// The false flag sorts descending, so the latest dateC comes first.
			builder.orderBy("dateC", false);
			return builder.query();

		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public long count(final Environment pEnvironment, final Boolean pViewed) throws DaoException {
		try {
			QueryBuilder<VideoBeans, Long> builder = getDao(pEnvironment, VideoBeans.class).queryBuilder();
			builder.where().isNull("dateO");
			// The rows are loaded, not just counted, because VideoSeenDaoImpl.count is given the
			// list itself.
			List<VideoBeans> videos = builder.query();
			long totalVideos = videos.size();

			// Sans filtre, on renvoie le total ; sinon on compte les vidéos vues ou non vues
			if (pViewed == null) {
				return totalVideos;
			} else if (pViewed) {
				VideoSeenDaoImpl videoSeenDao = new VideoSeenDaoImpl(mContext);
				return videoSeenDao.count(pEnvironment, videos);
			} else {
				VideoSeenDaoImpl videoSeenDao = new VideoSeenDaoImpl(mContext);
				// With 10 listed videos of which 3 are seen, false returns 10 - 3 = 7 and true
				// returns 3.
				return totalVideos - videoSeenDao.count(pEnvironment, videos);
			}

		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VideoBeans find(Environment pEnvironment, String pPK) {
		return null;
	}

	@Override
	public VideoBeans create(Environment pEnvironment, VideoBeans pBean) {
		return null;
	}

	@Override
	public int delete(Environment pEnvironment, VideoBeans pBean) {
		return 0;
	}

	@Override
	public VideoBeans update(Environment pEnvironment, VideoBeans pBean) {
		return null;
	}
}
