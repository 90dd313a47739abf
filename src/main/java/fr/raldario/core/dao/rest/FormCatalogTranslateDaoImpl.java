/*
 * Downloads catalog translations for a set of forms from the REST server and stores them locally
 * by server key. findByForm builds one GET for all requested form ids and runs it through tryThis.
 * It passes the whole returned list to the SQL FormCatalogTranslateDaoImpl and returns the list
 * that store gives back. The single-record create, find, update and delete only return null or 0
 * and make no request.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;
import android.text.TextUtils;

import fr.raldario.core.beans.FormCatalogTranslateBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.FormCatalogTranslateDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class FormCatalogTranslateDaoImpl extends AbstractDao implements FormCatalogTranslateDao {

	public FormCatalogTranslateDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public FormCatalogTranslateBeans create(Environment pEnvironment, FormCatalogTranslateBeans pBean) {
		return null;
	}

	@Override
	public int delete(Environment pEnvironment, FormCatalogTranslateBeans pBean) {
		return 0;
	}

	@Override
	public FormCatalogTranslateBeans find(Environment pEnvironment, String pPK) {
		return null;
	}

	@Override
	public FormCatalogTranslateBeans update(Environment pEnvironment, FormCatalogTranslateBeans pBean) {
		return null;
	}

	public List<FormCatalogTranslateBeans> findByForm(final Environment pEnvironment, final String[] pForm) throws DaoException {
		return tryThis(new AbstractDao.RestMethod<List<FormCatalogTranslateBeans>>() {

			@Override
			public List<FormCatalogTranslateBeans> execute() throws DaoException {
				final Map<String, Object> urlVariables = new HashMap<String, Object>();
				// All ids travel in one path segment joined by '#': {"A","B"} becomes "A#B", a
				// one-element array gives that id alone, and an empty array gives an empty string.
				urlVariables.put("ids", TextUtils.join("#", pForm));
				ListResponse<FormCatalogTranslateBeans> beans = exchange(pEnvironment, HttpMethod.GET, "formCatalogTranslate/forms/{ids}", urlVariables);
				fr.raldario.core.dao.sql.FormCatalogTranslateDaoImpl dao = new fr.raldario.core.dao.sql.FormCatalogTranslateDaoImpl(mContext);
				return dao.saveByServerPK(pEnvironment, beans.getBeans());
			}
		});
	}
	@Override
	protected ParameterizedTypeReference getClazz() {
		return new ParameterizedTypeReference<ListResponse<FormCatalogTranslateBeans>>(){};
	}
}
