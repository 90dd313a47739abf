package fr.raldario.thuit_core.dao;

import fr.raldario.core.dao.Dao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.RacingBeans;

import java.util.List;

public interface RacingDao extends Dao<RacingBeans> {

    /**
     * Tous les RacingBeans
     */
    List<RacingBeans> find(Environment pEnvironment);

    /**
     * Les RacingBeans d'un type
     */
    List<RacingBeans> findByType(Environment pEnvironment, Long pType);

    /**
     * Recherche par clé serveur
     */
    RacingBeans findByServerPK(Environment pEnvironment, String pPK);
}
