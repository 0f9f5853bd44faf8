package com.renreria.splac;

import com.google.gson.Gson;

/**
 * One shared Gson instance, which is thread-safe, behind static helpers and the Serializer interface.
 */
public class DefaultJsonSerializer implements Serializer {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    @Override
    public String serialize(Object object) {
        return toJson(object);
    }

    @Override
    public <T> T deserialize(String json, Class<T> type) {
        return fromJson(json, type);
    }
}
