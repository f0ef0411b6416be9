package pridalia.service.ubsi.eventflow;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

/**
 * Connection settings shown by getConfig and taken by setConfig: the ones in use, and the saved
 * ones (*_restart) that apply from the next start.
 */
public class Config {
    public List<String> mongo_servers;
    public List<MongoUtil.Auth> mongo_auth;
    public String mongo_option;

    /**
     * getConfig masks passwords here as "******"; setConfig changes these and leaves the fields
     * above.
     */
    public List<String> mongo_servers_restart;
    public List<MongoUtil.Auth> mongo_auth_restart;
    public String mongo_option_restart;
}
