// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Codec {
    public static final ObjectMapper Mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // Any object to plain maps, lists and values.
    public static Object toObject(Object obj) {
        return Mapper.convertValue(obj, Object.class);
    }

    public static <T> T toType(Object obj, Class<T> type) {
        return Mapper.convertValue(obj, type);
    }
}
