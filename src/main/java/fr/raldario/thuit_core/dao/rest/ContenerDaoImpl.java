/*
 * Pulls the complete container list from the server endpoint contener and passes it to the SQL
 * ContenerDaoImpl, so the REST call and the local save happen in one step inside tryThis. Every
 * other CRUD entry point throws UnsupportedOperationException, which makes find(Environment) the
 * only working method apart from the type token.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.dao.ContenerDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class ContenerDaoImpl extends AbstractDao implements ContenerDao {

    public ContenerDaoImpl(Context pContext) {
        super(pContext);
    }

    // region interface
    // region find
    @Override
    public ContenerBeans find(Environment pEnvironment, String pPK) {
        // Containers are obtained only as a whole list through find(Environment); a lookup by a
        // single key is not offered here.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the result of the SQL DAO's saveByServerPK rather than the raw server list, so
     * callers receive the beans as stored locally.
     */
    @Override
    public List<ContenerBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<ContenerBeans>>() {
            @Override
            public List<ContenerBeans> execute() throws DaoException {
                List<ContenerBeans> contener = ContenerDaoImpl.this.<ContenerBeans>exchange(pEnvironment, HttpMethod.GET, "contener").getBeans();
                // The SQL DAO shares this class's simple name, so it is fully qualified, and it is
                // built on this DAO's mContext each time the method runs.
                fr.raldario.thuit_core.dao.sql.ContenerDaoImpl dao = new fr.raldario.thuit_core.dao.sql.ContenerDaoImpl(ContenerDaoImpl.this.mContext);
                return dao.saveByServerPK(pEnvironment, contener);
            }
        });
    }
    // endregion

    // region create
    @Override
    public ContenerBeans create(Environment pEnvironment, ContenerBeans pBean) {
        throw new UnsupportedOperationException();
    }
    // endregion

    // region update
    @Override
    public ContenerBeans update(Environment pEnvironment, ContenerBeans pBean) {
        throw new UnsupportedOperationException();
    }
    // endregion

    // region delete
    @Override
    public int delete(Environment pEnvironment, ContenerBeans pBean) {
        throw new UnsupportedOperationException();
    }
    // endregion
    // endregion

    // region java
    @Override
    protected ParameterizedTypeReference getClazz() {
        // Type token for ListResponse<ContenerBeans>, kept at runtime by the anonymous subclass.
        return new ParameterizedTypeReference<ListResponse<ContenerBeans>>() {
        };
    }
    // endregion
}
