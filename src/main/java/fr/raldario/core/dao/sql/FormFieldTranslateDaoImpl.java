/*
 * Gives the shared AbstractDao base the FormFieldTranslateBeans type; its key lookup returns null
 * without running a query.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.FormFieldTranslateBeans;
import fr.raldario.core.dao.FormFieldTranslateDao;
import fr.raldario.core.dao.environment.Environment;

public class FormFieldTranslateDaoImpl extends AbstractDao<FormFieldTranslateBeans> implements FormFieldTranslateDao {

	public FormFieldTranslateDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public FormFieldTranslateBeans find(Environment pEnvironment, String pPK) {
		return null;
	}
}
