// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.consumer;

import java.time.LocalDateTime;

import pridalia.ubsi.common.Codec;

// One line on stderr a record: time, level, service, tips and the body as JSON.
public class Logger {
    final String service;

    public Logger(String service) {
        this.service = service;
    }

    public void info(String tips, Object body) {
        log("INFO", tips, body);
    }

    public void warn(String tips, Object body) {
        log("WARN", tips, body);
    }

    public void error(String tips, Object body) {
        log("ERROR", tips, body);
    }

    void log(String level, String tips, Object body) {
        String json;
        try {
            json = Codec.Mapper.writeValueAsString(body);
        } catch (Exception e) {
            json = String.valueOf(body);
        }
        System.err.println(LocalDateTime.now() + " " + level + " " + service + " " + tips + " " + json);
    }
}
