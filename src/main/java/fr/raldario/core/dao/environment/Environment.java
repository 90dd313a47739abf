/*
 * Read-only contract for a user's session settings, passed to every DAO call; it extends
 * Serializable so implementations can be serialized with their field values.
 */
package fr.raldario.core.dao.environment;

import fr.raldario.core.beans.ApplicationParamsBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.log.LogLevel;

import java.io.Serializable;

public interface Environment extends Serializable {

    String getUrl();

    String getApi();

    Long getRootApplication();

    Long getLang();

    String getClient();

    UserBeans getUser();

    String getPassword();

    int getVersion();

    ApplicationParamsBeans getParams();

    LogLevel getLogLevel();
}
