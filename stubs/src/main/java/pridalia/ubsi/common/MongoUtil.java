// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoUtil {
    // The connection data file in the service's data folder.
    public static final String CONFIG_FILE = "mongodb.json";

    public static class Config {
        public List<String> servers;    // "host:port"
        public List<Auth> auth;
        public String option;           // connection-string options, e.g. "connectTimeoutMS=3000"
    }

    public static class Auth {
        public String username;
        public String password;
        public String database;
    }

    public static void checkConfig(Config config) throws Exception {
        if (config == null || config.servers == null || config.servers.isEmpty())
            throw new Exception("mongodb servers not set");
        for (String server : config.servers)
            if (Util.checkEmpty(server) == null)
                throw new Exception("mongodb server is empty");
    }

    // The registry adds the POJO codec, so classes with public fields are stored as they are.
    public static MongoClient getMongoClient(Config config, String db) {
        MongoClientOptions.Builder builder = MongoClientOptions.builder().codecRegistry(CodecRegistries.fromRegistries(
                MongoClient.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())));
        if (config == null)
            return new MongoClient(new ServerAddress(), builder.build());

        List<ServerAddress> servers = new ArrayList<>();
        for (String server : config.servers)
            servers.add(new ServerAddress(server));
        List<MongoCredential> credentials = new ArrayList<>();
        if (config.auth != null)
            for (Auth auth : config.auth)
                credentials.add(MongoCredential.createCredential(auth.username,
                        auth.database == null ? db : auth.database, auth.password.toCharArray()));
        MongoClientOptions options = config.option == null ? builder.build()
                : new MongoClientURI("mongodb://localhost/?" + config.option, builder).getOptions();
        return new MongoClient(servers, credentials, options);
    }

    // Pairs of collection name and index list.
    public static void createCollectionAndIndex(MongoDatabase db, Object[] indexes) {
        List<String> names = db.listCollectionNames().into(new ArrayList<>());
        for (int i = 0; i + 1 < indexes.length; i += 2) {
            String name = (String) indexes[i];
            if (!names.contains(name))
                db.createCollection(name);
            for (Object index : (List) indexes[i + 1])
                db.getCollection(name).createIndex((Bson) index);
        }
    }

    // limit 0: all
    public static <T> List<T> query(MongoCollection<T> col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
        FindIterable<T> it = col.find(filter).skip(skip).limit(limit);
        if (sort != null)
            it.sort(sort);
        if (projection != null)
            it.projection(projection);
        return it.into(new ArrayList<>());
    }
}
