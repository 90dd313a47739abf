/*
 * Parses a JSON string into a Date with a pattern that each subclass supplies through getFormat.
 * Text with no zone of its own is read as UTC.
 */
package fr.raldario.core.beans.provider;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class AbstractDateDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jsonparser, DeserializationContext deserializationcontext) throws IOException {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe, and
        // one deserializer instance can be used by many threads.
        SimpleDateFormat fmt = new SimpleDateFormat(this.getFormat());
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strDate = jsonparser.getText();
        try {
            return fmt.parse(strDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The date format of the serializer / unserializer
     *
     * @return The date format
     */
    protected abstract String getFormat();
}
