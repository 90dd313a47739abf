/*
 * Reads establishment samples whose collectorId is 0 and whose dateO is null, optionally narrowed
 * to those a sampler's deposit key allows, and saves samples together with their bar code
 * parameters. The narrowed query reads the sampler's user keys for the SAMPLER_KEY_DEPOSIT form
 * field and turns their data ids into a serverPK filter.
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
import fr.raldario.thuit_core.beans.EstablishmentBarCodeParamBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.dao.EstablishmentSampleDao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class EstablishmentSampleDaoImpl extends AbstractDao<EstablishmentSampleBeans> implements EstablishmentSampleDao {

	public EstablishmentSampleDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * Lists every sample with collectorId 0 and no dateO, by name ascending.
	 */
	@Override
	public List<EstablishmentSampleBeans> findCollector(Environment pEnvironment) throws DaoException {
        try {
        	QueryBuilder<EstablishmentSampleBeans, Long> lQuery = getDao(pEnvironment, EstablishmentSampleBeans.class).queryBuilder();
	        Where<EstablishmentSampleBeans, Long> lWhere = lQuery.where();
	        
	        lWhere.eq("collectorId", 0);
	    	lWhere.and();
	    	lWhere.isNull("dateO");
	    
	        lQuery.orderBy("name", true);
	    	
	        return lQuery.query();
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
	}

    /**
     * Unlike RacingDaoImpl.findByDriver, a sampler with no deposit key gets an empty list here
     * rather than every sample.
     */
    public List<EstablishmentSampleBeans> findCollector(Environment pEnvironment, String pSamplerPK) throws DaoException {
        try {
        	QueryBuilder<EstablishmentSampleBeans, Long> lQuery = getDao(pEnvironment, EstablishmentSampleBeans.class).queryBuilder();
	        Where<EstablishmentSampleBeans, Long> lWhere = lQuery.where();
	        
	        lWhere.eq("collectorId", 0);
	    	lWhere.and();
	    	lWhere.isNull("dateO");
	        
	    	Long lFormFiedl = UserKeyBeans.SAMPLER_KEY_DEPOSIT;
	    	
	    	List<UserKeyBeans> lKeys = new UserKeyDaoImpl(mContext).findByFormField(pEnvironment, pSamplerPK, lFormFiedl);
	    	List<UserKeyBeans> lKeySelected = new LinkedList<UserKeyBeans>();
	    	
	    	// Keeps only keys whose form field id equals the deposit field, whatever else the
	    	// lookup returned; equals compares the Long values, not references.
	    	for (UserKeyBeans lKey : lKeys) {
	    		if (lKey.getFormFieldId().equals(lFormFiedl))
	    			lKeySelected.add(lKey);
	    	}
	    	
	    	// A single key with a null dataId also yields an empty list; both empty cases return
	    	// without running the query.
	    	if (lKeySelected.size() == 0)
	    		return Collections.emptyList();
	    	else if (lKeySelected.size() == 1 && lKeySelected.get(0).getDataId() == null)
	    		return Collections.emptyList();
	    	else {
	    		List<String> lListId = new LinkedList<String>();
	    		
	    		// Ids are compared as strings, so data ids 12 and 40 give serverPK IN ("12",
	    		// "40"); a null dataId among several keys becomes the text "null".
	    		for (UserKeyBeans lKey : lKeySelected)
	    			lListId.add(String.valueOf(lKey.getDataId()));
	    		
	    		// The extra and() joins the IN clause to the two earlier conditions.
	    		lWhere.and();
	    		lWhere.in("serverPK", lListId);
	    	}
	    	
	        lQuery.orderBy("name", true);
	    	
	        return lQuery.query();
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
	}

	@Override
	public List<EstablishmentSampleBeans> findByAlternateSampler(Environment pEnvironment, Long pSamplerId) throws DaoException {
		return null;
	}

	/**
	 * Saves the sample first so each bar code parameter can point at the saved instance, then
	 * writes the parameters by server PK. The bar code list must not be null, as it is iterated
	 * without a check.
	 */
	@Override
	public EstablishmentSampleBeans saveByServerPK(Environment pEnvironment, EstablishmentSampleBeans pBeans) throws DaoException {
		EstablishmentSampleBeans lEs = super.saveByServerPK(pEnvironment, pBeans);
		
		for (EstablishmentBarCodeParamBeans lBarCode : lEs.getBarCodeList())
			lBarCode.setEstablishmentSample(lEs);
		
		EstablishmentBarCodeParamDaoImpl lDao = new EstablishmentBarCodeParamDaoImpl(mContext);
		lDao.saveByServerPK(pEnvironment, lEs.getBarCodeList());
		
		return lEs;
	}
	
	@Override
	public EstablishmentSampleBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pPK, EstablishmentSampleBeans.class);
	}

	@Override
	public EstablishmentSampleBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, EstablishmentSampleBeans.class);
	}

}
