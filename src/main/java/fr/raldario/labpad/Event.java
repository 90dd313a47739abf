/*
 * Base of decoded device events: the constructor consumes the payload's leading int and throws
 * IllegalArgumentException unless it equals eventId(), which runs before subclass fields are set.
 */
package fr.raldario.labpad;

import fr.raldario.labpad.utils.ByteReader;

/**
 * Classe parent des événements émis par le labpad
 */
public abstract class Event {

    final byte separator;

    protected Event(byte pSeparator, ByteReader pData){
        this.separator = pSeparator;
        int id = pData.getInt();
        if(eventId() != id){
            throw new IllegalArgumentException();
        }
    }

    protected abstract int eventId();
}
