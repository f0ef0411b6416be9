// Stand-in for a MongoDB server: mongo-java-server's memory backend on 127.0.0.1, at the port given
// (27017), until stopped. Its data is gone when it stops.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoMain {
    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in on " + server.getLocalAddress());
    }
}
