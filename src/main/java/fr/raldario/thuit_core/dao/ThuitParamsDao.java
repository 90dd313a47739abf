/*
 * Data access for ThuitParamsBeans, adding a find that returns a single settings bean, not a list,
 * for an Environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

public interface ThuitParamsDao extends Dao<ThuitParamsBeans> {

    /**
     * Les paramètres en cours
     */
    ThuitParamsBeans find(Environment pEnvironment);
}
