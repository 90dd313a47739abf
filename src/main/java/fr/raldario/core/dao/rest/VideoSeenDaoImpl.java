/*
 * Synchronises video-seen records between the REST server and the local SQL store. create posts
 * one new record and caches the first bean of the reply. The parameterless find downloads all
 * records and caches the whole list. Both run inside tryThis and save through the SQL
 * VideoSeenDaoImpl by server key, returning what that store gives back. delete, the keyed find and
 * update return 0 or null.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.VideoSeenDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class VideoSeenDaoImpl extends AbstractDao implements VideoSeenDao {

	public VideoSeenDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public VideoSeenBeans create(final Environment pEnvironment, final VideoSeenBeans pBean) {
		return tryThis(new AbstractDao.RestMethod<VideoSeenBeans>() {
			@Override
			public VideoSeenBeans execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				final ListResponse<VideoSeenBeans> videoSeens = exchange(pEnvironment, HttpMethod.POST, "videoSeen", urlVariables, pBean);
				fr.raldario.core.dao.sql.VideoSeenDaoImpl videoSeenDao = new fr.raldario.core.dao.sql.VideoSeenDaoImpl(mContext);
				// Only the first bean of the reply is saved and returned; an empty list makes
				// get(0) throw before anything is written locally.
				return videoSeenDao.saveByServerPK(pEnvironment, videoSeens.getBeans().get(0));
			}
		});
	}

	@Override
	public int delete(Environment pEnvironment, VideoSeenBeans pBean) {
		return 0;
	}

	@Override
	public VideoSeenBeans find(final Environment pEnvironment, String pPK) {
		return null;
	}

	@Override
	public List<VideoSeenBeans> find(final Environment pEnvironment) {
		return tryThis(new AbstractDao.RestMethod<List<VideoSeenBeans>>() {
			@Override
			public List<VideoSeenBeans> execute() throws DaoException {
				// Unlike create, the whole reply list is passed to the store rather than just its
				// first bean.
				final ListResponse<VideoSeenBeans> videoSeens = exchange(pEnvironment, HttpMethod.GET, "videoSeen");
				fr.raldario.core.dao.sql.VideoSeenDaoImpl videoSeenDao = new fr.raldario.core.dao.sql.VideoSeenDaoImpl(mContext);
				return videoSeenDao.saveByServerPK(pEnvironment, videoSeens.getBeans());
			}
		});
	}

	@Override
	public VideoSeenBeans update(Environment pEnvironment, VideoSeenBeans pBean) {
		return null;
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<VideoSeenBeans>>(){};
	}
}
