/*
 * Keeps one Synchronize record per URL, holding the date of the last synchronization, in the
 * Environment's database. Each call fetches an ORMLite DAO from DatabaseHelper. The static helpers
 * build on the instance methods: find looks up by URL and falls back to a new unsaved record,
 * reset clears the date and saves, and synchronize moves the date forward and saves. SQL errors
 * surface as DaoException.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.SynchronizeDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Date;

public class SynchronizeDaoImpl implements SynchronizeDao {

	/** TAG Logcat */
	private static final String TAG = "fr.raldario";
	
	/**
	 * Context handed to DatabaseHelper to reach the database for a given Environment.
	 */
	private Context mContext;
	
	public SynchronizeDaoImpl(Context pContext) {
		mContext = pContext;
	}

	/**
	 * {@inheritDoc}
	 */
	public Synchronize find(Environment pEnvironment, int pId) {
		Synchronize bean = null;
		try {
			bean = getDao(pEnvironment).queryForId(pId);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
		return bean;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Synchronize findByUrl(Environment pEnvironment, String pUrl) {
		Synchronize synchronizeBeans = null;
		try {
			QueryBuilder<Synchronize, Integer> builder = getDao(pEnvironment).queryBuilder();
			Where<Synchronize, Integer> where = builder.where();
			where.eq("url", pUrl);
			// queryForFirst yields null when no record has this URL; the static find relies on
			// that to build a new one.
			synchronizeBeans = where.queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
		return synchronizeBeans;
	}

	public Synchronize save(Environment pEnvironment, Synchronize pBean) {
		try {
			Log.d(TAG, pBean.toString());
			
			// createOrUpdate inserts a record not yet stored, such as one built by the static
			// find, and updates one that already exists.
			getDao(pEnvironment).createOrUpdate(pBean);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
		return pBean;
	}


	/**
	 * Permet d'obtenir un objet DAO.
	 * 
	 * @param pEnvironment L'environnement contenant les informations d'authentification.
	 * @return Un DAO Ormlite.
	 */
	protected final Dao<Synchronize, Integer> getDao(Environment pEnvironment) throws DaoException {
		try {
			// The helper is fetched on each call, so every method reaches the database of the
			// Environment it is given.
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext, pEnvironment);
			return databaseHelper.getDao(Synchronize.class);
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Permet d'obtenir une synchronisation à partir d'une URL. Si elle n'est pas trouvée, une nouvelle
	 * synchronisation sera créée.
	 * 
	 * @param pEnvironment L'environnement contenant les informations d'authentification.
	 * @param pSyncUrl L'URL de la synchronisation.
	 * @return Une synchronisation.
	 */
	public static Synchronize find(Context pContext, Environment pEnvironment, String pSyncUrl) throws DaoException {
		SynchronizeDaoImpl daoSync = new SynchronizeDaoImpl(pContext);
		Synchronize sync = daoSync.findByUrl(pEnvironment, pSyncUrl);

		// The new record is not saved here. It reaches the database only through save, reset or
		// synchronize.
		if (sync == null) {
			sync = new Synchronize();
			sync.setUrl(pSyncUrl);
		}

		return sync;
	}

	/**
	 * Permet de réinitialiser la date de synchronisation.
	 * 
	 * @return Une synchronisation.
	 */
	public static Synchronize reset(Context pContext, Environment pEnvironment, String pSyncUrl) throws DaoException {
		Synchronize sync = find(pContext, pEnvironment, pSyncUrl);
		sync.setDate(null);

		SynchronizeDaoImpl daoSync = new SynchronizeDaoImpl(pContext);
		return daoSync.save(pEnvironment, sync);
	}
	
	public static void synchronize(Context pContext, Environment pEnvironment, Synchronize sync, Date pLastUpdateDate) throws DaoException {
		// The date only moves forward. A stored 2000 ms with an update at 1000 ms stays 2000,
		// while an update at 3000 ms replaces it. A record with no date takes the given one, and a
		// null pLastUpdateDate fails in before once a date is stored.
		if (sync.getDate() == null || sync.getDate().before(pLastUpdateDate)) {
			sync.setDate(pLastUpdateDate);
		}

		SynchronizeDaoImpl daoSync = new SynchronizeDaoImpl(pContext);
		// The record is saved whether or not its date changed, which also stores a record newly
		// built by find.
		daoSync.save(pEnvironment, sync);
	}
	
}
