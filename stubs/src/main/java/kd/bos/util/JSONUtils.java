// Stand-in for the platform class kd.bos.util.JSONUtils: JSON through Jackson.
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    private static final ObjectMapper LENIENT = MAPPER.copy()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return cast(json, type, false);
    }

    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknownFields) throws IOException {
        return (ignoreUnknownFields ? LENIENT : MAPPER).readValue(json, type);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object cast(String json, boolean ignoreUnknownFields, Class<? extends Collection> collectionType,
            Class<?>[] elementTypes) throws IOException {
        ObjectMapper mapper = ignoreUnknownFields ? LENIENT : MAPPER;
        JavaType type = mapper.getTypeFactory().constructCollectionType(collectionType, elementTypes[0]);
        return mapper.readValue(json, type);
    }
}
