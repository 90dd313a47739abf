/*
 * Fetches establishment samples from the REST server and copies each result into the local SQL
 * store before handing it back. Every read builds a map of URL variables and runs a GET through
 * exchange inside a RestMethod passed to tryThis. It then gives the beans to the SQL
 * EstablishmentSampleDaoImpl's saveByServerPK, whose return value becomes the method's result.
 * getClazz tells the base class to read every response body as a ListResponse of
 * EstablishmentSampleBeans. Create, update and delete are not offered here and throw
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.dao.EstablishmentSampleDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class EstablishmentSampleDaoImpl extends AbstractDao implements EstablishmentSampleDao {
    public EstablishmentSampleDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Declared as an anonymous subclass so that the generic type
     * ListResponse<EstablishmentSampleBeans> is still known at runtime when the base class reads
     * each reply.
     */
    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EstablishmentSampleBeans>>() {
        };
    }

    @Override
    public EstablishmentSampleBeans create(Environment pEnvironment, EstablishmentSampleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks up one sample by its key, which fills the {stringPk} placeholder of the path. The
     * response must hold at least one bean: only the first is kept, and get(0) throws
     * IndexOutOfBoundsException on an empty list.
     */
    @Override
    public EstablishmentSampleBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<EstablishmentSampleBeans>() {
            @Override
            public EstablishmentSampleBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("stringPk", pPK);
                ListResponse<EstablishmentSampleBeans> response = exchange(pEnvironment, HttpMethod.GET, "establishmentSample/{stringPk}", urlVariables);
                fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    @Override
    public EstablishmentSampleBeans update(Environment pEnvironment, EstablishmentSampleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, EstablishmentSampleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Downloads the whole collection with no URL variables, though the empty map is still passed
     * so the same exchange overload is used. The list overload of saveByServerPK stores all
     * returned beans, and its result is what the caller gets.
     */
    @Override
    public List<EstablishmentSampleBeans> findCollector(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<EstablishmentSampleBeans>>() {
            @Override
            public List<EstablishmentSampleBeans> execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                ListResponse<EstablishmentSampleBeans> response = exchange(pEnvironment, HttpMethod.GET, "establishmentSample", urlVariables);
                fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    /**
     * Follows the same flow as findCollector, but the server filters by the sampler id placed in
     * {samplerId}.
     */
    @Override
    public List<EstablishmentSampleBeans> findByAlternateSampler(final Environment pEnvironment, final Long pSamplerId) throws DaoException {
        return tryThis(new RestMethod<List<EstablishmentSampleBeans>>() {
            @Override
            public List<EstablishmentSampleBeans> execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("samplerId", pSamplerId);
                ListResponse<EstablishmentSampleBeans> response = exchange(pEnvironment, HttpMethod.GET, "establishmentSample/alternateSampler/{samplerId}", urlVariables);
                fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }
}
