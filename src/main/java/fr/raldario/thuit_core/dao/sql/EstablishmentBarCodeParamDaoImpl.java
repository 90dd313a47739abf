/*
 * Thin DAO for establishment bar code parameters: each method forwards to the shared base DAO,
 * supplying the bean class where the base lookup needs it.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.dao.EstablishmentBarCodeParamDao;

public class EstablishmentBarCodeParamDaoImpl extends AbstractDao<EstablishmentBarCodeParamBeans> implements EstablishmentBarCodeParamDao {

	public EstablishmentBarCodeParamDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * The class token tells the generic base lookup which bean type to read.
	 */
	@Override
	public EstablishmentBarCodeParamBeans find(Environment pEnvironment, String pPk) {
		return super.find(pEnvironment, pPk, EstablishmentBarCodeParamBeans.class);
	}

	@Override
	public EstablishmentBarCodeParamBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pPK, EstablishmentBarCodeParamBeans.class);
	}

	/**
	 * The save overrides add nothing to the base behaviour; EstablishmentSampleDaoImpl calls the
	 * list form of saveByServerPK on this class after linking each parameter to its sample.
	 */
	@Override
	public EstablishmentBarCodeParamBeans save(Environment pEnvironment, EstablishmentBarCodeParamBeans pBeans) throws DaoException {
		return super.save(pEnvironment, pBeans);
	}

	@Override
	public EstablishmentBarCodeParamBeans saveByServerPK(Environment pEnvironment, EstablishmentBarCodeParamBeans pBeans) throws DaoException {
		return super.saveByServerPK(pEnvironment, pBeans);
	}

}
