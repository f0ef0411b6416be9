/*
 * Runs the event-driven engine of the flow service: a Redis listener queues each published event,
 * and one background thread drains the queue. Each event is offered first to process threads
 * parked at event-wait nodes, then to the start nodes of active flows, which create new processes.
 * When the queue is empty, the same thread periodically closes orphaned processes and launches
 * ServiceThread workers for ready threads, capped at Service.MaxThreadRun running processes. Redis
 * subscriptions are reference-counted per channel, so the listener follows only channels that an
 * active flow or a waiting thread needs. init() needs Redis initialized first, and close() blocks
 * until the loop has drained both the queue and the running processes.
 */
package pridalia.service.ubsi.eventflow;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;

public class ServiceRun extends Thread {
    
    /**
     * Events from the listener, each as {channel, payload}; the listener callback fills it and
     * only run() polls it.
     */
    ConcurrentLinkedQueue<Object[]> eventList = new ConcurrentLinkedQueue<>();
    /**
     * Flow data of processes currently handed to a ServiceThread, keyed by process id. Its size is
     * the running-process count that run() and lookThreads cap at Service.MaxThreadRun, and
     * pendingEvent reuses a live entry instead of the stored copy.
     */
    ConcurrentMap<String, ConcurrentMap> flowData = new ConcurrentHashMap<>();
    
    @Override
    public void run() {
        // After close() sets exitFlag the loop keeps going until queued events and running
        // processes are both gone, so shutdown drains work instead of dropping it.
        while(! exitFlag || ! eventList.isEmpty() || ! flowData.isEmpty()) {
            // Idle time is used to schedule ready threads; lookThreads limits itself to one scan
            // per second, while the 100 ms sleep keeps the idle loop from spinning.
            if(eventList.isEmpty()) {
                try {
                    //未处理的事件数量为0
                    lookThreads();
                    
                } catch(Exception e) {
                    Service.ServiceLogger.error("pending-node", e.toString());
                }
                
                try {
                    Thread.sleep(100);
                    
                } catch(Exception e) {
                }
                
                continue;
            }
            
            // Back-pressure: events stay queued while running processes are at the cap, since
            // handling an event can start new work.
            if(flowData.size() >= Service.MaxThreadRun) {
                try {
                    Thread.sleep(100);
                    
                } catch(Exception e) {
                }
                
                continue;
            }
            
            try {
                Object[] event = eventList.poll();
                
                String evt = (String) event[0];
                Object data = event[1];
                
                Service.ServiceLogger.info("event", "'" + evt + "' in process");
                
                // Waiting threads get the event first; a return of 0 means one consumed it
                // exclusively, so no flow is started from it.
                int pendingStatus = pendingEvent(evt, data);
                
                if(pendingStatus == 0) {
                    continue;
                }
                
                int startStatus = startEvent(evt, data);
                
                if(startStatus == 0) {
                    continue;
                }
                
                // Both returning -1 means nothing accepted the event; a 1 from either means it was
                // consumed while letting others see it, so there is no warning.
                if(pendingStatus < 0 && startStatus < 0) {
                    //未定义的事件
                    Service.ServiceLogger.warn("event-not-consume:" + evt, data);
                }
                
            } catch(Exception e) {
                Service.ServiceLogger.error("event", e.toString());
            }
        }
        
        // Resetting the flag tells close(), which polls exitFlag, that the loop has ended.
        exitFlag = false;
    }
    
    /**
     * Offers the event to each thread waiting on this channel, in the order the query returns
     * them. It returns -1 if none accepted, 0 if one accepted exclusively (which stops the scan),
     * or 1 if at least one accepted and let later threads see it too. A thread accepts when its
     * node script returns a non-negative number: results -1, 2, 0 from three threads mean skip,
     * then advance and continue, then advance and return 0.
     */
    int pendingEvent(String event_channel, Object event_data) {
        MongoCollection<DB.Thread> col_thread = Service.MongoDBInst.getCollection(DB.COL_THREAD, DB.Thread.class);
        
        // A timestamp of -1 marks a thread parked until an event arrives, unlike ready threads
        // with timestamp >= 0, which lookThreads schedules.
        List<DB.Thread> threads = col_thread.find(new Document("timestamp", -1).append("event", event_channel)).into(new ArrayList<>());
        
        MongoCollection<Document> col_process = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
        
        MongoCollection<Document> col_node = Service.MongoDBInst.getCollection(DB.COL_NODE);
        
        int status = -1;
        
        for(DB.Thread thread : threads) {
            Document process = col_process.find(new Document("_id", thread.process).append("status", 0)).projection(new Document("flowData", 1)).first();
            
            // A thread whose process is missing or no longer has status 0 is recorded through
            // ServiceThread.errorStep and skipped.
            if(process == null) {
                ServiceThread.errorStep(null, thread, "pending-event",
                        "process:" + thread.process + " not found or closed",
                        System.currentTimeMillis(), event_channel, event_data, null, null, col_thread, null);
                
                continue;
            }
            
            // If the process is running, its live map is used, so changes made by the event branch
            // land in the data the worker holds. Otherwise the stored flowData is decoded, falling
            // back to an empty map.
            Map flow_data = flowData.get(thread.process);
            
            if(flow_data == null) {
                flow_data = (Map) Codec.toObject(process.get("flowData"));
            }
            
            if(flow_data == null) {
                flow_data = new HashMap();
            }
            
            // Only a type 3 node bound to this same channel may consume the event; any other node
            // makes an error step.
            Document node = col_node.find(new Document("_id", thread.node).append("type", 3).append("event", event_channel)).projection(new Document("code", 1)).first();
            
            if(node == null) {
                ServiceThread.errorStep(null, thread, "pending-event",
                        "node:" + thread.node + " of process:" + thread.process + " not found or incorrect",
                        System.currentTimeMillis(), event_channel, event_data, flow_data, null, col_thread, col_process);
                
                continue;
            }
            
            Object res = ServiceThread.runNode(
                    thread, "pending-event", event_channel, event_data, flow_data, 
                    node.getString("code"), col_thread, col_process);
            
            int next = ServiceThread.jsInt(res);
            
            if(next < 0) {
                continue;
            }
            
            status = 1;
            
            // flow_data is non-null here, so its map is the lock. The thread record is removed and
            // the channel count dropped under the listener lock, so a full adjustListener() rescan
            // cannot interleave between the two.
            synchronized(flow_data == null ? node : flow_data) {
                synchronized(eventListener) {
                    col_thread.deleteOne(new Document("_id", thread._id));
                    
                    adjustListener(event_channel, false);
                }
                
                ServiceThread.nextNode(thread, flow_data, col_thread, col_process, col_node);
            }
            
            // A positive result lets further waiting threads also react; zero ends the scan.
            if(next > 0) {
                continue;
            }
            
            return 0;
        }
        
        return status;
    }
    
    /**
     * Starts a new process from each start node (type 0) bound to the channel in an active flow.
     * It uses the same return convention as pendingEvent: -1 if none started, 0 after an exclusive
     * start, 1 if at least one started and others were allowed.
     */
    int startEvent(String event_channel, Object event_data) {
        List<Document> flows = Service.MongoDBInst.getCollection(DB.COL_FLOW).find(new Document("status", 0).append("events", event_channel)).projection(new Document("domain", 1)).into(new ArrayList<>());
        
        Set<String> flow_ids = new HashSet<>();
        
        for(Document flow : flows) {
            flow_ids.add(flow.getString("_id"));
        }
        
        MongoCollection<Document> col_node = Service.MongoDBInst.getCollection(DB.COL_NODE);
        
        // Start nodes are limited to the active flows found above; an empty id set matches no
        // node.
        List<Document> nodes = col_node.find(new Document("flow", new Document("$in", flow_ids)).append("type", 0).append("event", event_channel)).projection(new Document("code", 1).append("flow", 1)).into(new ArrayList<>());
        
        MongoCollection<Document> col_process = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
        
        int status = -1;
        
        for(Document node : nodes) {
            String flow_id = node.getString("flow");
            
            String domain = null;
            
            for(Document flow : flows) {
                if(flow_id.equals(flow.getString("_id"))) {
                    domain = Util.checkEmpty(flow.getString("domain"));
                    break;
                }
            }
            
            // Each start gets fresh flow data, seeded with flow_domain when Util.checkEmpty leaves
            // the flow's domain non-null.
            Map flow_data = domain == null ? new HashMap() :
                    Util.toMap("flow_domain", domain);
            
            List logs = null;
            
            int result;
            
            long enter_time = System.currentTimeMillis();
            
            try {
                // runCode returns {exception, result, logs}. A returned or thrown exception is
                // logged and that start node is skipped, as is a negative result.
                Object[] res = ServiceThread.runCode(flow_data, event_data, node.getString("code"));
                
                if(res[0] != null) {
                    throw (Exception) res[0];
                }
                
                result = ServiceThread.jsInt(res[1]);
                
                if(result < 0) {
                    continue;
                }
                
                logs = (List) res[2];
                
            } catch(Exception e) {
                Service.ServiceLogger.error("start", Util.toMap("event", event_channel,
                        "data", event_data,
                        "flow", flow_id,
                        "node", node.getString("_id"),
                        "msg", e.toString()));
                
                continue;
            }
            
            status = 1;
            
            DB.Process process = new DB.Process();
            
            // The new id is reused as the first step's id and thread, and as the thread id, so the
            // initial thread is identified by its process.
            process._id = new ObjectId().toHexString();
            process.flow = flow_id;
            process.event = event_channel;
            process.eventData = event_data;
            process.flowData = flow_data;
            process.startTime = enter_time;
            process.stopTime = 0;
            process.status = 0;
            process.result = result;
            
            col_process.insertOne(new Document((Map) Codec.toObject(process)));
            
            DB.Step step = new DB.Step();
            
            step._id = process._id;
            step.process = process._id;
            step.thread = process._id;
            step.event = event_channel;
            step.eventData = event_data;
            step.flowData = flow_data;
            step.node = node.getString("_id");
            step.line = null;
            step.enterTime = enter_time;
            step.leaveTime = System.currentTimeMillis();
            step.ok = true;
            step.result = result;
            step.logs = logs;
            
            Service.MongoDBInst.getCollection(DB.COL_STEP).insertOne(new Document((Map) Codec.toObject(step)));
            
            DB.Thread thread = new DB.Thread();
            
            thread._id = process._id;
            thread.process = process._id;
            // Timestamp 0 rather than -1 means the thread is not parked on an event when nextNode
            // advances it past the start node.
            thread.timestamp = 0;
            thread.node = step.node;
            thread.event = event_channel;
            thread.step = null;
            
            ServiceThread.nextNode(thread, flow_data,
                    Service.MongoDBInst.getCollection(DB.COL_THREAD, DB.Thread.class), col_process, col_node);
            
            // As in pendingEvent, a positive result lets further start nodes also react to this
            // event.
            if(result > 0) {
                continue;
            }
            
            return 0;
        }
        
        return status;
    }
    
    /**
     * Time of the last lookThreads scan, read and written only by the run thread.
     */
    long scanTimestamp = 0;
    
    /**
     * Scans at most once per 1000 ms. It first closes status-0 processes that have neither a
     * running worker nor any thread record, setting status -1 and stopTime. Then it launches a
     * ServiceThread for each ready thread, oldest timestamp first, until MaxThreadRun processes
     * are running.
     */
    void lookThreads() throws Exception {
        if(System.currentTimeMillis() - scanTimestamp < 1000) {
            return;
        }
        
        scanTimestamp = System.currentTimeMillis();
        
        MongoCollection<Document> col_process = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
        
        Set<String> processes = col_process.distinct("_id", new Document("status", 0), String.class).into(new HashSet<>());
        
        MongoCollection<DB.Thread> col_thread = Service.MongoDBInst.getCollection(DB.COL_THREAD, DB.Thread.class);
        
        Set<String> thread_pids = col_thread.distinct("process", String.class).into(new HashSet<>());
        
        for(String process : processes) {
            if(flowData.containsKey(process) || thread_pids.contains(process)) {
                continue;
            }
            
            Document set = new Document("stopTime", System.currentTimeMillis())
                    .append("status", -1);
            
            // Repeating status 0 in the filter keeps a process closed elsewhere in the meantime
            // from being overwritten.
            col_process.updateOne(new Document("_id", process).append("status", 0),
                new Document("$set", set));
        }
        
        Document q = new Document("timestamp", new Document("$gte", 0));
        
        // Only ready threads (timestamp >= 0) are fetched, in ascending timestamp order, at most
        // MaxThreadRun of them.
        List<DB.Thread> threads = MongoUtil.query(col_thread, q, Util.toBson("timestamp", 1),
                0, Service.MaxThreadRun, null);
        
        MongoCollection<Document> col_node = Service.MongoDBInst.getCollection(DB.COL_NODE);
        
        for(DB.Thread thread : threads) {
            // One worker per process: a process already in flowData is skipped even if it has
            // another ready thread.
            if(flowData.containsKey(thread.process)) {
                continue;
            }
            
            if(flowData.size() >= Service.MaxThreadRun) {
                break;
            }
            
            Document process = col_process.find(new Document("_id", thread.process).append("status", 0)).
                projection(new Document("flowData", 1)).first();
            
            if(process == null) {
                ServiceThread.errorStep(null, thread, "pending-node",
                        "process:" + thread.process + " not found or closed",
                        System.currentTimeMillis(), null, null, null, null, col_thread, null);
                
                continue;
            }
            
            Map flow_data = (Map) Codec.toObject(process.get("flowData"));
            
            if(flow_data == null) {
                flow_data = new HashMap();
            }
            
            Document node = col_node.find(new Document("_id", thread.node)).
                projection(new Document("code", 1).append("type", 1).append("duration", 1)).first();
            
            if(node == null) {
                ServiceThread.errorStep(null, thread, "pending-node",
                        "node:" + thread.node + " of process:" + thread.process + " not found or incorrect",
                        System.currentTimeMillis(), null, null, flow_data, null, col_thread, col_process);
                
                continue;
            }
            
            try {
                DB.Node stnode = Codec.toType(node, DB.Node.class);
                
                // A type 4 node waits duration seconds after the thread's timestamp; with
                // timestamp 10000 and duration 5, the launch waits until the clock reaches 15000.
                if(stnode.type == 4 && System.currentTimeMillis() < (thread.timestamp + 1000L * stnode.duration)) {
                    continue;
                }
                
                ServiceThread st = new ServiceThread();
                
                st.node = stnode;
                st.thread = thread;
                st.flow_data = flow_data;
                st.col_thread = col_thread;
                st.col_process = col_process;
                st.col_node = col_node;
                
                // Null keys and values are removed because ConcurrentHashMap rejects them, and the
                // copy below would throw.
                for(Object key : flow_data.keySet().toArray()) {
                    if(key == null || flow_data.get(key) == null) {
                        flow_data.remove(key);
                    }
                }
                
                // Registering before start() counts the process toward the cap and blocks a second
                // launch for it in a later scan.
                flowData.put(thread.process, new ConcurrentHashMap(flow_data));
                
                st.start();
                
            } catch(Exception e) {
                // On failure the registration is undone, so the process frees its slot and can be
                // launched in a later scan.
                flowData.remove(thread.process);
                
                Service.ServiceLogger.error("start-thread", e.toString());
            }
        }
        
        // Stamping again at the end makes the one-second gap count from the end of the scan, not
        // its start.
        scanTimestamp = System.currentTimeMillis();
    }
    
    
    
    static ServiceRun serviceRun = null;
    /**
     * close() sets this flag and run() clears it on exit.
     */
    static volatile boolean exitFlag = false;
    
    /**
     * One subscriber shared by all channels; it also serves as the lock for subscription changes.
     */
    static JedisUtil.Listener eventListener = null;
    /**
     * Per-channel reference count of the active flows and waiting threads that need it.
     * adjustListener() replaces it wholesale and adjustListener(String, boolean) edits single
     * entries.
     */
    static volatile Map<String, Integer> eventFollow = new HashMap();
    
    /**
     * Throws unless JedisUtil is initialized. The listener ignores plain messages and queues each
     * event for the engine; subscriptions are then built from the database.
     */
    static void init() throws Exception {
        if(! JedisUtil.isInited()) {
            throw new Exception("redis not initialized");
        }
        
        eventListener = new JedisUtil.Listener() {

            @Override
            public void onMessage(String channel, Object msg) throws Exception {
            }

            @Override
            public void onEvent(String channel, Object event) throws Exception {
                serviceRun.eventList.offer(new Object[]{channel, event});
            }
        };
        
        // The engine runs before adjustListener() subscribes, so the first events have a queue.
        serviceRun = new ServiceRun();
        
        serviceRun.start();
        
        adjustListener();
    }
    
    /**
     * Unsubscribes everything so no new events arrive, then polls every 100 ms until run() resets
     * exitFlag after draining the queue and running processes. It then unsubscribes again and
     * drops the listener.
     */
    static void close() {
        if(eventListener != null) {
            try {
                eventListener.unsubscribeEvent();
                
            } catch(Exception e) {
            }
        }
        
        eventFollow.clear();
        
        if(serviceRun != null) {
            exitFlag = true;
            
            while(exitFlag) {
                try {
                    Thread.sleep(100);
                    
                } catch(Exception e) {
                }
            }
            
            serviceRun = null;
        }
        
        // Branches drained above lock on the listener and may subscribe again, so it is released
        // only now.
        if(eventListener != null) {
            try {
                eventListener.unsubscribeEvent();
                
            } catch(Exception e) {
            }
            
            eventListener = null;
        }
        
        eventFollow.clear();
    }
    
    /**
     * Counts, per channel, one for each active flow that lists it in events plus one for each
     * thread parked on it (timestamp -1). Flows with events [x, y] and [x] and one thread waiting
     * on y give x=2 and y=2.
     */
    static Map<String, Integer> lookEvents() {
        Map<String, Integer> res = new HashMap();
        
        Document q = new Document("status", 0).append("events", new Document("$ne", null));
        
        MongoCollection<Document> col = Service.MongoDBInst.getCollection(DB.COL_FLOW);
        
        Consumer<Document> consumer = doc -> {
            List<String> events = doc.getList("events", String.class);
            
            if(events == null || events.isEmpty()) {
                return;
            }
            
            for(String event : events) {
                Integer count = res.get(event);
                        
                count = count == null ? 1 : count + 1;
                
                res.put(event, count);
            }
        };
        
        col.find(q).projection(new Document("events", 1)).forEach(consumer);
        
        q = new Document("timestamp", -1).append("event", new Document("$ne", null));
        
        col = Service.MongoDBInst.getCollection(DB.COL_THREAD);
        
        consumer = doc -> {
            String event = doc.getString("event");
            
            if(event == null) {
                return;
            }
            
            Integer count = res.get(event);

            count = count == null ? 1 : count + 1;

            res.put(event, count);
        };
        
        col.find(q).projection(new Document("event", 1)).forEach(consumer);
        
        return res;
    }
    
    /**
     * Brings subscriptions in line with lookEvents(): channels in the old counts but not the new
     * are unsubscribed, new channels are subscribed, and the counts are replaced. It locks on
     * eventListener, so init() must have set it.
     */
    static void adjustListener() throws Exception {
        synchronized(eventListener) {
            Map<String, Integer> events = lookEvents();

            Set<String> new_evts = events.keySet();

            Set<String> add = new HashSet<String>();

            Set<String> now_evts = eventFollow.keySet();

            for(String e : new_evts) {
                if(now_evts.contains(e)) {
                    // Removing from the key set edits the old map itself, leaving only the
                    // channels to drop; that map is replaced below.
                    now_evts.remove(e);
                    continue;
                }

                add.add(e);
            }

            if(! now_evts.isEmpty()) {
                eventListener.unsubscribeEvent(now_evts.toArray(new String[now_evts.size()]));
            }

            if(! add.isEmpty()) {
                eventListener.subscribeEvent(add.toArray(new String[add.size()]));
            }

            eventFollow = events;
        }
    }
    
    /**
     * Adjusts one channel's reference count: adding subscribes only on the first reference, and
     * removing unsubscribes only when the last one goes. A count of 2 drops to 1 and stays
     * subscribed; a count of 1 removes the entry and unsubscribes. Removing an unknown channel
     * does nothing, and listener errors are logged, not thrown.
     */
    static void adjustListener(String event, boolean add) {
        try {
            Integer count = eventFollow.get(event);
            
            if(add) {
                if(count != null && count > 0) {
                    eventFollow.put(event, count + 1);
                    
                    return;
                }

                eventFollow.put(event, 1);

                eventListener.subscribeEvent(event);
                
            } else {
                if(count == null || count <= 0) {
                    return;
                }
                
                if(count <= 1) {
                    eventFollow.remove(event);
                    
                    eventListener.unsubscribeEvent(event);
                    
                } else {
                    eventFollow.put(event, count - 1);
                }
            }
            
        } catch(Exception e) {
            Service.ServiceLogger.error("event-" + (add ? "add" : "sub"), e.toString());
        }
    }
}
