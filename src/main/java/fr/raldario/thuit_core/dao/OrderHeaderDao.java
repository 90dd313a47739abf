/*
 * Data access for OrderHeaderBeans, adding a lookup of the headers that belong to one sampler,
 * identified by the key string pSamplerPK, within an Environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;

import java.util.List;

public interface OrderHeaderDao extends Dao<OrderHeaderBeans> {

    /**
     * Les OrderHeaderBeans d'un préleveur
     */
    List<OrderHeaderBeans> findBySampler(Environment pEnvironment, String pSamplerPK);
}
