/*
 * Data access for VehicleBeans, adding a find that lists all of them within a given Environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.VehicleBeans;

import java.util.List;

public interface VehicleDao extends Dao<VehicleBeans> {

    /**
     * Tous les VehicleBeans
     */
    List<VehicleBeans> find(Environment pEnvironment);
}
