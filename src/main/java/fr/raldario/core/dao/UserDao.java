/*
 * Dao for UserBeans that adds connect, whose only argument is the Environment and which returns a
 * UserBeans.
 */
package fr.raldario.core.dao;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.environment.Environment;

public interface UserDao extends Dao<UserBeans> {

    /**
     * Connexion de l'utilisateur de l'environnement
     */
    UserBeans connect(Environment pEnvironment);
}
