/*
 * Stores a form received by server key together with its children, each through its own DAO. The
 * form row is written first, then its fields, then each field's attribute, then the form's
 * catalogs. Lookups by local or server key go to the shared base DAO.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.FormFieldBeans;
import fr.raldario.core.dao.FormDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

public class FormDaoImpl extends AbstractDao<FormBeans> implements FormDao {

	public FormDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public FormBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, FormBeans.class);
	}

	/**
	 * {@inheritDoc}
	 */
	public FormBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, FormBeans.class);
	}

	@Override
	public FormBeans saveByServerPK(Environment pEnvironment, FormBeans pBean) throws DaoException {
		FormBeans form = super.saveByServerPK(pEnvironment, pBean);

		// Each field gets its parent set before the bulk save, so every stored row refers to the
		// saved form. getFields must not be null.
		for (FormFieldBeans field : form.getFields()) {
			field.setForm(form);
		}
		FormFieldDaoImpl fieldDao = new FormFieldDaoImpl(mContext);
		fieldDao.saveByServerPK(pEnvironment, form.getFields());

		for(FormFieldBeans field : form.getFields()) {
			// Attributes are saved one field at a time, with a new DAO for each field.
			AttributeDaoImpl attributeDao = new AttributeDaoImpl(mContext);
			attributeDao.saveByServerPK(pEnvironment, field.getAttribute());
		}

		FormCatalogDaoImpl catalogDao = new FormCatalogDaoImpl(mContext);
		catalogDao.saveByServerPK(pEnvironment, form.getFormCatalogs());

		return form;
	}
}
