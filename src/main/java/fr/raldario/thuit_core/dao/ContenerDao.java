/*
 * Data access for ContenerBeans, adding one lookup that lists all of them within a given
 * Environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.ContenerBeans;

import java.util.List;

public interface ContenerDao extends Dao<ContenerBeans> {

    /**
     * Tous les ContenerBeans
     */
    List<ContenerBeans> find(Environment pEnvironment);
}
