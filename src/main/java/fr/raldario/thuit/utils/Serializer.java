/*
 * Converts an object to bytes and back with standard Java serialization; the object graph must be
 * serializable, and deserialize needs its classes on the classpath.
 */
package fr.raldario.thuit.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <b>Description : </b><br/>
 * Classe de serialization.
 */

public class Serializer {

    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = null;
        try {
            o = new ObjectOutputStream(b);
            o.writeObject(obj);
        }
        finally {
            if(o != null)
                try {o.close();} catch(IOException e) {}
        }
        // Read after close(), which flushes the ObjectOutputStream's buffer, so the array holds
        // the whole stream.
        return b.toByteArray();
    }

    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream b = new ByteArrayInputStream(bytes);
        ObjectInputStream o = null;
        try {
            o = new ObjectInputStream(b);
            // The value is returned after finally closes the stream; close errors are ignored.
            return o.readObject();
        }
        finally {
            if(o != null)
                try {o.close();} catch(IOException e) {}
        }
    }

}
