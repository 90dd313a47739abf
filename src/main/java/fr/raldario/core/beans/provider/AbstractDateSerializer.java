/*
 * Writes a Date as a JSON string in the subclass's getFormat pattern, in UTC. A serializer and a
 * deserializer with the same pattern round-trip a value to the precision that pattern keeps.
 */
package fr.raldario.core.beans.provider;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class AbstractDateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(final Date aDate, final JsonGenerator aJsonGenerator, final SerializerProvider aSerializerProvider) throws IOException {
        // Built on each call for the same thread-safety reason as in the deserializer.
        final SimpleDateFormat fmt = new SimpleDateFormat(this.getFormat());
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String strDate = fmt.format(aDate);
        aJsonGenerator.writeString(strDate);
    }

    /**
     * The date format of the serializer / unserializer
     *
     * @return The date format
     */
    protected abstract String getFormat();
}
