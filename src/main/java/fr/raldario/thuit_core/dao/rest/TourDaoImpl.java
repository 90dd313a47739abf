/*
 * Reads, creates and updates tours through the REST service and writes every server reply into the
 * local SQL TourDaoImpl. The list reads, for all tours or for one racing id, store the whole
 * response with saveByServerPK. Create and update send the bean as the request body and store the
 * first returned bean with the SQL update. save is the syncing entry point: it skips beans already
 * flagged as synced, picks POST or PUT by whether a server key exists, marks the reply as synced
 * and stores it. Lookup by key and delete throw UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.dao.TourDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class TourDaoImpl extends AbstractDao implements TourDao {

    public TourDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public TourBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<TourBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<TourBeans>>() {

            @Override
            public List<TourBeans> execute() throws DaoException {
                // This exchange overload takes no variable map because the path has no
                // placeholders.
                ListResponse<TourBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.GET,
                        "tour");

                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    public List<TourBeans> findForTraction(final Environment pEnvironment, final String pRacingPK) throws DaoException {
        return tryThis(new RestMethod<List<TourBeans>>() {

            @Override
            public List<TourBeans> execute() throws DaoException {
                Map<String, Object> params = new HashMap<>();
                // The racing key fills {racingId}, so "7" gives tour/traction/7.
                params.put("racingId", pRacingPK);

                ListResponse<TourBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.GET,
                        "tour/traction/{racingId}",
                        params);

                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public TourBeans create(final Environment pEnvironment, final TourBeans pBean) {
        return tryThis(new RestMethod<TourBeans>() {

            @Override
            public TourBeans execute() throws DaoException {
                // An empty variable map is still passed because this exchange overload also
                // carries the request body.
                Map<String, Object> params = new HashMap<>();
                ListResponse<TourBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.POST,
                        "tour",
                        params,
                        pBean);

                // The first bean of the reply, not pBean, is written locally with the SQL update.
                // Unlike save, its sync flag is left as the server sent it.
                TourBeans bean = response.getBeans().get(0);

                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.update(pEnvironment, bean);
            }
        });
    }

    @Override
    public TourBeans update(final Environment pEnvironment, final TourBeans pBean) {
        return tryThis(new RestMethod<TourBeans>() {

            @Override
            public TourBeans execute() throws DaoException {
                Map<String, Object> params = new HashMap<>();
                // PUT to tour/{stringPK}, as save sends for a tour the server already holds.
                params.put("stringPK", pBean.getServerPK());
                ListResponse<TourBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.PUT,
                        "tour/{stringPK}",
                        params,
                        pBean);

                // As in create, the first reply bean is stored and returned, and no sync flag is
                // set here.
                TourBeans bean = response.getBeans().get(0);

                fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                return tourDao.update(pEnvironment, bean);
            }
        });
    }

    @Override
    public int delete(Environment pEnvironment, TourBeans pBean) {
        throw new UnsupportedOperationException();
    }

    public TourBeans save(final Environment pEnvironment, final TourBeans pBean) throws DaoException {
        // A bean already flagged as synced is returned as is, with no request and no local write.
        if (pBean.isSync()) {
            return pBean;
        } else {
            return tryThis(new RestMethod<TourBeans>() {

                @Override
                public TourBeans execute() throws DaoException {
                    Map<String, Object> params = new HashMap<>();
                    // savedBean starts as null only for definite assignment. Every catch path
                    // throws, so the local update below runs only with a bean taken from a
                    // successful reply.
                    TourBeans savedBean = null;
                    try {
                        ListResponse<TourBeans> response;
                        // A null server key selects POST to tour. A set key selects PUT to
                        // tour/{stringPK}, so key "42" gives tour/42.
                        if (pBean.getServerPK() == null) {
                            response = exchange(
                                    pEnvironment,
                                    HttpMethod.POST,
                                    "tour",
                                    params,
                                    pBean);
                        } else {
                            params.put("stringPK", pBean.getServerPK());
                            response = exchange(
                                    pEnvironment,
                                    HttpMethod.PUT,
                                    "tour/{stringPK}",
                                    params,
                                    pBean);
                        }

                        savedBean = response.getBeans().get(0);
                        // The reply is flagged as synced before the local write, so a later save
                        // on that bean returns early at the isSync check.
                        savedBean.setSync(true);
                    } catch (HttpStatusCodeException pE) {
                        // Only 400 and 500 replies are turned into DaoException. Any other HTTP
                        // status error is rethrown unchanged as the unchecked
                        // HttpStatusCodeException, so callers can tell the two groups apart by
                        // exception type.
                        if (pE.getStatusCode() == HttpStatus.BAD_REQUEST || pE.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                            throw new DaoException(pE);
                        } else {
                            throw pE;
                        }
                    }

                    fr.raldario.thuit_core.dao.sql.TourDaoImpl tourDao = new fr.raldario.thuit_core.dao.sql.TourDaoImpl(mContext);
                    return tourDao.update(pEnvironment, savedBean);
                }
            });
        }
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // Supplies the runtime generic type ListResponse<TourBeans> through an anonymous
        // ParameterizedTypeReference subclass.
        return new ParameterizedTypeReference<ListResponse<TourBeans>>() {};
    }
}
