package fr.raldario.core.dao;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.dao.environment.Environment;

/**
 * Accès commun à un type de bean, en base locale (sql) ou sur le serveur (rest).
 *
 * @param <T> le bean géré
 */
public interface Dao<T extends AbstractBeans> {

    /**
     * Recherche d'un bean à partir de sa clé
     */
    T find(Environment pEnvironment, String pPK);

    /**
     * Création d'un bean
     */
    T create(Environment pEnvironment, T pBean);

    /**
     * Mise à jour d'un bean
     */
    T update(Environment pEnvironment, T pBean);

    /**
     * Suppression d'un bean ; retourne le nombre de lignes supprimées
     */
    int delete(Environment pEnvironment, T pBean);
}
