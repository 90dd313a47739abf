/*
 * Fetches the comments attached to one sampler from the server and saves them through the SQL
 * EntityCommentDaoImpl, returning that DAO's result. The class is marked @Deprecated. Its
 * single-record operations throw UnsupportedOperationException, and only findBySampler does remote
 * work.
 */
package fr.raldario.core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.EntityCommentBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.EntityCommentDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

@Deprecated
public class EntityCommentDaoImpl extends AbstractDao implements EntityCommentDao {

    public EntityCommentDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Anonymous subclass that keeps ListResponse<EntityCommentBeans> as a runtime type.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EntityCommentBeans>>() {
        };
    }

    @Override
    public EntityCommentBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityCommentBeans create(Environment pEnvironment, EntityCommentBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityCommentBeans update(Environment pEnvironment, EntityCommentBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EntityCommentBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * The sampler key goes into {samplerPK}, so key ab12 requests entityComment/sampler/ab12. The
     * GET runs inside tryThis, and its response beans pass to saveByServerPK before anything is
     * returned.
     */
    public List<EntityCommentBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {

        return tryThis(new AbstractDao.RestMethod<List<EntityCommentBeans>>() {
            @Override
            public List<EntityCommentBeans> execute() throws DaoException {

                Map<String, Object> vars = new HashMap<String, Object>();
                vars.put("samplerPK", pSamplerPK);
                ListResponse<EntityCommentBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "entityComment/sampler/{samplerPK}", vars);
                // The SQL class is named in full because it shares this class's simple name in
                // another package.
                return new fr.raldario.core.dao.sql.EntityCommentDaoImpl(mContext).saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });

    }

}
