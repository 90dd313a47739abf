/*
 * Posts a DmdivResult bean to the server and passes the server's echoed copy to the SQL
 * DmdivResultDaoImpl.update, so the local row reflects what the server stored. The other CRUD
 * methods return null or 0.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.dao.DmdivResultDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class DmdivResultDaoImpl extends AbstractDao implements DmdivResultDao {

    public DmdivResultDaoImpl(Context pContext) {
        super(pContext);
    }

    // region interface
    // region create
    @Override
    public DmdivResultBeans create(Environment pEnvironment, DmdivResultBeans pBean) {
        // Sends POST dmdivResult with no URI variables and the bean as the body, inside tryThis.
        return tryThis(() -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> uriVariables = new HashMap<>();
            ListResponse<DmdivResultBeans> response = exchange(pEnvironment, HttpMethod.POST, "dmdivResult", uriVariables, pBean);
            // An empty response list means the server returned nothing to store, so null is
            // returned and the local database is not touched.
            if (response.getBeans().isEmpty()) {
                return null;
            } else {
                // The first returned bean, not the caller's pBean, is given to the SQL DAO's
                // update, and that DAO's result becomes the return value.
                fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl dao = new fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl(mContext);
                return dao.update(pEnvironment, response.getBeans().get(0));
            }
        });
    }
    // endregion

    // region update
    @Override
    public DmdivResultBeans update(Environment pEnvironment, DmdivResultBeans pBean) {
        return null;
    }
    // endregion

    // region delete
    @Override
    public int delete(Environment pEnvironment, DmdivResultBeans pBean) {
        return 0;
    }
    // endregion

    // region find
    @Override
    public DmdivResultBeans find(Environment pEnvironment, String pPK) {
        return null;
    }
    // endregion
    // endregion

    // region java
    @Override
    protected ParameterizedTypeReference getClazz() {
        // Type token for ListResponse<DmdivResultBeans>, kept at runtime by the anonymous
        // subclass.
        return new ParameterizedTypeReference<ListResponse<DmdivResultBeans>>() {
        };
    }
    // endregion
}
