/*
 * Reads and writes driver rows through the shared base DAO and keeps user keys attached to each
 * driver it returns. Every path that returns a driver ends in loadUserKey, which swaps the
 * driver's key list for one read back by server id. connect compares against the same SHA-256
 * password hash that create stores, so the two must stay in step.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.dao.DriverDao;

import java.sql.SQLException;
import java.util.List;

public class DriverDaoImpl extends AbstractDao<DriverBeans> implements DriverDao {

	public DriverDaoImpl(Context pContext) {
		super(pContext);
	}
	
	/**
	 * Keys are loaded after the base lookup; a missing row gives null, which loadUserKey skips.
	 */
	@Override
	public DriverBeans find(Environment pEnvironment, String pPK) {
		DriverBeans lItem = super.find(pEnvironment, pPK, DriverBeans.class);
		loadUserKey(pEnvironment, lItem);
		return lItem;
	}

	/**
	 * Lists drivers whose dateO is null, by name ascending, then loads keys with one extra query
	 * per driver.
	 */
	public List<DriverBeans> find(Environment pEnvironment) throws DaoException {
        try {
        	QueryBuilder<DriverBeans, Long> lQuery = getDao(pEnvironment, DriverBeans.class).queryBuilder();
	        lQuery.where().isNull("dateO");
	        lQuery.orderBy("name", true);
	    
	        List<DriverBeans> lResults = lQuery.query();
	        
	        for (DriverBeans lResult : lResults)
	        	loadUserKey(pEnvironment, lResult);

	        return lResults;
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
	}
	
	@Override
	public DriverBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
		DriverBeans lItem = super.findByServerPK(pEnvironment, pPK, DriverBeans.class);
		loadUserKey(pEnvironment, lItem);
		return lItem;
	}

	/**
	 * Matches the environment user's mnemonic in upper case, so "abc" looks up "ABC", and the
	 * SHA-256 of the environment password. With no match queryForFirst gives null, and that null
	 * is returned as is.
	 */
	@Override
	public DriverBeans connect(Environment pEnvironment) throws DaoException {
        try {
	    	Dao<DriverBeans, Long> lDao = getDao(pEnvironment, DriverBeans.class);
	    	
	        DriverBeans lItem = lDao.queryBuilder().where().eq("mnemonic", pEnvironment.getUser().getMnemonic().toUpperCase()).
	        		and().eq("password", StringUtils.sha256(pEnvironment.getPassword())).queryForFirst();
	        
	        loadUserKey(pEnvironment, lItem);
	        
	        return lItem;
        } catch (SQLException e) {
        	throw new DaoException(e);
		}
	}

	/**
	 * Overwrites any password on the bean with the hash of the environment password before the
	 * insert, which is the value connect later compares against.
	 */
	@Override
	public DriverBeans create(Environment pEnvironment, DriverBeans pBeans) {
		pBeans.setPassword(StringUtils.sha256(pEnvironment.getPassword()));
		
		try {
		    getDao(pEnvironment, DriverBeans.class).create(pBeans);
		    loadUserKey(pEnvironment, pBeans);
	        return pBeans;
		} catch(SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Saves the driver, then, only when it carries a key list, points each key at the saved
	 * instance and rewrites the keys. A null list leaves stored keys untouched.
	 */
	@Override
	public DriverBeans save(Environment pEnvironment, DriverBeans pBeans) throws DaoException {
		DriverBeans lUser = super.save(pEnvironment, pBeans);
		
		if (lUser.getKeys() != null) {
			for (UserKeyBeans lKey : lUser.getKeys())
				lKey.setUser(lUser);
			
			// The delete, keyed on the driver's server PK, runs before the save so it cannot
			// remove the keys just written.
			UserKeyDaoImpl lDao = new UserKeyDaoImpl(mContext);
			lDao.delete(pEnvironment, pBeans.getServerPK());
			lDao.save(pEnvironment, lUser.getKeys());
		}
		
		loadUserKey(pEnvironment, lUser);
		
		return lUser;
	}

	/**
	 * Same flow as save, with the driver and its keys written by server PK.
	 */
	@Override
	public DriverBeans saveByServerPK(Environment pEnvironment, DriverBeans pBeans) throws DaoException {
		DriverBeans lUser = super.saveByServerPK(pEnvironment, pBeans);
		
		if (lUser.getKeys() != null) {
			for (UserKeyBeans lKey : lUser.getKeys())
				lKey.setUser(lUser);
			
			UserKeyDaoImpl lDao = new UserKeyDaoImpl(mContext);
			lDao.delete(pEnvironment, pBeans.getServerPK());
			lDao.saveByServerPK(pEnvironment, lUser.getKeys());
		}
		
		loadUserKey(pEnvironment, lUser);
		
		return lUser;
	}
	
	/**
	 * Replaces the user's keys with those found for its server id; a null user is ignored.
	 */
	private void loadUserKey(Environment pEnvironment, UserBeans pUser) throws DaoException {
		if (pUser != null)
			pUser.setKeys(new UserKeyDaoImpl(mContext).findByUser(pEnvironment, pUser.getServerId()));
	}
}
