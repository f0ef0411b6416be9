// Stand-in for the service container (pridalia.ubsi), which cannot be had: hosts one service and
// calls its methods from standard input, a line "NAME JSON-ARRAY" each, answering one JSON line.
package pridalia.ubsi.container;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.*;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JedisUtil;

public class Main {
    // args: service class, data folder (./data), redis host:port (localhost:6379)
    public static void main(String[] args) throws Exception {
        Class<?> cls = Class.forName(args[0]);
        String[] redis = (args.length > 2 ? args[2] : "localhost:6379").split(":");
        JedisUtil.init(redis[0], Integer.parseInt(redis[1]));
        ServiceContext ctx = new ServiceContext(cls.getAnnotation(UService.class).name(),
                new File(args.length > 1 ? args[1] : "./data"));
        Object service = cls.getDeclaredConstructor().newInstance();

        Method init = null, close = null;
        Map<String, Method> entries = new HashMap<>();
        for (Method m : cls.getMethods()) {
            if (m.isAnnotationPresent(USInit.class))
                init = m;
            else if (m.isAnnotationPresent(USClose.class))
                close = m;
            else if (m.isAnnotationPresent(USEntry.class) || m.isAnnotationPresent(USInfo.class)
                    || m.isAnnotationPresent(USConfigGet.class) || m.isAnnotationPresent(USConfigSet.class))
                entries.put(m.getName(), m);
        }
        init.invoke(service, ctx);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty())
                continue;
            try {
                Method m = entries.get(call[0]);
                if (m == null)
                    throw new Exception("no such method: " + call[0]);
                List items = call.length > 1 ? Codec.Mapper.readValue(call[1], List.class) : List.of();
                Type[] types = m.getGenericParameterTypes();
                Object[] params = new Object[types.length];
                params[0] = ctx;
                for (int i = 1; i < types.length; i++) {
                    Object item = i <= items.size() ? items.get(i - 1) : null;
                    // A String parameter given a JSON value takes its JSON text.
                    if (types[i] == String.class && item != null && !(item instanceof String))
                        item = Codec.Mapper.writeValueAsString(item);
                    params[i] = Codec.Mapper.convertValue(item, Codec.Mapper.constructType(types[i]));
                }
                System.out.println(Codec.Mapper.writeValueAsString(m.invoke(service, params)));
            } catch (Exception e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + String.valueOf(t.getMessage() == null ? t : t.getMessage()).split("\n")[0]);
            }
        }
        close.invoke(service, ctx);
    }
}
