/*
 * Synchronises appointments between the REST server and the local database, running each request
 * inside a RestMethod given to tryThis. Reads and writes hand the server's answer to the sql
 * AppointmentDaoImpl, while delete only calls the server. Writes send the local bean; merge then
 * copies the locally owned fields (error state, message, over flag, status, prescription link and
 * upload flag) onto the server's returned bean before the local update. Sampler lookups first pull
 * the sampler's appointments from the server in pages of 50, saving each page, then answer the
 * query from the local database.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.AppointmentDao;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class AppointmentDaoImpl extends AbstractDao implements AppointmentDao {

    public AppointmentDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Fetches one appointment by server key and saves it locally, returning the result of the sql
     * saveByServerPK; an empty response list makes get(0) throw IndexOutOfBoundsException.
     */
    @Override
    public AppointmentBeans find(final Environment pEnvironment, final String pPK) {
        return tryThis(new RestMethod<AppointmentBeans>() {
            @Override
            public AppointmentBeans execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                // Key spelled stringPk to match this template; the write methods use stringPK with
                // their own templates.
                vUriVars.put("stringPk", pPK);

                ListResponse<AppointmentBeans> vRet =
                        exchange(pEnvironment, HttpMethod.GET, "appointment/{stringPk}", vUriVars);

                return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext)
                        .saveByServerPK(pEnvironment,vRet.getBeans().get(0));
            }
        });
    }

    /**
     * Envoie un AppointmentBeans non synchronisé au serveur (création s'il n'a pas
     * de clé serveur, mise à jour sinon), puis met à jour la base locale.
     */
    public AppointmentBeans save(final Environment pEnvironment, final AppointmentBeans pBean) throws DaoException {

        // An already synchronised bean is returned as is, with no request and no local write.
        if (pBean.isSync())
            return pBean;

        return tryThis(new RestMethod<AppointmentBeans>() {
            @Override
            public AppointmentBeans execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                AppointmentBeans vBean = pBean;

                try {
                    ListResponse<AppointmentBeans> vRet;
                    // No server key means the server has never stored it, so POST creates it;
                    // otherwise PUT updates the record at its key.
                    if (vBean.getServerPK() == null) {
                        vRet = exchange(pEnvironment, HttpMethod.POST, "appointment", vUriVars, vBean);
                    } else {
                        vUriVars.put("stringPK", vBean.getServerPK());
                        vRet = exchange(pEnvironment, HttpMethod.PUT, "appointment/{stringPK}", vUriVars, vBean);
                    }
                    vBean = merge(vRet.getBeans().get(0),vBean);
                    // Only reached when the server accepted the write, so a failed request never
                    // marks the bean synchronised.
                    vBean.setSync(true);
                } catch (HttpStatusCodeException vExc) {
                    // 400 and 500 answers are wrapped in the checked DaoException; any other HTTP
                    // status error is rethrown unchanged.
                    if (vExc.getStatusCode() == HttpStatus.BAD_REQUEST || vExc.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                        throw new DaoException(vExc);
                    } else {
                        throw vExc;
                    }
                }

                // The merged server bean, not pBean, is written locally and returned.
                return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext).update(pEnvironment, vBean);

            }
        });
    }

    @Override
    public AppointmentBeans create(final Environment pEnvironment, final AppointmentBeans pBean) {
        return tryThis(new RestMethod<AppointmentBeans>() {
            @Override
            public AppointmentBeans execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                ListResponse<AppointmentBeans> vRet =
                    exchange(pEnvironment, HttpMethod.POST, "appointment", vUriVars, pBean);

                AppointmentBeans vBean = merge(vRet.getBeans().get(0),pBean);

                return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext).update(pEnvironment, vBean);
            }
        });
    }

    @Override
    public AppointmentBeans update(final Environment pEnvironment, final AppointmentBeans pBean) {
        return tryThis(new RestMethod<AppointmentBeans>() {
            @Override
            public AppointmentBeans execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                vUriVars.put("stringPK", pBean.getServerPK());
                ListResponse<AppointmentBeans> vRet =
                        exchange(pEnvironment, HttpMethod.PUT, "appointment/{stringPK}", vUriVars, pBean);

                AppointmentBeans vBean = merge(vRet.getBeans().get(0), pBean);

                return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext).update(pEnvironment, vBean);

            }
        });
    }

    /**
     * Starts from the server's bean, overwrites only the fields the device owns and returns that
     * same server object. Both beans must carry a prescription, since its fields are read and set
     * without a null check.
     */
    public AppointmentBeans merge(AppointmentBeans pServer, AppointmentBeans pLocal) {
        // Informations de l'appointmentBeans
        pServer.setError(pLocal.isError());          // mettre en erreur l'appointmentBeans

        pServer.setErrorMessage(pLocal.getErrorMessage());   // le message en cas d'erreur ou d'avertissement

        pServer.setOver(pLocal.isOver());                              // Permet de marquer le cet appointmentBeans sur le serveur

        pServer.setStatus(pLocal.getStatus());

        // Mise à jour des informations de la prescription
        PrescriptionBeans vPrescriptionServer = pServer.getPrescription();
        PrescriptionBeans vPrescriptionLocal = pLocal.getPrescription();
        vPrescriptionServer.setLink(vPrescriptionLocal.getLink());
        vPrescriptionServer.setUploaded(vPrescriptionLocal.isUploaded());    // le fichier a été upload

        return pServer;
    }

    @Override
    public int delete(final Environment pEnvironment, final AppointmentBeans pBean) {
        // Sends DELETE straight through the template with Void as the response type, so no body is
        // read.
        tryThis(new RestMethod<Void>() {
            @Override
            public Void execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                vUriVars.put("stringPK", pBean.getServerPK());
                getTemplate(pEnvironment)
                        .exchange(getUrl(pEnvironment, "appointment/{stringPK}"), HttpMethod.DELETE,
                                getEntity(pEnvironment),Void.class, vUriVars);

                return null;
            }
        });
        // The count is the constant 0; no number of deleted rows comes back from the server, and
        // the local row isn't touched here.
        return 0;
    }

    /**
     * Récupère un seul AppointmentBeans à partir d'une version et de données encodées,
     * puis l'enregistre dans la base locale.
     */
    public AppointmentBeans findByInfPat(final Environment pEnvironment, final String pVersion,
                                         String pData) throws DaoException {

        return tryThis(new RestMethod<AppointmentBeans>() {
            @Override
            public AppointmentBeans execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                vUriVars.put("version", pVersion);

                try {
                    // Only pData is URL-encoded before going into the path; every Java runtime
                    // must support UTF-8, so the catch exists only for the checked exception.
                    vUriVars.put("data", URLEncoder.encode(pData,"UTF-8"));
                }catch (UnsupportedEncodingException vExc){
                    throw new DaoException(vExc);
                }

                ListResponse<AppointmentBeans> vRet =
                        exchange(pEnvironment, HttpMethod.GET, "appointment/infpat/{version}/{data}", vUriVars);

                return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext)
                        .saveByServerPK(pEnvironment, vRet.getBeans().get(0));
            }
        });
    }

    /**
     * Rapatrie dans la base locale les AppointmentBeans du préleveur,
     * par lots de 50.
     */
    public void findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        tryThis(new RestMethod<Void>() {
            @Override
            public Void execute() throws DaoException {

                Map<String, Object> vUriVars = new HashMap<>();

                vUriVars.put("samplerID", pSamplerPK);

                // Only samplerID is put in the map; 50 is passed alongside the template that
                // carries {position} and {quantity}.
                exchange(pEnvironment, HttpMethod.GET, "appointment/sampler/{samplerID}?position={position}&quantity={quantity}",
                        vUriVars, 50, new LimitHandler<AppointmentBeans>() {
                    @Override
                    public void publish(final ListResponse<AppointmentBeans> pListResponse) throws DaoException {
                        // Each page is saved as soon as publish receives it, so a failure on a
                        // later page keeps the pages already stored.
                        new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext)
                                .saveByServerPK(pEnvironment, pListResponse.getBeans());
                    }
                });

                return null;
            }
        });
    }

    @Override
    public List<AppointmentBeans> findBySampler(Environment pEnvironment,
                                                final String pSamplerPK,
                                                final String pEstablishmentSamplerPk,
                                                Date pDate) throws DaoException {

        // remplissage de la base SQL
        this.findBySampler(pEnvironment, pSamplerPK);

        // The server fetch above filters by sampler only; establishment key and date are applied
        // only by this local query.
        return new fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl(mContext)
                .findBySampler(pEnvironment, pSamplerPK, pEstablishmentSamplerPk, pDate);

    }

    @Override
    protected ParameterizedTypeReference<ListResponse<AppointmentBeans>> getClazz() {
        return new ParameterizedTypeReference<ListResponse<AppointmentBeans>>() {
        };
    }
}
