/*
 * Saves prescriptions received by server PK as an insert, or as an update that keeps the existing
 * row's local fields.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.PrescriptionDao;

public class PrescriptionDaoImpl extends AbstractDao<PrescriptionBeans> implements PrescriptionDao {

	public PrescriptionDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public PrescriptionBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, PrescriptionBeans.class);
	}
	
	/**
	 * Sets sync to true before branching, so both the insert and the update store it. The raw cast
	 * passes the bean's runtime class to the generic lookup. With no row for the server PK the
	 * bean is created; otherwise it takes over the old row's id so update writes that row.
	 */
	@Override
	public PrescriptionBeans saveByServerPK(Environment pEnvironment, PrescriptionBeans pBeans) throws DaoException {
		pBeans.setSync(true);
		PrescriptionBeans lOld = findByServerPK(pEnvironment, pBeans.getServerPK(), (Class) pBeans.getClass());
		
		if (lOld == null)
			return create(pEnvironment, pBeans);
		else {
			// keep the local id, link and upload state of the existing row
			pBeans.setId(lOld.getId());
			pBeans.setLink(lOld.getLink());
			pBeans.setUploaded(lOld.isUploaded());
			
			return update(pEnvironment, pBeans);
		}
	}
	
}
