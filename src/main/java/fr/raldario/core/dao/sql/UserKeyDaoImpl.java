/*
 * Queries and deletes user key rows by user, key type or form field; every user-based method here
 * filters on the userId column. String user keys are parsed with Long.valueOf, so they must hold a
 * number. recoverFormFields maps an entity type and nature to the form-field ids whose keys apply,
 * which findByFormFields can take as its filter.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.UserKeyDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class UserKeyDaoImpl extends AbstractDao<UserKeyBeans> implements UserKeyDao {

	public UserKeyDaoImpl(Context pContext) {
		super(pContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public UserKeyBeans find(Environment pEnvironment, String pPK) {
		return super.find(pEnvironment, pPK, UserKeyBeans.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<UserKeyBeans> findByUser(Environment pEnvironment, Long pUserId) throws DaoException {
		try {
			QueryBuilder<UserKeyBeans, Long> builder = getDao(pEnvironment, UserKeyBeans.class).queryBuilder();
			Where<UserKeyBeans, Long> where = builder.where();
			where.eq("userId", pUserId);
			
			// An empty list comes back when the user has no keys.
			return where.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserKeyBeans> findByType(Environment pEnvironment, String pUserPK, Long pType) throws DaoException {
		try {
			QueryBuilder<UserKeyBeans, Long> builder = getDao(pEnvironment, UserKeyBeans.class).queryBuilder();
			Where<UserKeyBeans, Long> where = builder.where();
			where.eq("userId", Long.valueOf(pUserPK));
			where.and();
			where.eq("typeId", pType);

			return where.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<UserKeyBeans> findByFormField(Environment pEnvironment, String pUserPK, Long pFormField) throws DaoException {
		try {
			QueryBuilder<UserKeyBeans, Long> builder = getDao(pEnvironment, UserKeyBeans.class).queryBuilder();
			Where<UserKeyBeans, Long> where = builder.where();
			where.eq("userId", Long.valueOf(pUserPK));
			where.and();
			where.eq("formFieldId", pFormField);

			return where.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<UserKeyBeans> findByFormFields(Environment pEnvironment, String pUserPK, Long[] pFormFields) throws DaoException {
		try {
			QueryBuilder<UserKeyBeans, Long> builder = getDao(pEnvironment, UserKeyBeans.class).queryBuilder();
			Where<UserKeyBeans, Long> where = builder.where();
			where.eq("userId", Long.valueOf(pUserPK));
			
			// Une clé ne porte qu'un seul champ : on garde celles dont le champ fait partie de la liste
			if (pFormFields.length > 0) {
				where.and();
				where.in("formFieldId", (Object[]) pFormFields);
			}

			// With an empty array no form-field filter is added, so every key of the user is
			// returned. With {5, 7}, only keys whose formFieldId is 5 or 7 come back.
			return where.query();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int delete(Environment pEnvironment, String pUserPK) throws DaoException {
		try {
			DeleteBuilder<UserKeyBeans, Long> builder = getDao(pEnvironment, UserKeyBeans.class).deleteBuilder();
			builder.where().eq("userId", Long.valueOf(pUserPK));
			
			// Returns the number of rows removed, or 0 when the user had none. UserDaoImpl calls
			// this before rewriting a user's keys.
			return builder.delete();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}
	
	public static Long[] recoverFormFields(Long pEntityType, Long pNatureId) {
		Long[] formFields;

		// pEntityType must not be null, since equals is called on it. Branches are tried in order
		// and the first match decides the array; any other entity type, or a null nature, falls to
		// the last branch with a single id.
		if (pEntityType.equals(Long.valueOf(-112l))) {
			formFields = new Long[] { UserKeyBeans.SAMPLER_KEY_LABORATORYCARE };
		} else if (pNatureId != null && pEntityType.equals(Long.valueOf(-321l))
				&& pNatureId.equals(Long.valueOf(-70026l))) {
			// This branch needs both a non-null nature and a matching entity type. It yields two
			// ids, so findByFormFields returns keys of either field.
			formFields = new Long[] { UserKeyBeans.SAMPLER_KEY_PHARMACY, UserKeyBeans.SAMPLER_KEY_DEPOSIT };
		} else {
			formFields = new Long[] { UserKeyBeans.SAMPLER_KEY_DEPOSIT };
		}

		return formFields;
	}

}
