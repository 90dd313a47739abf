package fr.raldario.core.log;

/**
 * Log levels, from the most verbose to the most severe. Logger writes a message only when its
 * level is at least the environment's level. Stored in the database as the ordinal.
 */
public enum LogLevel {
    DEBUG(0),
    INFO(1),
    WARNING(2),
    ERROR(3);

    private final int mLevel;

    LogLevel(final int pLevel) {
        mLevel = pLevel;
    }

    public int getLevel() {
        return mLevel;
    }
}
