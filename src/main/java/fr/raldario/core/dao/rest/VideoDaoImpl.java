/*
 * Pulls the video list from the REST server and mirrors it into the local SQL store. The
 * parameterless find runs a GET on "video" inside tryThis and saves every returned bean by server
 * key through the SQL VideoDaoImpl, returning the saved list. The other operations return null or
 * 0 without a request.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.dao.VideoDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class VideoDaoImpl extends AbstractDao implements VideoDao {

	public VideoDaoImpl(Context pContext) {
		super(pContext);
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
	public VideoBeans find(final Environment pEnvironment, String pPK) {
		return null;
	}

	@Override
	public List<VideoBeans> find(final Environment pEnvironment) {
		return tryThis(new AbstractDao.RestMethod<List<VideoBeans>>() {
			@Override
			public List<VideoBeans> execute() throws DaoException {
				// This exchange overload takes no URL variable map, as the "video" path has no
				// placeholders.
				final ListResponse<VideoBeans> videos = exchange(pEnvironment, HttpMethod.GET, "video");
				fr.raldario.core.dao.sql.VideoDaoImpl dao = new fr.raldario.core.dao.sql.VideoDaoImpl(mContext);
				return dao.saveByServerPK(pEnvironment, videos.getBeans());
			}
		});
	}

	@Override
	public VideoBeans update(Environment pEnvironment, VideoBeans pBean) {
		return null;
	}

	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<VideoBeans>>(){};
	}
}
