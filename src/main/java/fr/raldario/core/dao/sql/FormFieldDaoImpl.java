/*
 * Reads form fields through the shared base DAO by local or server key. findByPK instead returns a
 * field whose label is translated into the Environment's language, using a raw left join on
 * formFieldTranslate.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import fr.raldario.core.beans.FormFieldBeans;
import fr.raldario.core.dao.FormFieldDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;

public class FormFieldDaoImpl extends AbstractDao<FormFieldBeans> implements FormFieldDao {

	public FormFieldDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public FormFieldBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, FormFieldBeans.class);
	}

	/**
	 * {@inheritDoc}
	 */
	public FormFieldBeans findByServerPK(Environment pEnvironment, String pServerPK) {
		return super.findByServerPK(pEnvironment, pServerPK, FormFieldBeans.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public FormFieldBeans findByPK(Environment pEnvironment, String pServerPK) throws DaoException {
		try {
			Dao<FormFieldBeans, Long> dao = getDao(pEnvironment, FormFieldBeans.class);

			// The language id binds to the ? in the JOIN and pServerPK to the one in WHERE, in
			// that order. findByPK therefore matches on FF.serverPK.
			GenericRawResults<String[]> rawResults = dao.queryRaw(translateQuery() + "WHERE FF.serverPK = ? ",
					Long.toString(pEnvironment.getLang()),
					pServerPK);
			// Only the first row is mapped; null when no field has that key.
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
		return "SELECT FF.serverPK, " +
				"CASE WHEN FFT.serverPK IS NULL THEN FF.label ELSE FFT.label END label, " +
				"FF.buttonType, " +
				"FF.comment, " +
				"FF.inputMaxSize FROM formField AS FF " +
				"LEFT JOIN formFieldTranslate AS FFT ON FFT.formFieldId = FF.serverPK AND FFT.langageId = ? ";
	}
}
