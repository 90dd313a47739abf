/*
 * Sends new order headers to the REST server and pulls a sampler's orders down, keeping the local
 * SQL copy in step. Each call runs its request inside a RestMethod given to tryThis. It hands the
 * server's beans to the SQL OrderHeaderDaoImpl, whose result is returned. getClazz makes the base
 * class read every reply as a ListResponse of OrderHeaderBeans. Find, update and delete throw
 * UnsupportedOperationException.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.dao.OrderHeaderDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class OrderHeaderDaoImpl extends AbstractDao implements OrderHeaderDao {
    public OrderHeaderDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Posts pBean as the request body to "order" and stores the first bean the server sends back,
     * not pBean itself. An empty reply makes get(0) throw IndexOutOfBoundsException.
     */
    @Override
    public OrderHeaderBeans create(final Environment pEnvironment, final OrderHeaderBeans pBean) {
        return tryThis(new RestMethod<OrderHeaderBeans>() {
            @Override
            public OrderHeaderBeans execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                ListResponse<OrderHeaderBeans> listResponse = exchange(pEnvironment, HttpMethod.POST, "order", urlVariables, pBean);
                OrderHeaderBeans savedOrderHeaderBeans = listResponse.getBeans().get(0);
                // The sync flag is set on the server's copy before the local save, so the row
                // written by save carries it. pBean is left untouched.
                savedOrderHeaderBeans.setSync(true);
                fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl(mContext);
                return daoImpl.save(pEnvironment, savedOrderHeaderBeans);
            }
        });
    }

    /**
     * Fetches the orders for one sampler, whose key fills {samplerPK}. Unlike create, this stores
     * all returned beans through the list overload of saveByServerPK rather than through save.
     */
    @Override
    public List<OrderHeaderBeans> findBySampler(final Environment pEnvironment, final String pSamplerPK) throws DaoException {
        return tryThis(new RestMethod<List<OrderHeaderBeans>>() {
            @Override
            public List<OrderHeaderBeans> execute() throws DaoException {
                Map<String, Object> urlVariables = new HashMap<String, Object>();
                urlVariables.put("samplerPK", pSamplerPK);
                ListResponse<OrderHeaderBeans> listResponse = exchange(pEnvironment, HttpMethod.GET, "order/sampler/{samplerPK}", urlVariables);
                fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl daoImpl = new fr.raldario.thuit_core.dao.sql.OrderHeaderDaoImpl(mContext);
                return daoImpl.saveByServerPK(pEnvironment, listResponse.getBeans());
            }
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<OrderHeaderBeans>>() {
        };
    }

    @Override
    public OrderHeaderBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public OrderHeaderBeans update(Environment pEnvironment, OrderHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, OrderHeaderBeans pBean) {
        throw new UnsupportedOperationException();
    }
}
