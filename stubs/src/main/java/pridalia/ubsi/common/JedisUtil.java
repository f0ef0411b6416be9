// Stand-in for the service container framework (pridalia.ubsi), which cannot be had: only what the service uses.
package pridalia.ubsi.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class JedisUtil {
    static String Host = null;
    static int Port;

    // Called by the container before the service starts.
    public static void init(String host, int port) {
        Host = host;
        Port = port;
    }

    public static boolean isInited() {
        return Host != null;
    }

    // Redis pub/sub on a connection and thread of its own; a JSON payload is an event, any other a message.
    public abstract static class Listener {
        final Set<String> channels = new HashSet<>();
        JedisPubSub pubsub = null;

        public abstract void onMessage(String channel, Object msg) throws Exception;

        public abstract void onEvent(String channel, Object event) throws Exception;

        public synchronized void subscribeEvent(String... chs) throws Exception {
            channels.addAll(Arrays.asList(chs));
            if (pubsub != null) {
                pubsub.subscribe(chs);
                return;
            }
            JedisPubSub ps = pubsub = new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    try {
                        Object event;
                        try {
                            event = Codec.Mapper.readValue(message, Object.class);
                        } catch (Exception e) {
                            Listener.this.onMessage(channel, message);
                            return;
                        }
                        onEvent(channel, event);
                    } catch (Exception e) {
                        System.err.println("redis listener: " + e);
                    }
                }
            };
            Thread thread = new Thread(() -> {
                try (Jedis jedis = new Jedis(Host, Port)) {
                    jedis.subscribe(ps, chs);
                } catch (Exception e) {
                    System.err.println("redis subscribe: " + e);
                }
            });
            thread.setDaemon(true);
            thread.start();
            // Waits for the server's answer, so that the next call finds the connection subscribed.
            for (int i = 0; i < 500 && !ps.isSubscribed() && thread.isAlive(); i++)
                Thread.sleep(10);
            if (!ps.isSubscribed()) {
                pubsub = null;
                throw new Exception("redis subscribe failed: " + Host + ":" + Port);
            }
        }

        // No channel: all. When none is left the connection ends, and is waited for.
        public synchronized void unsubscribeEvent(String... chs) throws Exception {
            if (chs.length == 0)
                channels.clear();
            else
                channels.removeAll(Arrays.asList(chs));
            if (pubsub == null)
                return;
            if (!channels.isEmpty()) {
                pubsub.unsubscribe(chs);
                return;
            }
            pubsub.unsubscribe();
            for (int i = 0; i < 500 && pubsub.isSubscribed(); i++)
                Thread.sleep(10);
            pubsub = null;
        }
    }
}
