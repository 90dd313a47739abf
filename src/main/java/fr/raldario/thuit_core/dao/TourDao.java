/*
 * Data access for TourBeans, adding a find that lists all of them within a given Environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.TourBeans;

import java.util.List;

public interface TourDao extends Dao<TourBeans> {

    /**
     * Tous les TourBeans
     */
    List<TourBeans> find(Environment pEnvironment);
}
