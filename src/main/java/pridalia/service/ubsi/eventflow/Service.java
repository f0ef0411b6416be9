/*
 * Runs the flow engine as a single-instance service: init loads the MongoDB settings file, opens a
 * client on the eventflow database, creates collections and indexes, takes the container's name
 * and logger, and only then starts ServiceRun. close stops ServiceRun before closing the client.
 * The static fields hold the one shared connection. Configuration edits are only written to the
 * settings file, and getConfig shows the settings in use beside the saved ones.
 */
package pridalia.service.ubsi.eventflow;

import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.util.Map;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Logger;
import pridalia.ubsi.container.ServiceContext;

@UService(name = "pridalia.ubsi.eventflow", tips = "事件驱动的流程引擎（依赖redis，单例模式）", version = "1.0.0", release = true,
        container = "2.0.0", singleton = true)
public class Service extends ServiceEntry {
    static int MaxThreadRun = 32;

    static MongoUtil.Config MongoDBConfig = null;
    static MongoClient MongoDBClient = null;
    static MongoDatabase MongoDBInst = null;

    static String ServiceName = "pridalia.ubsi.eventflow";
    static Logger ServiceLogger;

    @USInit
    public static void init(ServiceContext ctx) throws Exception {
        //加载数据库连接配置
        MongoDBConfig = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, DB.DB);
        MongoDBInst = MongoDBClient.getDatabase(DB.DB);
        // Reads go to the primary so they see the latest writes instead of a possibly lagging
        // secondary.
        MongoDBInst = MongoDBInst.withReadPreference(ReadPreference.primary());
        //自动创建必要的集合和索引
        MongoUtil.createCollectionAndIndex(MongoDBInst, DB.Indexes);

        // Replaces the literal default with the name the container assigned.
        ServiceName = ctx.getServiceName();
        ServiceLogger = ctx.getLogger();

        //启动运行
        ServiceRun.init();
    }

    /**
     * Undoes init in reverse order; the null check lets close run even when no client was created.
     */
    @USClose
    public static void close(ServiceContext ctx) throws Exception {
        //停止运行
        ServiceRun.close();
        //关闭数据库连接
        if (MongoDBClient != null) {
            MongoDBClient.close();
            MongoDBClient = null;
        }
        MongoDBConfig = null;
        MongoDBInst = null;
    }

    @USInfo
    public static Object info(ServiceContext ctx) throws Exception {
        return null;
    }

    @USConfigGet
    public static Config getConfig(ServiceContext ctx) throws Exception {
        Config res = new Config();

        // MongoDBConfig is null until init has run, so before that only the saved-file fields
        // below are filled; entries with a username get their password shown as asterisks.
        if (MongoDBConfig != null) {
            res.mongo_servers = MongoDBConfig.servers;
            res.mongo_auth = MongoDBConfig.auth;
            if (res.mongo_auth != null) {
                for (MongoUtil.Auth auth : res.mongo_auth)
                    if (auth.username != null)
                        auth.password = "******";
            }
            res.mongo_option = MongoDBConfig.option;
        }

        // Reading the file again shows what setConfig last saved, which can differ from the live
        // values until the service restarts.
        MongoUtil.Config config = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        if (config != null) {
            res.mongo_servers_restart = config.servers;
            res.mongo_auth_restart = config.auth;
            if (res.mongo_auth_restart != null) {
                for (MongoUtil.Auth auth : res.mongo_auth_restart)
                    if (auth.username != null)
                        auth.password = "******";
            }
            res.mongo_option_restart = config.option;
        }

        return res;
    }

    @USConfigSet
    public static void setConfig(ServiceContext ctx, String json) throws Exception {
        Config cfg = Util.json2Type(json, Config.class);

        MongoUtil.Config config  = new MongoUtil.Config();
        config.servers = cfg.mongo_servers;
        config.auth = cfg.mongo_auth;
        config.option = cfg.mongo_option;
        // saveDataFile runs only after checkConfig returns, and the running client is not touched;
        // the next init picks up the new settings.
        MongoUtil.checkConfig(config);
        ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
    }

    @USEntry(tips = "获得数据模型", result = "数据模型定义，格式：{ \"模型1\": { \"字段1\": \"描述\", ... }, ... }")
    public Map<String, Map<String, String>> getModels(ServiceContext ctx) {
        return Util.getUSNotes(DB.Models);
    }
}
