/*
 * Data access for DriverBeans, adding connect, which returns one DriverBeans tied to the given
 * Environment.
 */
package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.DriverBeans;

public interface DriverDao extends Dao<DriverBeans> {

    /**
     * Connexion du chauffeur de l'environnement
     */
    DriverBeans connect(Environment pEnvironment);
}
