package fr.raldario.core.beans.provider;

/**
 * Date and time of day, to the second, in UTC (ISO 8601), e.g. "2024-03-12T08:30:00Z".
 */
public class DateTimeSerializer extends AbstractDateSerializer {

    @Override
    protected String getFormat() {
        return "yyyy-MM-dd'T'HH:mm:ss'Z'";
    }
}
