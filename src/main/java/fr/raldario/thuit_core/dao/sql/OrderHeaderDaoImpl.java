/*
 * Reads order headers and saves each header together with its order lines. Headers are listed per
 * sampler or picked out by an unset sync flag. Both save paths write the header first, link every
 * line to the returned header, then hand the lines to OrderLineDaoImpl with the same save mode.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.dao.OrderHeaderDao;

import java.sql.SQLException;
import java.util.List;

public class OrderHeaderDaoImpl extends AbstractDao<OrderHeaderBeans> implements OrderHeaderDao {

	public OrderHeaderDaoImpl(Context pContext) {
		super(pContext);
	}

	@Override
	public OrderHeaderBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, OrderHeaderBeans.class);
	}

	/**
	 * Only headers with no dateO for the given sampler, newest orderDate first.
	 */
	@Override
	public List<OrderHeaderBeans> findBySampler(Environment pEnvironment, String pSamplerPK) throws DaoException {
        try {
        	QueryBuilder<OrderHeaderBeans, Long> lQuery = getDao(pEnvironment, OrderHeaderBeans.class).queryBuilder();
	        Where<OrderHeaderBeans, Long> lWhere = lQuery.where();
	
	        lWhere.isNull("dateO");
	        lWhere.and();
	        lWhere.eq("samplerPK", pSamplerPK);
	    
	        lQuery.orderBy("orderDate", false);
	    	
	        return lQuery.query();
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
	}
	
	/**
	 * Returns every header whose sync flag is false, in no set order and whatever its dateO.
	 */
	public List<OrderHeaderBeans> findNotSync(Environment pEnvironment) throws DaoException {
        try {
        	QueryBuilder<OrderHeaderBeans, Long> lQuery = getDao(pEnvironment, OrderHeaderBeans.class).queryBuilder();
	        Where<OrderHeaderBeans, Long> lWhere = lQuery.where();
	        
	        lWhere.eq("sync", Boolean.FALSE);
	    
	        return lQuery.query();
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
	}
	
	/**
	 * The order line list must not be null, since it is iterated without a check; lines are
	 * written with the plain save, matching how the header was saved.
	 */
	@Override
	public OrderHeaderBeans save(Environment pEnvironment, OrderHeaderBeans pBeans) throws DaoException {
		OrderHeaderBeans lOrder = super.save(pEnvironment, pBeans);
		
		for (OrderLineBeans lLine : lOrder.getOrderLineList())
			lLine.setOrderHeader(lOrder);
		
		OrderLineDaoImpl lLineDao = new OrderLineDaoImpl(mContext);
		lLineDao.save(pEnvironment, lOrder.getOrderLineList());
		
		return lOrder;
	}

	/**
	 * Same flow as save, with header and lines written by server PK.
	 */
	@Override
	public OrderHeaderBeans saveByServerPK(Environment pEnvironment, OrderHeaderBeans pBeans) throws DaoException {
		OrderHeaderBeans lOrder = super.saveByServerPK(pEnvironment, pBeans);
		
		for (OrderLineBeans lLine : lOrder.getOrderLineList())
			lLine.setOrderHeader(lOrder);
		
		OrderLineDaoImpl lLineDao = new OrderLineDaoImpl(mContext);
		lLineDao.saveByServerPK(pEnvironment, lOrder.getOrderLineList());
		
		return lOrder;
	}
}
