/*
 * Reads racings overall, by type, or as the courier racings a driver may see, and saves each
 * racing with its deposit list. The driver query reads the driver's user keys for one form field
 * and turns their data ids into a serverPK filter. create, update and saveByServerPK all write the
 * racing first, point each deposit at the returned instance, then write the deposits through
 * RacingDepositDaoImpl.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.dao.RacingDao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RacingDaoImpl extends AbstractDao<RacingBeans> implements RacingDao {

	public RacingDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * Only racings with no dateO, sorted by name ascending.
	 */
	@Override
	public List<RacingBeans> find(Environment pEnvironment) throws DaoException {
        try {
        	QueryBuilder<RacingBeans, Long> lQuery = getDao(pEnvironment, RacingBeans.class).queryBuilder();
	        Where<RacingBeans, Long> lWhere = lQuery.where();
	        lWhere.isNull("dateO");
	    
	        lQuery.orderBy("name", true);
	    
		    return lQuery.query();
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
		        
	}

	/**
	 * Narrows the same list to one typeId.
	 */
	@Override
	public List<RacingBeans> findByType(Environment pEnvironment, Long pType) throws DaoException {
        try {
        	QueryBuilder<RacingBeans, Long> lQuery = getDao(pEnvironment, RacingBeans.class).queryBuilder();
	        Where<RacingBeans, Long> lWhere = lQuery.where();
	        lWhere.eq("typeId", pType);
	        lWhere.and();
	        lWhere.isNull("dateO");
	    
	        lQuery.orderBy("name", true);
	    	
		    return lQuery.query();
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
		        
	}

	/**
	 * Only courier-type racings with no dateO are candidates.
	 */
	public List<RacingBeans> findByDriver(Environment pEnvironment, String pDriverPK) throws DaoException {
        try {
        	QueryBuilder<RacingBeans, Long> lQuery = getDao(pEnvironment, RacingBeans.class).queryBuilder();
	        Where<RacingBeans, Long> lWhere = lQuery.where();
	        lWhere.eq("typeId", RacingBeans.ENTITY_TYPE_RACING_COURIER);
	        lWhere.and();
	        lWhere.isNull("dateO");
	    	
	    	// -71301 is the form field holding the racings allowed for the driver
	    	List<UserKeyBeans> lKeys = new UserKeyDaoImpl(mContext).findByFormField(pEnvironment, pDriverPK, -71301L);
	    	List<UserKeyBeans> lKeySelected = new LinkedList<UserKeyBeans>();
	    	
	    	// Keeps only keys for that form field, comparing Long values; the literal is boxed to
	    	// Long so equals can match.
	    	for (UserKeyBeans lKey : lKeys) {
	    		if (lKey.getFormFieldId().equals(-71301L))
	    			lKeySelected.add(lKey);
	    	}
	    	    	
	    	// With no matching keys no serverPK filter is added, so the driver sees every courier
	    	// racing with no dateO; with one key whose dataId is null the result is empty and no
	    	// query runs.
	    	if (lKeySelected.size() > 0) {
	    		if (lKeySelected.size() == 1 && lKeySelected.get(0).getDataId() == null)
	    			return Collections.emptyList();
	    		else {
		    		// Ids go in as strings: data ids 5 and 9 give serverPK IN ("5", "9"), and a
		    		// null dataId among several keys becomes "null".
		    		List<String> lListId = new LinkedList<String>();
		    		
		    		for (UserKeyBeans lKey : lKeySelected)
		    			lListId.add(String.valueOf(lKey.getDataId()));
		    		
		    		lWhere.and();
		    		lWhere.in("serverPK", lListId);
	    		}
	    	}
	        
	        lQuery.orderBy("name", true);
	    	
		    return lQuery.query();
	        
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
		        
	}

	@Override
	public RacingBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, RacingBeans.class);
	}

	@Override
	public RacingBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pPK, RacingBeans.class);
	}

	/**
	 * The deposit list must not be null, as it is iterated without a check; create and update
	 * write deposits with the plain save.
	 */
	@Override
	public RacingBeans create(Environment pEnvironment, RacingBeans pBeans) {
		RacingBeans lRacing = super.create(pEnvironment, pBeans);
		
		for (RacingDepositBeans lDeposit : lRacing.getDepositList())
			lDeposit.setRacing(lRacing);
		
		RacingDepositDaoImpl lDao = new RacingDepositDaoImpl(mContext);
		lDao.save(pEnvironment, lRacing.getDepositList());
		
		return lRacing;
	}

	@Override
	public RacingBeans update(Environment pEnvironment, RacingBeans pBeans) {
		RacingBeans lRacing = super.update(pEnvironment, pBeans);
		
		for (RacingDepositBeans lDeposit : lRacing.getDepositList())
			lDeposit.setRacing(lRacing);
		
		RacingDepositDaoImpl lDao = new RacingDepositDaoImpl(mContext);
		lDao.save(pEnvironment, lRacing.getDepositList());
		
		return lRacing;
	}
	
	/**
	 * Here the deposits are written by server PK, matching how the racing was saved.
	 */
	@Override
	public RacingBeans saveByServerPK(Environment pEnvironment, RacingBeans pBeans) throws DaoException {
		RacingBeans lRacing = super.saveByServerPK(pEnvironment, pBeans);
		
		for (RacingDepositBeans lDeposit : lRacing.getDepositList())
			lDeposit.setRacing(lRacing);
		
		RacingDepositDaoImpl lDao = new RacingDepositDaoImpl(mContext);
		lDao.saveByServerPK(pEnvironment, lRacing.getDepositList());
		
		return lRacing;
	}
}
