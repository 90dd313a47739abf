/*
 * Reads and stores barcode parameters, and lists the parameters an establishment sampler has
 * enabled. The list starts from all rows with a null dateO, sorted by upperLabel. Those rows are
 * then filtered in memory against the sampler's barcode list.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.dao.BarCodeParamDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarCodeParamDaoImpl extends AbstractDao<BarCodeParamBeans> implements BarCodeParamDao {

	public BarCodeParamDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public BarCodeParamBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, BarCodeParamBeans.class);
	}

	@Override
	public BarCodeParamBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, BarCodeParamBeans.class);
	}

	/**
	 * A null sampler yields an empty, unmodifiable list without touching the database.
	 */
	public List<BarCodeParamBeans> findForEstablishmentSampler(Environment pEnvironment, EstablishmentSampleBeans pEstablishmentSampler) throws DaoException {
		if (pEstablishmentSampler == null) {
			return Collections.emptyList();
		}
		try {
			QueryBuilder<BarCodeParamBeans, Integer> queryBuilder = getDao(pEnvironment, BarCodeParamBeans.class).queryBuilder();
			Where<BarCodeParamBeans, Integer> where = queryBuilder.where();
			where.isNull("dateO");
			queryBuilder.orderBy("upperLabel", true);
			List<BarCodeParamBeans> source = queryBuilder.query();
			List<BarCodeParamBeans> result = new ArrayList<>();
			// keep only the barcode params enabled for this establishment
			for (BarCodeParamBeans currentValue : source) {
				for (EstablishmentBarCodeParamBeans barCode : pEstablishmentSampler.getBarCodeList()) {
					if (currentValue.getServerId().equals(barCode.getBarCodeParamId()) && !barCode.getStatusId().equals(EstablishmentBarCodeParamBeans.BARCODE_NONE)) {
						result.add(currentValue);
					}
				}
			}
			return result;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * No extra steps: the bean is stored exactly as the base class stores it.
	 */
	@Override
	public BarCodeParamBeans save(Environment pEnvironment, BarCodeParamBeans pBean) throws DaoException {
		return super.save(pEnvironment, pBean);
	}

	@Override
	public BarCodeParamBeans saveByServerPK(Environment pEnvironment, BarCodeParamBeans pBean) throws DaoException {
		return super.saveByServerPK(pEnvironment, pBean);
	}
}
