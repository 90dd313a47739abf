package fr.raldario.core.dao;

import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.dao.environment.Environment;

/**
 * Date de dernière synchronisation de chaque adresse du serveur
 */
public interface SynchronizeDao {

    /**
     * Recherche par identifiant local
     */
    Synchronize find(Environment pEnvironment, int pId);

    /**
     * Recherche par adresse synchronisée
     */
    Synchronize findByUrl(Environment pEnvironment, String pUrl);

    /**
     * Création ou mise à jour
     */
    Synchronize save(Environment pEnvironment, Synchronize pBean);
}
