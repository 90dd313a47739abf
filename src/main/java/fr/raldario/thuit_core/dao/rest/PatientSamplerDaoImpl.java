/*
 * Downloads the patient samplers linked to the environment's user and saves them locally page by
 * page. findBySampler reads the user's server key from the Environment, then calls the paging
 * overload of exchange with a page size of 200 and a LimitHandler. Each page delivered to publish
 * goes straight to the SQL PatientSamplerDaoImpl's saveByServerPK, so nothing is returned to the
 * caller. Create, find, update and delete all throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.dao.PatientSamplerDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class PatientSamplerDaoImpl extends AbstractDao implements PatientSamplerDao {
    public PatientSamplerDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<PatientSamplerBeans>>() {
        };
    }

    @Override
    public PatientSamplerBeans create(Environment pEnvironment, PatientSamplerBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientSamplerBeans find(final Environment pEnvironment, final String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PatientSamplerBeans update(Environment pEnvironment, PatientSamplerBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, PatientSamplerBeans pBean) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes no sampler argument: the id comes from pEnvironment.getUser(), so a user must be set
     * on the environment first. Results reach the caller only through the local store.
     */
    public void findBySampler(final Environment pEnvironment) throws DaoException {
        tryThis(new RestMethod<Void>() {
            @Override
            public Void execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("samplerId", pEnvironment.getUser().getServerPK());
                // Paged download, 200 entries per page, each page saved locally as it arrives
                exchange(pEnvironment, HttpMethod.GET, "patientSampler/sampler/{samplerId}?position={position}&quantity={quantity}", urlVariables, 200, new LimitHandler<PatientSamplerBeans>() {
                    @Override
                    public void publish(ListResponse<PatientSamplerBeans> listResponse) throws DaoException {
                        // A new SQL DAO is built for each published page, and that page's beans
                        // are saved as soon as it arrives rather than gathered into one list.
                        fr.raldario.thuit_core.dao.sql.PatientSamplerDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.PatientSamplerDaoImpl(mContext);
                        daoImpl.saveByServerPK(pEnvironment, listResponse.getBeans());
                    }
                });
                // The RestMethod is typed Void but must still return a value, so it returns null.
                return null;
            }
        });
    }
}
