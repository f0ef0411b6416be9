// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class ScriptUtil {
    static final ScriptEngine Engine = new NashornScriptEngineFactory().getScriptEngine();

    // The script's log, read back by the caller: [{time, type, text}]
    public List Messages = new ArrayList();

    public ScriptUtil(String type, String service, String name) {
    }

    public void log(String type, String text) {
        Messages.add(Util.toMap("time", System.currentTimeMillis(), "type", type, "text", text));
    }

    // Runs the code with each var bound by its name and su as $script; gives back the last value.
    public static Object runJs(String code, ScriptUtil su, Map<String, Object> vars) throws Exception {
        Bindings bindings = Engine.createBindings();
        bindings.putAll(vars);
        bindings.put("$script", su);
        Object res = toJava(Engine.eval(code, bindings));
        for (Object var : vars.values())
            toJava(var);
        return res;
    }

    // JS objects and arrays become Java maps and lists; a Java map is converted in place.
    static Object toJava(Object obj) {
        if (obj instanceof ScriptObjectMirror) {
            ScriptObjectMirror js = (ScriptObjectMirror) obj;
            if (js.isArray()) {
                List list = new ArrayList();
                for (Object item : js.values())
                    list.add(toJava(item));
                return list;
            }
            obj = new LinkedHashMap(js);
        }
        if (obj instanceof Map)
            ((Map<Object, Object>) obj).replaceAll((key, value) -> toJava(value));
        else if (obj instanceof List)
            ((List<Object>) obj).replaceAll(ScriptUtil::toJava);
        return obj;
    }
}
