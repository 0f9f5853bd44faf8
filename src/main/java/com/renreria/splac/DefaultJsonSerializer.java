/*
 * Converts objects to JSON text and back through a single Gson configured with a Date adapter. The
 * static helpers and the Serializer methods produce the same output, because the instance methods
 * only delegate to the static ones.
 */
package com.renreria.splac;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;
import java.util.Date;

/**
 * One shared Gson instance, which is thread-safe, behind static helpers and the Serializer interface.
 * Dates are written and read through DateUtils with FULL_DATE_TIME.
 */
public class DefaultJsonSerializer implements Serializer {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) ->
                    new JsonPrimitive(DateUtils.format(date, DateUtils.FULL_DATE_TIME)))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                try {
                    return DateUtils.parse(json.getAsString(), DateUtils.FULL_DATE_TIME);
                } catch (ParseException e) {
                    // ParseException is checked and cannot leave the lambda, so it is rethrown as
                    // Gson's unchecked JsonSyntaxException, which then reaches whoever called
                    // fromJson.
                    throw new JsonSyntaxException(e);
                }
            })
            .create();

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
