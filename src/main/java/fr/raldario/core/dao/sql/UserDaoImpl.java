/*
 * Stores users and keeps each user's keys in step. Every read or write ends by reloading the keys
 * from UserKeyDaoImpl by the user's server id. A save that carries keys first deletes the user's
 * stored keys, then writes the new ones. connect checks the Environment's credentials against
 * stored users, and create puts the hash of the Environment's password into the bean before
 * inserting it.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.UserDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;

public class UserDaoImpl extends AbstractDao<UserBeans> implements UserDao {

	public UserDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserBeans> find(Environment pEnvironment) throws DaoException {
		try {
			// Keys are loaded with one extra query per user.
			List<UserBeans> list = getDao(pEnvironment, UserBeans.class).queryForAll();
			for (UserBeans userBeans : list) {
				loadUserKey(pEnvironment, userBeans);
			}
			return list;
		} catch (SQLException e) {
			throw new DaoException(e);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public UserBeans find(Environment pEnvironment, String pPK) {
		UserBeans userBeans = super.find(pEnvironment, pPK, UserBeans.class);
		// A missing user stays null, since loadUserKey skips null beans.
		loadUserKey(pEnvironment, userBeans);
		return userBeans;
	}

	/**
	 * {@inheritDoc}
	 */
	public UserBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
		return super.findByServerPK(pEnvironment, pServerPK, UserBeans.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public UserBeans connect(Environment pEnvironment) {
		try {
			QueryBuilder<UserBeans, Long> builder = getDao(pEnvironment, UserBeans.class).queryBuilder();
			Where<UserBeans, Long> where = builder.where();
			where.eq("mnemonic", pEnvironment.getUser().getMnemonic().toUpperCase());
			where.and();
			where.eq("password", StringUtils.sha256(pEnvironment.getPassword()));
			// The query matches the upper-cased mnemonic and the SHA-256 of the Environment's
			// password. Stored mnemonics must therefore be upper case and passwords hashed the
			// same way, as create does; no match returns null.
			UserBeans userBeans  = builder.queryForFirst();
			
			loadUserKey(pEnvironment, userBeans);
			return userBeans;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public UserBeans create(Environment pEnvironment, UserBeans pBean) {
		// The stored password is the hash of the Environment's password, not whatever the bean
		// held, so connect can later match it.
		pBean.setPassword(StringUtils.sha256(pEnvironment.getPassword()));
		
		try {
			getDao(pEnvironment, UserBeans.class).create(pBean);
			
			loadUserKey(pEnvironment, pBean);
			
			return pBean;
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public UserBeans save(Environment pEnvironment, UserBeans pBean) throws DaoException {
		UserBeans userBeans = super.save(pEnvironment, pBean);
		
		// With null keys the stored keys are left as they are, while an empty list still deletes
		// them all.
		if (userBeans.getKeys() != null) {
			for (UserKeyBeans userKeyBeans : userBeans.getKeys()) {
				// Each key gets its owner set, so the saved rows refer to this user.
				userKeyBeans.setUser(userBeans);
			}
			UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
			// On supprime les clés de l'utilisateur avant d'en ajouter d'autre
			userKeyDao.delete(pEnvironment, pBean.getServerPK());
			// Deleting by server key before saving replaces the key set instead of adding to it.
			userKeyDao.save(pEnvironment, userBeans.getKeys());
		}
		
		// Reloading replaces the bean's keys with what is now stored.
		loadUserKey(pEnvironment, userBeans);
		
		return userBeans;
	}

	@Override
	public UserBeans saveByServerPK(Environment pEnvironment, UserBeans pBean) throws DaoException {
		UserBeans userBeans = super.saveByServerPK(pEnvironment, pBean);

		// Same key handling as save, with the key rows matched on their server key.
		if (userBeans.getKeys() != null) {
			for (UserKeyBeans userKeyBeans : userBeans.getKeys()) {
				userKeyBeans.setUser(userBeans);
			}
			UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
			// On supprime les clés de l'utilisateur avant d'en ajouter d'autre
			userKeyDao.delete(pEnvironment, pBean.getServerPK());
			userKeyDao.saveByServerPK(pEnvironment, userBeans.getKeys());
		}

		loadUserKey(pEnvironment, userBeans);

		return userBeans;
	}

	/**
	 * Charge les clés associées à un utilisateur.
	 */
	private void loadUserKey(Environment pEnvironment, UserBeans pBean) throws DaoException {
		if(pBean != null) {
			UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
			// The bean's key list is replaced by this user's stored keys, or by an empty list when
			// there are none.
			pBean.setKeys(userKeyDao.findByUser(pEnvironment, pBean.getServerId()));
		}
	}
}
