/*
 * Keeps SamplerPasserelle records in step between the REST server and the local SQL store. create
 * POSTs and update PUTs the given bean, then write the server's reply locally with the SQL DAO's
 * create or update. find GETs by sampler key and stores the result through saveByServerPK. Every
 * call runs as a RestMethod inside tryThis and reads the reply as
 * ListResponse<SamplerPasserelleBeans> through getClazz, using only the first returned bean.
 * delete throws UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.dao.SamplerPasserelleDao;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class SamplerPasserelleDaoImpl extends AbstractDao implements SamplerPasserelleDao {
    public SamplerPasserelleDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * The server's copy, not pBean, is inserted locally with the SQL create, so the local row
     * holds whatever the server filled in. An empty reply makes get(0) throw
     * IndexOutOfBoundsException.
     */
    @Override
    public SamplerPasserelleBeans create(final Environment pEnvironment, final SamplerPasserelleBeans pBean) {
        return tryThis(new RestMethod<SamplerPasserelleBeans>() {
            @Override
            public SamplerPasserelleBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                ListResponse<SamplerPasserelleBeans> listResponse = exchange(pEnvironment, HttpMethod.POST, "samplerPasserelle", urlVariables, pBean);
                fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl(mContext);
                return daoImpl.create(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    /**
     * pPK is a sampler key, not this record's own key: it fills {samplerPk} in
     * samplerPasserelle/sampler/, and the first bean returned for that sampler is stored and
     * returned.
     */
    @Override
    public SamplerPasserelleBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<SamplerPasserelleBeans>() {
            @Override
            public SamplerPasserelleBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("samplerPk", pPK);
                ListResponse<SamplerPasserelleBeans> response = exchange(pEnvironment, HttpMethod.GET, "samplerPasserelle/sampler/{samplerPk}", urlVariables);
                fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl samplerPasserelleDaoImpl = new fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl(mContext);
                return samplerPasserelleDaoImpl.saveByServerPK(pEnvironment, response.getBeans().get(0));
            }
        });
    }

    /**
     * pBean must already hold a server key, which fills {stringPk}. The server's reply, not pBean,
     * is written locally through the SQL update, and an empty reply makes get(0) throw.
     */
    @Override
    public SamplerPasserelleBeans update(final Environment pEnvironment, final SamplerPasserelleBeans pBean) {
        return tryThis(new RestMethod<SamplerPasserelleBeans>() {
            @Override
            public SamplerPasserelleBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("stringPk", pBean.getServerPK());
                ListResponse<SamplerPasserelleBeans> listResponse = exchange(pEnvironment, HttpMethod.PUT, "samplerPasserelle/{stringPk}", urlVariables, pBean);
                fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.SamplerPasserelleDaoImpl(mContext);
                return daoImpl.update(pEnvironment, listResponse.getBeans().get(0));
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, SamplerPasserelleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<SamplerPasserelleBeans>>() {
        };
    }
}
