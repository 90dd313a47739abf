/*
 * Extends the enterprise DAO with a lookup of the enterprises granted to a sampler for one form
 * field. findByEntityType reads the user keys for that sampler and field and turns their dataId
 * values into server keys. It then limits the enterprise query to those keys, along with entity
 * type, optional nature and a null dateO.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.UserKeyDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ThuitEnterpriseDaoImpl extends EnterpriseDaoImpl {
    public ThuitEnterpriseDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Same lookup with no nature filter.
     */
    public List<EnterpriseBeans> findByEntityType(Environment pEnvironment, long pEntityType, String pSamplerPK, Long pFormFieldId) throws DaoException {
        return findByEntityType(pEnvironment, pEntityType, null, pSamplerPK, pFormFieldId);
    }

    public List<EnterpriseBeans> findByEntityType(Environment pEnvironment, long pEntityType, Long pNature, String pSamplerPK, Long pFormFieldId) throws DaoException {
        try {
            QueryBuilder<EnterpriseBeans, ?> queryBuilder = getDao(pEnvironment, EnterpriseBeans.class).queryBuilder();
            Where<EnterpriseBeans, ?> where = queryBuilder.where();

            where.eq("entityType", pEntityType);
            // Nature is only added to the filter when given.
            if (pNature != null) {
                where.and();
                where.eq("natureId", pNature);
            }

            where.and();
            where.isNull("dateO");

            UserKeyDaoImpl userKeyDao = new UserKeyDaoImpl(mContext);
            List<UserKeyBeans> userKey = userKeyDao.findByFormField(pEnvironment, pSamplerPK, pFormFieldId);

            // Only keys whose formFieldId equals pFormFieldId are kept.
            List<UserKeyBeans> lstKey = new LinkedList<>();
            for (UserKeyBeans key:userKey) {
                if(key.getFormFieldId().equals(pFormFieldId)) {
                    lstKey.add(key);
                }
            }

            // No key, or a single key with no dataId, yields an empty list without querying
            // enterprises.
            if (lstKey.size() == 0) {
                return Collections.emptyList();
            }
            if (lstKey.size() == 1 && lstKey.get(0).getDataId() == null) {
                return Collections.emptyList();
            }

            // Each dataId becomes a string so it can be compared with serverPK; keys with dataId
            // 12 and 40 give serverPK IN ('12', '40').
            List<String> lstDataId = new LinkedList<>();
            for (UserKeyBeans key : lstKey) {
                lstDataId.add(String.valueOf(key.getDataId()));
            }
            where.and();
            where.in("serverPK", lstDataId);

            // Results come back sorted by name, ascending.
            queryBuilder.orderBy("name", true);

            return queryBuilder.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
