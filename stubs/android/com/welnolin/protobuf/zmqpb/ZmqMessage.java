// Stand-in for the base of the ID-scan SDK's ZmqProtobuf messages, which are generated from a private
// .proto (not served) and exchanged with its native document engine: a message keeps its fields by
// name, a builder fills them (nested builders and repeated fields included), and a message is
// turned to bytes and back with Java serialization.
package com.welnolin.protobuf.zmqpb;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds fields in a name-keyed map that Builder.build fills, building nested builders, also those
 * inside lists; toByteArray and parse carry a message through an object stream.
 */
public abstract class ZmqMessage implements Serializable {

    private final HashMap<String, Object> fields = new HashMap<>();

    protected Object field(final String pName) {
        return fields.get(pName);
    }

    public byte[] toByteArray() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(this);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    protected static <M extends ZmqMessage> M parse(final byte[] pBytes, final Class<M> pClass) throws InvalidProtocolBufferException {
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(pBytes))) {
            return pClass.cast(objects.readObject());
        } catch (final IOException | ClassNotFoundException | ClassCastException e) {
            throw new InvalidProtocolBufferException(e.getMessage());
        }
    }

    /**
     * Prints the class name and the field map, where protobuf prints its text format.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + fields;
    }

    public abstract static class Builder<M extends ZmqMessage, B extends Builder<M, B>> {

        private final Supplier<M> factory;
        private final HashMap<String, Object> values = new HashMap<>();

        protected Builder(final Supplier<M> pFactory) {
            factory = pFactory;
        }

        @SuppressWarnings("unchecked")
        protected B set(final String pName, final Object pValue) {
            values.put(pName, pValue);
            return (B) this;
        }

        protected Object get(final String pName) {
            final Object value = values.get(pName);
            return value instanceof Builder ? ((Builder<?, ?>) value).build() : value;
        }

        /** The builder of a message field, made on first use; the message is built with it. */
        @SuppressWarnings("unchecked")
        protected <C extends Builder<?, ?>> C child(final String pName, final Supplier<C> pFactory) {
            if (!(values.get(pName) instanceof Builder)) {
                values.put(pName, pFactory.get());
            }
            return (C) values.get(pName);
        }

        @SuppressWarnings("unchecked")
        protected B add(final String pName, final int pIndex, final Object pValue) {
            final List<Object> list = (List<Object>) values.computeIfAbsent(pName, k -> new ArrayList<>());
            list.add(pIndex < 0 ? list.size() : pIndex, pValue);
            return (B) this;
        }

        public M build() {
            final M message = factory.get();
            for (final Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Builder) {
                    value = ((Builder<?, ?>) value).build();
                } else if (value instanceof List) {
                    final ArrayList<Object> list = new ArrayList<>();
                    for (final Object item : (List<?>) value) {
                        list.add(item instanceof Builder ? ((Builder<?, ?>) item).build() : item);
                    }
                    value = list;
                }
                ((ZmqMessage) message).fields.put(entry.getKey(), value);
            }
            return message;
        }
    }
}
