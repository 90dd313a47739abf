/*
 * Downloads field translations for a set of forms from the REST server and stores them locally by
 * server key. findByForm asks for every requested form in a single GET run through tryThis. It
 * passes the full returned list to the SQL FormFieldTranslateDaoImpl and returns what that store
 * gives back. create, find, update and delete return null or 0 without any request.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.text.TextUtils;

import fr.raldario.core.beans.FormFieldTranslateBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.FormFieldTranslateDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class FormFieldTranslateDaoImpl extends AbstractDao implements FormFieldTranslateDao {

	public FormFieldTranslateDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public FormFieldTranslateBeans create(Environment pEnvironment, FormFieldTranslateBeans pBean) {
		return null;
	}

	@Override
	public int delete(Environment pEnvironment, FormFieldTranslateBeans pBean) {
		return 0;
	}

	@Override
	public FormFieldTranslateBeans find(Environment pEnvironment, String pPK) {
		return null;
	}

	@Override
	public FormFieldTranslateBeans update(Environment pEnvironment, FormFieldTranslateBeans pBean) {
		return null;
	}

	public List<FormFieldTranslateBeans> findByForm(final Environment pEnvironment, final String[] pForm) throws DaoException {
		return tryThis(new AbstractDao.RestMethod<List<FormFieldTranslateBeans>>() {

			@Override
			public List<FormFieldTranslateBeans> execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				// The form ids are joined with '#' into the {ids} placeholder, so {"F1","F2","F3"}
				// becomes "F1#F2#F3" and the server receives one path segment for the whole batch.
				urlVariables.put("ids", TextUtils.join("#", pForm));
				ListResponse<FormFieldTranslateBeans> beans = exchange(pEnvironment, HttpMethod.GET, "formFieldTranslate/forms/{ids}", urlVariables);
				fr.raldario.core.dao.sql.FormFieldTranslateDaoImpl dao = new fr.raldario.core.dao.sql.FormFieldTranslateDaoImpl(mContext);
				return dao.saveByServerPK(pEnvironment, beans.getBeans());
			}
		});
	}
	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<FormFieldTranslateBeans>>(){};
	}
}
