/*
 * Reads a JSON array of facts and wraps each one in a new attachment bean, undoing the shape
 * written by AppointmentAttachmentSerializer.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import fr.raldario.core.beans.FactBeans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Lit une liste de faits et enveloppe chacun dans une pièce jointe.
 */
class AppointmentAttachmentDeserializer extends JsonDeserializer<Collection<AppointmentAttachmentBeans>>
{

    /**
     * The anonymous subclass keeps the element type at runtime, so Jackson builds FactBeans
     * elements instead of generic maps.
     */
    static final TypeReference<Collection<FactBeans>> listType = new TypeReference<Collection<FactBeans>>()
    {
    };

    @Override
    public Collection<AppointmentAttachmentBeans> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        final Collection<FactBeans> facts = p.readValueAs(listType);
        // One attachment per fact, in the same order: three facts give three attachments.
        final Collection<AppointmentAttachmentBeans> appointmentAttachments = new ArrayList<AppointmentAttachmentBeans>(facts.size());
        for (FactBeans fact : facts)
        {
            // Only the fact is set here; the appointment stays null and the id 0, so the
            // appointment must be set before storing because that column is non-null.
            final AppointmentAttachmentBeans appointmentAttachment = new AppointmentAttachmentBeans();
            appointmentAttachment.setFact(fact);
            appointmentAttachments.add(appointmentAttachment);
        }
        return appointmentAttachments;
    }
}
