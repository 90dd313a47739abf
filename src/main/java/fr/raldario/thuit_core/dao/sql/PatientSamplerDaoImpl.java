/*
 * Saves a patient-sampler link by server PK after first saving the patient and the sampler it
 * holds, each through its own DAO, so the referenced rows are written before the row that refers
 * to them.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.dao.PatientSamplerDao;

public class PatientSamplerDaoImpl extends AbstractDao<PatientSamplerBeans> implements PatientSamplerDao {

	public PatientSamplerDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * Returns null for any key.
	 */
	@Override
	public PatientSamplerBeans find(Environment pEnvironment, String pPK) {
		return null;
	}

	/**
	 * A null patient or sampler is skipped and the link is still saved; the result is whatever the
	 * base saveByServerPK returns.
	 */
	@Override
	public PatientSamplerBeans saveByServerPK(Environment pEnvironment, PatientSamplerBeans pBeans) throws DaoException {
		if (pBeans.getPatient() != null) {
			PatientDaoImpl lPatientDao = new PatientDaoImpl(mContext);
			lPatientDao.saveByServerPK(pEnvironment, pBeans.getPatient());
		}
		
		if (pBeans.getSampler() != null) {
			SamplerDaoImpl lSamplerDao = new SamplerDaoImpl(mContext);
			lSamplerDao.saveByServerPK(pEnvironment, pBeans.getSampler());
		}
		
		return super.saveByServerPK(pEnvironment, pBeans);
	}

}
