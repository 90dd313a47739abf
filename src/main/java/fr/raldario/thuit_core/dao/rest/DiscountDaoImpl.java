/*
 * Fetches the discounts linked to a given key from the server and stores them through the SQL
 * DiscountDaoImpl, returning the beans that the local save yields. Only findByVpPk is served:
 * single-key find, create, update and delete throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.dao.DiscountDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class DiscountDaoImpl extends AbstractDao implements DiscountDao {

    public DiscountDaoImpl(Context pContext) {
        super(pContext);
    }

    // region interface
    // region find
    @Override
    public DiscountBeans find(Environment pEnvironment, String pPK) {
        // Discounts are looked up by the linked key through findByVpPk, never by their own key.
        throw new UnsupportedOperationException();
    }

    /**
     * The caller's pVpPk fills the externalPk URI variable, so a key such as "A1" becomes GET
     * discount/A1. The whole response list, including an empty one, is handed to the SQL DAO's
     * saveByServerPK, and its result is returned.
     */
    @Override
    public List<DiscountBeans> findByVpPk(final Environment pEnvironment, final String pVpPk) throws DaoException {
        return tryThis(new RestMethod<List<DiscountBeans>>() {
            @Override
            public List<DiscountBeans> execute() throws DaoException {
                Map<String, Object> uriVariables = new HashMap<String, Object>();
                uriVariables.put("externalPk", pVpPk);
                ListResponse<DiscountBeans> reponse = DiscountDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "discount/{externalPk}", uriVariables);
                // The SQL DAO has the same simple name as this class, so it is fully qualified; it
                // is created on this DAO's mContext for each call.
                fr.raldario.thuit_core.dao.sql.DiscountDaoImpl baseDao = new fr.raldario.thuit_core.dao.sql.DiscountDaoImpl(DiscountDaoImpl.this.mContext);
                return baseDao.saveByServerPK(pEnvironment, reponse.getBeans());
            }
        });
    }
    // endregion

    // region create
    @Override
    public DiscountBeans create(Environment pEnvironment, DiscountBeans pBean) {
        throw new UnsupportedOperationException();
    }
    // endregion

    // region update
    @Override
    public DiscountBeans update(Environment pEnvironment, DiscountBeans pBean) {
        throw new UnsupportedOperationException();
    }
    // endregion

    // region delete
    @Override
    public int delete(Environment pEnvironment, DiscountBeans pBean) {
        throw new UnsupportedOperationException();
    }
    // endregion
    // endregion

    // region java
    @Override
    protected ParameterizedTypeReference getClazz() {
        // Type token for ListResponse<DiscountBeans>; the anonymous subclass keeps the generic
        // type at runtime.
        return new ParameterizedTypeReference<ListResponse<DiscountBeans>>() {
        };
    }
    // endregion
}
