/*
 * Reads form catalog labels in the user's language. A raw SQL query left-joins each catalog row to
 * its translation for the Environment's language and maps the first row back into a
 * FormCatalogBeans. Saving goes straight to the base DAO, while lookup by key returns null without
 * a query.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import fr.raldario.core.beans.FormCatalogBeans;
import fr.raldario.core.dao.FormCatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;

public class FormCatalogDaoImpl extends AbstractDao<FormCatalogBeans> implements FormCatalogDao {

	public FormCatalogDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public FormCatalogBeans find(Environment pEnvironment, String pPK) {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public FormCatalogBeans save(Environment pEnvironment, FormCatalogBeans pBean) throws DaoException {
		return super.save(pEnvironment, pBean);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public FormCatalogBeans findByFormAndGroup(final Environment pEnvironment, String form, String group) {
		try {
			Dao<FormCatalogBeans, Long> dao = getDao(pEnvironment, FormCatalogBeans.class);

			// Placeholders bind in text order: the language id fills the ? inside the JOIN built
			// by translateQuery, then form and group fill the two in the WHERE clause.
			GenericRawResults<String[]> rawResults = dao.queryRaw(translateQuery() + "WHERE FC.formId = ? AND FC.grp = ? ",
					Long.toString(pEnvironment.getLang()),
					form,
					group);
			// Only the first matching row is mapped; null when nothing matches.
			// getFirstResult closes the results, which the first row alone leaves open.
			String[] resultArray = rawResults.getFirstResult();
			if (resultArray != null) {
				return dao.getRawRowMapper().mapRow(rawResults.getColumnNames(), resultArray);
			}
			return null;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	private String translateQuery() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		// The label comes from the translation when a row joined, otherwise from the catalog
		// itself. It is the only selected column, so the mapped bean carries just the label.
		stringBuilder.append("CASE WHEN FCT.formCatalogId IS NULL THEN FC.label ELSE FCT.label END label ");
		stringBuilder.append("FROM formCatalog AS FC ");
		// Testing the language in the ON clause keeps catalogs that have no translation in that
		// language; those fall back to their own label.
		stringBuilder.append("LEFT JOIN formCatalogTranslate AS FCT ON FCT.formCatalogId = FC.serverPK AND FCT.langageId = ? ");
		return stringBuilder.toString();
	}
}
