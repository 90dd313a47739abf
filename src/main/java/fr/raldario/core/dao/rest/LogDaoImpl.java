/*
 * Uploads a log file to the REST server as a multipart form and removes the local copy once the
 * upload call has returned. upload builds the URL, wraps the file as the part named "file" and
 * posts it inside tryThis.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.io.File;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class LogDaoImpl extends AbstractDao {

	public LogDaoImpl(Context pContext) {
		super(pContext);
	}

	public void upload(final Environment pEnvironment, final File pFile) throws DaoException {
		tryThis(new RestMethod<Void>() {
			@Override
			public Void execute() throws DaoException {
				String url = getUrl(pEnvironment, "log");
				MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
				FileSystemResource res = new FileSystemResource(pFile);
				params.add("file", res);
				HttpEntity<MultiValueMap<String, Object>> entity = getEntity(params, pEnvironment, MediaType.MULTIPART_FORM_DATA);
				getTemplate(pEnvironment).exchange(url, HttpMethod.POST, entity, Void.class);
				// Deletion comes after exchange, so if the POST throws, the file stays on disk;
				// the boolean result of delete is ignored.
				pFile.delete();
				return null;
			}
		});
	}
	@Override
	protected ParameterizedTypeReference getClazz() {
		return null;
	}
}
