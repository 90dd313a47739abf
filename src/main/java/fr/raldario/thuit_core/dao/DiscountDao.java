/*
 * Discount data access: the generic Dao operations plus a lookup of the discounts attached to a vp
 * key, which may throw DaoException.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.DiscountBeans;

import java.util.List;

public interface DiscountDao extends Dao<DiscountBeans> {

    public List<DiscountBeans> findByVpPk(Environment pEnvironment,String pVpPk) throws DaoException;

}
