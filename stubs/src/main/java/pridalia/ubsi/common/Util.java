// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.common;

import java.lang.reflect.Field;
import java.util.*;
import java.util.regex.Pattern;

import org.bson.Document;

import pridalia.ubsi.annotation.USNote;

public class Util {
    public static String checkEmpty(String str) {
        return (str == null || str.trim().isEmpty()) ? null : str;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static Document toBson(Object... kv) {
        Document doc = new Document();
        for (int i = 0; i + 1 < kv.length; i += 2)
            doc.append((String) kv[i], kv[i + 1]);
        return doc;
    }

    public static List toList(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    public static Map toMap(Object... kv) {
        return new HashMap(toBson(kv));
    }

    // A regex that matches the text literally, anchored at the start and/or end when asked.
    public static Pattern fuzzyMatch(String text, boolean fromStart, boolean toEnd, boolean ignoreCase) {
        return Pattern.compile((fromStart ? "^" : "") + Pattern.quote(text) + (toEnd ? "$" : ""),
                ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    public static <T> T json2Type(String json, Class<T> type) throws Exception {
        return Codec.Mapper.readValue(json, type);
    }

    // { class simple name: { field: note } }, in the order given.
    public static <K, V> Map<K, V> getUSNotes(Class... classes) {
        Map res = new LinkedHashMap();
        for (Class cls : classes) {
            Map notes = new LinkedHashMap();
            for (Field field : cls.getFields()) {
                USNote note = field.getAnnotation(USNote.class);
                if (note != null)
                    notes.put(field.getName(), note.value());
            }
            res.put(cls.getSimpleName(), notes);
        }
        return res;
    }
}
