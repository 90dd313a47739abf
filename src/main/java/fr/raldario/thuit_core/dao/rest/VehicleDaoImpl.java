/*
 * Fetches the full vehicle list from the REST service with a GET on vehicle. It stores the list
 * through the SQL VehicleDaoImpl's saveByServerPK and returns what that call returns. Lookup by
 * key, create, update and delete all throw UnsupportedOperationException, so vehicles can only be
 * read through this class, never changed.
 */
package fr.raldario.thuit_core.dao.rest;

import android.content.Context;

import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.rest.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.VehicleBeans;
import fr.raldario.thuit_core.dao.VehicleDao;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class VehicleDaoImpl extends AbstractDao implements VehicleDao {

    public VehicleDaoImpl(Context pContext) {
        super(pContext);
    }

    @Override
    public VehicleBeans find(Environment pEnvironment, String pPK) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<VehicleBeans> find(final Environment pEnvironment) throws DaoException {
        return tryThis(new RestMethod<List<VehicleBeans>>() {

            @Override
            public List<VehicleBeans> execute() throws DaoException {
                // No path variables are needed, so the three-argument exchange overload is used.
                ListResponse<VehicleBeans> response = exchange(
                        pEnvironment,
                        HttpMethod.GET,
                        "vehicle");

                // The whole response list is saved, not just its first bean.
                fr.raldario.thuit_core.dao.sql.VehicleDaoImpl vehicleDao = new fr.raldario.thuit_core.dao.sql.VehicleDaoImpl(mContext);
                return vehicleDao.saveByServerPK(pEnvironment, response.getBeans());
            }
        });
    }

    @Override
    public VehicleBeans create(Environment pEnvironment, VehicleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VehicleBeans update(Environment pEnvironment, VehicleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Environment pEnvironment, VehicleBeans pBean) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        // The anonymous subclass keeps ListResponse<VehicleBeans> as the runtime type argument.
        return new ParameterizedTypeReference<ListResponse<VehicleBeans>>() {};
    }
}
