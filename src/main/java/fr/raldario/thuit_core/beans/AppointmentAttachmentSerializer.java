/*
 * Writes a collection of attachments as a JSON array that holds only each attachment's fact,
 * leaving out the id and appointment.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Écrit les pièces jointes sous forme d'une liste de leurs faits.
 */
class AppointmentAttachmentSerializer extends JsonSerializer<Collection<AppointmentAttachmentBeans>>
{
    @Override
    public void serialize
            (
                    Collection<AppointmentAttachmentBeans> pValue,
                    JsonGenerator pGen,
                    SerializerProvider pSerializers
            ) throws IOException
    {
        pGen.writeStartArray();
        for (Iterator<AppointmentAttachmentBeans> iterator = pValue.iterator(); iterator.hasNext(); )
        {
            AppointmentAttachmentBeans appointmentAttachment = iterator.next();
            // A separate ObjectMapper turns each fact into text, which is written raw, so the
            // generator adds no separators on its own.
            pGen.writeRaw(new ObjectMapper().writeValueAsString(appointmentAttachment.getFact()));
            // The comma goes only between elements: two attachments give [f1,f2], one gives [f1],
            // and an empty collection gives [].
            if (iterator.hasNext())
            {
                pGen.writeRaw(',');
            }

        }
        pGen.writeEndArray();
    }
}
