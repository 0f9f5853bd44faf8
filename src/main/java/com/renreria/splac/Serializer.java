package com.renreria.splac;

/**
 * Converts objects to strings and back; deserialize returns an instance of the given type.
 */
public interface Serializer {
    /**
     * Serialize object to string
     */
    String serialize(Object object);

    /**
     * Deserialize string to object of the given type
     */
    <T> T deserialize(String json, Class<T> type);
}
