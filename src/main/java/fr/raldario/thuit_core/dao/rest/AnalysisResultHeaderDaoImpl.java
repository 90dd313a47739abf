/*
 * Downloads a sampler's analysis result headers from the REST server and stores them locally
 * through the sql AnalysisResultHeaderDaoImpl. Find, create, update and delete of a single bean
 * throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.AnalysisResultHeaderDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class AnalysisResultHeaderDaoImpl extends AbstractDao
        implements AnalysisResultHeaderDao {

    public AnalysisResultHeaderDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public AnalysisResultHeaderBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AnalysisResultHeaderBeans create(Environment pEnvironment, AnalysisResultHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AnalysisResultHeaderBeans update(Environment pEnvironment, AnalysisResultHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, AnalysisResultHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * GETs analysisResultHeader/sampler/{samplerPK} inside tryThis and returns the result of the
     * sql saveByServerPK on the received list, not the response list itself.
     */
    public List<AnalysisResultHeaderBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        return tryThis(new RestMethod<List<AnalysisResultHeaderBeans>>() {
            @Override
            public List<AnalysisResultHeaderBeans> execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                // The map key must be spelled like the {samplerPK} placeholder in the path.
                vUriVars.put("samplerPK", pSamplerPK);

                // Qualifying with AnalysisResultHeaderDaoImpl.this names the outer DAO's exchange
                // explicitly from inside the anonymous RestMethod.
                ListResponse<AnalysisResultHeaderBeans> vRet =
                        AnalysisResultHeaderDaoImpl.this.exchange(pEnvironment, HttpMethod.GET, "analysisResultHeader/sampler/{samplerPK}", vUriVars);

                return new fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl(mContext)
                        .saveByServerPK(pEnvironment,vRet.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<AnalysisResultHeaderBeans>>() {
        };
    }
}
