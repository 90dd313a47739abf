/*
 * Gives the shared AbstractDao base the FormCatalogTranslateBeans type; its key lookup returns
 * null without running a query.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.FormCatalogTranslateBeans;
import fr.raldario.core.dao.FormCatalogTranslateDao;
import fr.raldario.core.dao.environment.Environment;

public class FormCatalogTranslateDaoImpl extends AbstractDao<FormCatalogTranslateBeans> implements
		FormCatalogTranslateDao {

	public FormCatalogTranslateDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public FormCatalogTranslateBeans find(Environment pEnvironment, String pPK) {
		return null;
	}
}
