// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.container;

import java.io.File;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.consumer.Logger;

// What the container hands the service: its name, its logger and its data folder of JSON files.
public class ServiceContext {
    final String serviceName;
    final File dataDir;
    final Logger logger;

    public ServiceContext(String serviceName, File dataDir) {
        this.serviceName = serviceName;
        this.dataDir = dataDir;
        this.logger = new Logger(serviceName);
    }

    public String getServiceName() {
        return serviceName;
    }

    public Logger getLogger() {
        return logger;
    }

    // null when there is no such file
    public <T> T readDataFile(String file, Class<T> type) throws Exception {
        File f = new File(dataDir, file);
        return f.exists() ? Codec.Mapper.readValue(f, type) : null;
    }

    public void saveDataFile(String file, Object data) throws Exception {
        dataDir.mkdirs();
        Codec.Mapper.writerWithDefaultPrettyPrinter().writeValue(new File(dataDir, file), data);
    }
}
