package fr.raldario.core.beans.provider;

/**
 * Calendar day only, in UTC (ISO 8601), e.g. "1984-03-12".
 */
public class DateSerializer extends AbstractDateSerializer {

    @Override
    protected String getFormat() {
        return "yyyy-MM-dd";
    }
}
