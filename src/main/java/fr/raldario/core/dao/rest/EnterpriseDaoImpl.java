/*
 * Reads enterprises from the server, either all of them or only those for one entity type. Each
 * returned list goes to the SQL EnterpriseDaoImpl's saveByServerPK, and its result is what the
 * caller receives. Requests go through the base class's exchange inside tryThis. The single-record
 * operations throw UnsupportedOperationException, so only these two finders do remote work.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.EnterpriseDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class EnterpriseDaoImpl extends AbstractDao implements EnterpriseDao {

    public EnterpriseDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Runtime type token for ListResponse<EnterpriseBeans>, kept by the anonymous subclass.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EnterpriseBeans>>() {
        };
    }

    @Override
    public EnterpriseBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnterpriseBeans create(Environment pEnvironment, EnterpriseBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnterpriseBeans update(Environment pEnvironment, EnterpriseBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EnterpriseBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<EnterpriseBeans> findByEntityType(final Environment pEnvironment, final long pEntityType) {
        return tryThis(new AbstractDao.RestMethod<List<EnterpriseBeans>>() {
            @Override
            public List<EnterpriseBeans> execute() throws DaoException {
                Map<String, Object> vars = new HashMap<String, Object>();
                vars.put("entityType", pEntityType);
                ListResponse<EnterpriseBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "enterprise/entityType/{entityType}", vars);
                return new fr.raldario.core.dao.sql.EnterpriseDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }

    /**
     * Same flow with no path variables; the empty map has nothing to expand in the "enterprise"
     * path.
     */
    public List<EnterpriseBeans> findAll(final Environment pEnvironment) throws DaoException {
        return tryThis(new AbstractDao.RestMethod<List<EnterpriseBeans>>() {
            @Override
            public List<EnterpriseBeans> execute() throws DaoException {
                Map<String, Object> vars = new HashMap<String, Object>();
                ListResponse<EnterpriseBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "enterprise", vars);
                // Both finders persist before returning, so the caller gets the list from the
                // local save rather than the response beans directly.
                return new fr.raldario.core.dao.sql.EnterpriseDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }

}
