/*
 * Finds the drug of one type recorded at a patient's most recent appointment, by joining drugs to
 * appointments and appointments to patients and taking the first row.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.dao.DrugDao;

import java.sql.SQLException;

public class DrugDaoImpl extends AbstractDao<DrugBeans> implements DrugDao {

	public DrugDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public DrugBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, DrugBeans.class);
	}

	/**
	 * Filters drugs on typeId and patients on internalPK, while the appointment builder only sets
	 * the order. With no matching row queryForFirst gives null. For patient 7 and type 3, the
	 * date-descending join puts the row from that patient's latest appointment first.
	 */
	public DrugBeans findLast(Environment pEnvironment, int pPatientId, long pType) throws DaoException {
        try {
        	Dao<DrugBeans, Long> lDao = getDao(pEnvironment, DrugBeans.class);			
			
			QueryBuilder<DrugBeans, Long> lQuery = lDao.queryBuilder();
			lQuery.where().eq("typeId", pType);
			
			// most recent appointment first
			QueryBuilder<AppointmentBeans, Long> lRdv = getDao(pEnvironment, AppointmentBeans.class).queryBuilder();
			lRdv.orderBy("date", false);
			
			lQuery.join(lRdv);
			
			QueryBuilder<PatientBeans, Long> lPatient = getDao(pEnvironment, PatientBeans.class).queryBuilder();
			lPatient.where().eq("internalPK", pPatientId);
			
			lRdv.join(lPatient);
			
			return lQuery.queryForFirst();
	   } catch (SQLException e) {
		   throw new DaoException(e);
	   }
	}
}
