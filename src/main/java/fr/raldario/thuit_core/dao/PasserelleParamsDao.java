/*
 * Data access for PasserelleParamsBeans, adding a find that returns a single settings bean, not a
 * list, for an Environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;

public interface PasserelleParamsDao extends Dao<PasserelleParamsBeans> {

    /**
     * Les paramètres en cours
     */
    PasserelleParamsBeans find(Environment pEnvironment);
}
