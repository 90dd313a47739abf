/*
 * Fetches racing records from the REST server by key, in full, or by type, and writes every result
 * into the local SQL store before returning it. Each lookup runs inside a RestMethod passed to
 * tryThis and builds its path from a template and URL variables. It returns whatever the SQL
 * RacingDaoImpl's saveByServerPK returns for the downloaded beans. Responses are read as
 * ListResponse<RacingBeans> through getClazz. Create, update and delete throw
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.dao.RacingDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class RacingDaoImpl extends AbstractDao implements RacingDao {
    public RacingDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The anonymous subclass keeps ListResponse<RacingBeans> as the runtime type the base class
     * uses to read each reply.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<RacingBeans>>() {
        };
    }

    @Override
    public RacingBeans create(Environment pEnvironment, RacingBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks up a single record whose key fills {stringPk}. Only the first bean is kept, and an
     * empty reply makes get(0) throw IndexOutOfBoundsException.
     */
    @Override
    public RacingBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<RacingBeans>() {
            @Override
            public RacingBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("stringPk", pPK);
                ListResponse<RacingBeans> response = exchange(pEnvironment, HttpMethod.GET, "racing/{stringPk}", urlVariables);
                fr.raldario.thuit_core.dao.sql.RacingDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.RacingDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    /**
     * Fetches the full list using the exchange overload that takes no URL variables, since the
     * "racing" path has no placeholders.
     */
    @Override
    public List<RacingBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<RacingBeans>>() {
            @Override
            public List<RacingBeans> execute() throws DaoException {
                ListResponse<RacingBeans> response = exchange(pEnvironment, HttpMethod.GET, "racing");
                fr.raldario.thuit_core.dao.sql.RacingDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.RacingDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public RacingBeans update(Environment pEnvironment, RacingBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, RacingBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Asks the server to filter by type, with the id filling {typeId}. All returned beans are
     * stored through the list overload of saveByServerPK.
     */
    @Override
    public List<RacingBeans> findByType(final Environment pEnvironment, final Long pTypeId) throws DaoException {
        return tryThis(new RestMethod<List<RacingBeans>>() {
            @Override
            public List<RacingBeans> execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("typeId", pTypeId);
                ListResponse<RacingBeans> response = exchange(pEnvironment, HttpMethod.GET, "racing/type/{typeId}", urlVariables);
                fr.raldario.thuit_core.dao.sql.RacingDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.RacingDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public RacingBeans findByServerPK(Environment pEnvironment, String pPK) throws DaoException {
        return null;
    }
}
