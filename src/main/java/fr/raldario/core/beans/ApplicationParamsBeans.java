/*
 * Abstract ORMLite-mapped holder for application settings: a log level, a login delay and a
 * maximum number of login attempts. Each value is stored in the column named by the matching
 * public constant, and the getters and setters only read and write the fields.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import fr.raldario.core.log.LogLevel;

/**
 * Bean pour les paramètres de l'application
 */
@SuppressWarnings("serial")
public abstract class ApplicationParamsBeans extends AbstractBeans {

    public static final String COLUMN_LOGIN_DELAY = "loginDelay";
    public static final String COLUMN_LOGIN_QUANTITY_MAX = "loginQuantityMax";
    /**
     * The log level field uses DataType.ENUM_INTEGER, so it is stored as the enum's ordinal and
     * reordering the LogLevel constants would change how saved rows read back.
     */
    public static final String COLUMN_LOGLEVEL = "loglevel";
    /**
     * Niveau de log
     */
    @DatabaseField(columnName = COLUMN_LOGLEVEL, dataType = DataType.ENUM_INTEGER)
    private LogLevel logLevel;
    /**
     * Délai de login
     */
    @DatabaseField(columnName = COLUMN_LOGIN_DELAY)
    private int loginDelay;
    /**
     * Nombre maximum d'essais de connexion
     */
    @DatabaseField(columnName = COLUMN_LOGIN_QUANTITY_MAX)
    private int loginQuantityMax;

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(final LogLevel pLogLevel) {
        this.logLevel = pLogLevel;
    }

    /**
     * Both login settings are primitive ints, so a value that was never set reads as 0 rather than
     * null.
     */
    public int getLoginDelay() {
        return loginDelay;
    }

    public void setLoginDelay(final int loginDelay) {
        this.loginDelay = loginDelay;
    }

    public int getLoginQuantityMax() {
        return loginQuantityMax;
    }

    public void setLoginQuantityMax(final int loginQuantityMax) {
        this.loginQuantityMax = loginQuantityMax;
    }
}
