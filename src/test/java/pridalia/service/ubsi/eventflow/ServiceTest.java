/*
 * Runs the event-flow service end to end, the way its container would. Before any test, an
 * in-memory MongoServer is bound to a local port and its address is written into the connection
 * file of a temporary data folder. The Redis address is set and Service.init is called. Each test
 * builds a flow with addFlow and setFlowDiagram, fires events by publishing on Redis, and polls
 * listProcess, getStep and the thread collection until the service reaches the expected state. All
 * tests share one ServiceContext and one Service; they are kept apart only by the per-instance
 * prefix on event channels and node ids.
 */
package pridalia.service.ubsi.eventflow;

import static org.junit.Assert.*;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.container.ServiceContext;
import redis.clients.jedis.Jedis;

/**
 * The service as the container hosts it: MongoDB stand-in in-process, Redis on localhost:6379.
 */
public class ServiceTest {
    /**
     * Lenient parsing lets diagrams be written as script-style literals, with single-quoted
     * strings and unquoted keys.
     */
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
    static MongoServer mongo;
    /**
     * JSON holding a servers list. configIsCheckedSavedAndMasked renames its key to mongo_servers
     * and hands it back to setConfig, so the saved settings point at this server again.
     */
    static String config;
    static ServiceContext ctx;
    /**
     * Its instance methods (flows, events, processes) are called on this one object, while init,
     * close, getConfig, setConfig and info are called statically.
     */
    static Service service = new Service();

    // Each test's own event channels and node ids: '~' in its diagrams stands for its prefix.
    final String prefix = new ObjectId().toHexString() + ".";

    @BeforeClass
    public static void start() throws Exception {
        // bind() with no address picks a free local port, which is read back on the next line to
        // build the server list.
        mongo = new MongoServer(new MemoryBackend());
        config = "{\"servers\":[\"127.0.0.1:" + mongo.bind().getPort() + "\"]}";
        File data = Files.createTempDirectory("eventflow").toFile();
        // The connection file must be in the data folder before Service.init, which is given that
        // folder through the ServiceContext.
        Files.writeString(new File(data, MongoUtil.CONFIG_FILE).toPath(), config);
        // Redis must be set up before Service.init, since the service subscribes to event channels
        // as it starts.
        JedisUtil.init("localhost", 6379);
        ctx = new ServiceContext("pridalia.ubsi.eventflow", data);
        Service.init(ctx);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the service before shutting MongoDB down lets the service finish its work
        // against a live database.
        Service.close(ctx);
        mongo.shutdownNow();
    }

    /**
     * Every '~' in the text, including inside node code, becomes the prefix, so "'~s'" turns into
     * the hex id, a dot and "s".
     */
    List<Map> json(String text) throws Exception {
        return JSON.readValue(text.replace("~", prefix), List.class);
    }

    String flow(String nodes, String lines) throws Exception {
        // Every test's flow has the same name, "flow"; only the returned id tells the flows apart.
        String id = service.addFlow(ctx, "flow", null, null, 0);
        service.setFlowDiagram(ctx, id, json(nodes), json(lines));
        return id;
    }

    // Publishes again until the service's subscription takes it.
    void publish(String event, String data) throws Exception {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            // publish returns the number of subscribers that got the message, and 0 means the
            // service has not subscribed to the channel yet. After 50 tries of 100 ms, about 5 s,
            // the loop gives up without failing, and the test's next waitFor is what times out.
            for (int i = 0; i < 50 && jedis.publish(prefix + event, data) == 0; i++)
                Thread.sleep(100);
        }
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The condition is checked before each sleep, so a state that is already reached costs no
        // wait. The limit is 200 polls of 100 ms, about 20 s.
        for (int i = 0; i < 200; i++) {
            if (done.call())
                return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    List<Map> processes(String flow) throws Exception {
        // Sorted by startTime ascending, so get(0) is the oldest process. Element [1] of the
        // result is the page of documents, and element [0] is the total count, which other tests
        // read as a Long.
        return (List<Map>) service.listProcess(ctx, flow, null, null, null, List.of("startTime", 1), 0, 0)[1];
    }

    Map waitProcess(String flow, int status) throws Exception {
        // Uses equals on the boxed status, so the stored status must come back as an Integer. In
        // these tests 0 is running, 1 finished, -1 failed and -2 stopped.
        waitFor("status " + status, () -> !processes(flow).isEmpty() && processes(flow).get(0).get("status").equals(status));
        return processes(flow).get(0);
    }

    static long waiting(String process) {
        // The tests read a count of 1 here as a branch of the process parked at an event node
        // waiting for its event.
        return Service.MongoDBInst.getCollection("thread").countDocuments(new Document("process", process).append("timestamp", -1));
    }

    List<Object> stepNodes(String process) throws Exception {
        List<Object> nodes = new ArrayList<>();
        // Steps without a line are node steps; stripping the prefix lets them be compared with
        // short names such as "s", in the order getStep returns them.
        for (Map step : service.getStep(ctx, process))
            if (step.get("line") == null)
                nodes.add(((String) step.get("node")).replace(prefix, ""));
        return nodes;
    }

    //------------------------------ start and stop ------------------------------
    @Test
    public void closeDrainsAndRestartCreatesCollectionsAndSubscribesFlowsAndWaitingBranches() throws Exception {
        // s leads to a, which sleeps 500 ms, then to w, which waits for ~go, then to e.
        String flow = flow("[{_id:'~s',type:0,event:'~start',code:'1'},{_id:'~a',type:1,code:'java.lang.Thread.sleep(500)'},"
                        + "{_id:'~w',type:3,event:'~go',code:'1'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~a'},{fromNode:'~a',toNode:'~w'},{fromNode:'~w',toNode:'~e'}]");
        publish("start", "{}");
        // The process id appears in flowData while a branch is being run, here most likely during
        // a's sleep.
        waitFor("a running branch", () -> !processes(flow).isEmpty() && ServiceRun.serviceRun.flowData.containsKey(processes(flow).get(0).get("_id")));

        // Closing while a runs: the check after the restart shows the branch was carried on to w
        // and saved as waiting, not lost.
        Service.close(ctx);
        Service.init(ctx);
        assertEquals(1, waiting((String) processes(flow).get(0).get("_id")));
        List<String> names = Service.MongoDBInst.listCollectionNames().into(new ArrayList<>());
        // Service.init creates the six collections when they are missing.
        assertTrue(names.containsAll(List.of("flow", "node", "line", "process", "thread", "step")));

        // The restarted service both resumes the saved waiting branch on ~go and is subscribed
        // again to the flow's start event.
        publish("go", "{}");
        waitProcess(flow, 1);
        publish("start", "{}");
        waitFor("a second process", () -> processes(flow).size() == 2);
    }

    //------------------------------ settings, info, models ------------------------------
    @Test
    public void configIsCheckedSavedAndMasked() throws Exception {
        Config before = Service.getConfig(ctx);
        // With nothing saved for the next start, the servers in use and the saved ones are the
        // same.
        assertEquals(before.mongo_servers, before.mongo_servers_restart);
        try {
            Service.setConfig(ctx, "{\"mongo_servers\":[\" \"]}");
            fail("a blank server was taken");
        } catch (Exception expected) {
        }
        // A refused setConfig saves nothing, so no saved auth appears.
        assertNull(Service.getConfig(ctx).mongo_auth_restart);

        // setConfig changes only the *_restart fields; the servers in use stay as they were.
        Service.setConfig(ctx, "{\"mongo_servers\":[\"localhost:1\"],\"mongo_auth\":[{\"username\":\"u\",\"password\":\"secret\"}]}");
        Config after = Service.getConfig(ctx);
        assertEquals(List.of("localhost:1"), after.mongo_servers_restart);
        // The saved password is shown as six asterisks, never as the text that was given.
        assertEquals("******", after.mongo_auth_restart.get(0).password);
        assertEquals(before.mongo_servers, after.mongo_servers);
        // Putting back the in-process server keeps any later Service.init, such as the one in the
        // restart test, connected to it, whatever order JUnit runs the tests in.
        Service.setConfig(ctx, config.replace("servers", "mongo_servers"));
    }

    @Test
    public void infoIsNullAndModelsDescribeTheStoredClasses() throws Exception {
        assertNull(Service.info(ctx));
        Map<String, Map<String, String>> models = service.getModels(ctx);
        // The order of the keys is checked, not just the set.
        assertEquals(List.of("Event", "Flow", "Node", "Line", "Process", "Step"), new ArrayList<>(models.keySet()));
        assertTrue(models.get("Node").get("duration").startsWith("轮询"));
    }

    //------------------------------ definitions ------------------------------
    @Test
    public void eventsAreSetListedAndDeleted() throws Exception {
        service.setEvent(ctx, prefix + "Paid", "paid", null, "shop");
        service.setEvent(ctx, prefix + "Refund", "refund", null, "shop");
        // A blank id makes the service generate one. The group is the test prefix, so the listing
        // below finds only this event.
        service.setEvent(ctx, " ", "generated", null, prefix);

        Object[] generated = service.listEvent(ctx, null, prefix, null, 0, 0);
        assertEquals(1L, generated[0]);
        assertFalse(((List<Map>) generated[1]).get(0).get("_id").toString().isBlank());

        // The upper-cased prefix still matches the ids, so the match ignores case. Sorting by _id
        // descending puts "Refund" before "Paid", and the limit of 1 cuts the page to one entry
        // while the count stays 2.
        Object[] page = service.listEvent(ctx, prefix.toUpperCase(), "shop", List.of("_id", -1), 0, 1);
        assertEquals(2L, page[0]);
        assertEquals(prefix + "Refund", ((List<Map>) page[1]).get(0).get("_id"));
        assertEquals(1, ((List) page[1]).size());

        assertEquals("paid", service.getEvent(ctx, prefix + "Paid").get("desc"));
        service.delEvent(ctx, prefix + "Paid");
        assertNull(service.getEvent(ctx, prefix + "Paid"));
    }

    @Test
    public void flowsAreAddedChangedAndListed() throws Exception {
        // The last argument here and in setFlow is a value that the fifth argument of listFlow
        // filters on: 1 finds the flow after setFlow, and 0 no longer does.
        String id = service.addFlow(ctx, prefix + "Orders", "d", "shop", 0);
        // A null name leaves the stored name unchanged.
        service.setFlow(ctx, id, null, "changed", null, 1);
        Map flow = service.getFlow(ctx, List.of(id)).get(0);
        assertEquals(prefix + "Orders", flow.get("name"));
        assertEquals("changed", flow.get("desc"));

        // The lower-case "orders" still matches "Orders".
        assertEquals(1L, service.listFlow(ctx, prefix + "orders", null, "shop", 1, null, 0, 0)[0]);
        assertEquals(0L, service.listFlow(ctx, prefix + "orders", null, "shop", 0, null, 0, 0)[0]);
    }

    @Test
    public void diagramKeepsNodesGivesLinesIdsAndSetsStartEvents() throws Exception {
        // There are two start nodes with events ~a and ~b, and an event node with ~c. The first
        // line has no _id and the second has one.
        String id = flow("[{_id:'~s',type:0,event:'~a'},{_id:'~s2',type:0,event:'~b'},{_id:'~w',type:3,event:'~c'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~e'},{_id:'~l2',fromNode:'~s2',toNode:'~e'}]");
        Object[] diagram = service.getFlowDiagram(ctx, id);
        assertEquals(4, ((List) diagram[0]).size());
        List<Map> lines = (List<Map>) diagram[1];
        // A line given without an _id gets one generated, and a given _id is kept.
        assertNotNull(lines.get(0).get("_id"));
        assertEquals(prefix + "l2", lines.get(1).get("_id"));
        // Only the start nodes' events are stored on the flow; the event node's ~c is not.
        assertEquals(Set.of(prefix + "a", prefix + "b"), Set.copyOf((List) service.getFlow(ctx, List.of(id)).get(0).get("events")));
        // The second argument searches the flow's events and ignores case.
        assertEquals(1L, service.listFlow(ctx, null, prefix.toUpperCase() + "B", null, null, null, 0, 0)[0]);
    }

    @Test
    public void diagramIsRefusedForMissingFlowOrNodeWithoutId() throws Exception {
        String id = flow("[{_id:'~s',type:0,event:'~a'}]", "[]");
        try {
            // One node has a blank _id, so the whole diagram is refused.
            service.setFlowDiagram(ctx, id, json("[{_id:'~s',type:0,event:'~b'},{_id:' ',type:-1}]"), json("[]"));
            fail("a node without _id was taken");
        } catch (Exception expected) {
        }
        // The earlier one-node diagram is still there, so the refused call wrote nothing.
        assertEquals(1, ((List) service.getFlowDiagram(ctx, id)[0]).size());
        try {
            service.setFlowDiagram(ctx, "missing", json("[]"), json("[]"));
            fail("a missing flow was taken");
        } catch (Exception expected) {
        }
    }

    //------------------------------ running ------------------------------
    @Test
    public void eventRunsFlowToTheEndSkippingFalseLines() throws Exception {
        // The line to x runs only when its code is true. With amount 42, "$context.amount < 10" is
        // false, so x is never reached.
        String flow = flow("[{_id:'~s',type:0,event:'~paid',code:'$context.amount = $event.amount; 1'},"
                        + "{_id:'~a',type:1,code:'$script.log(\"info\", \"amount \" + $context.amount); $context.items = [1]; \"done\"'},"
                        + "{_id:'~x',type:2,code:'\"never\"'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~a'},{fromNode:'~s',toNode:'~x',code:'$context.amount < 10'},{fromNode:'~a',toNode:'~e'}]");
        publish("paid", "{\"amount\":42}");
        Map process = waitProcess(flow, 1);
        // flowData holds exactly what the node code put in $context, converted to Java maps and
        // lists.
        assertEquals(Map.of("amount", 42, "items", List.of(1)), process.get("flowData"));

        String id = (String) process.get("_id");
        // x is absent, and each node is recorded once, in the order the nodes ran.
        assertEquals(List.of("s", "a", "e"), stepNodes(id));
        Map step = service.getStep(ctx, id).stream().filter(s -> (prefix + "a").equals(s.get("node"))).findFirst().get();
        assertEquals("done", step.get("result"));
        // Each step keeps the result and the $script.log entries of its node's code.
        assertEquals("amount 42", ((Map) ((List) step.get("logs")).get(0)).get("text"));
    }

    /**
     * The start code's result, traced here: 0 starts a process in the first flow and keeps the
     * event from the second flow; -1 starts nothing in the first flow and passes the event on; 1
     * starts in both. This relies on the first flow, created earlier, getting the event first.
     */
    @Test
    public void startCodeIgnoresStartsAndStopsOrPassesTheEvent() throws Exception {
        String first = flow("[{_id:'~s',type:0,event:'~go',code:'$event.r'}]", "[]");
        String second = flow("[{_id:'~t',type:0,event:'~go',code:'1'}]", "[]");
        publish("go", "{\"r\":0}");
        publish("go", "{\"r\":-1}");
        // Events are handled in order, so once the second flow has its process from r=-1, the
        // first flow's process from r=0 already exists.
        waitFor("the second flow's process", () -> processes(second).size() == 1);
        assertEquals(1, processes(first).size());
        assertEquals(-1, ((Map) processes(second).get(0).get("eventData")).get("r"));

        publish("go", "{\"r\":1}");
        waitFor("both flows' processes", () -> processes(first).size() == 2 && processes(second).size() == 2);
    }

    @Test
    public void eventNodeWaitsForItsOwnEvent() throws Exception {
        // The event node's code returns 0 when the confirmation carries the order's id, and -1
        // otherwise.
        String flow = flow("[{_id:'~s',type:0,event:'~order',code:'$context.id = $event.id; 1'},"
                        + "{_id:'~w',type:3,event:'~confirm',code:'$event.id == $context.id ? 0 : -1'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~w'},{fromNode:'~w',toNode:'~e'}]");
        publish("order", "{\"id\":7}");
        waitFor("a waiting branch", () -> !processes(flow).isEmpty() && waiting((String) processes(flow).get(0).get("_id")) == 1);
        String id = (String) processes(flow).get(0).get("_id");

        publish("confirm", "{\"id\":8}");
        // A -1 is stored as the process result while the branch keeps waiting and the process
        // stays running.
        waitFor("the declined event", () -> Integer.valueOf(-1).equals(processes(flow).get(0).get("result")));
        assertEquals(1, waiting(id));
        assertEquals(0, processes(flow).get(0).get("status"));

        publish("confirm", "{\"id\":7}");
        waitProcess(flow, 1);
        // w appears twice: once for the refused event and once for the accepted one.
        assertEquals(List.of("s", "w", "w", "e"), stepNodes(id));
    }

    @Test
    public void pollNodeMergesBranchesAndRerunsWhileFalse() throws Exception {
        // Two lines from s to p send two branches into p, and p reruns every second while its code
        // gives false.
        String flow = flow("[{_id:'~s',type:0,event:'~go',code:'1'},"
                        + "{_id:'~p',type:4,duration:1,code:'$context.n = ($context.n || 0) + 1; $context.n < 2 ? false : \"ok\"'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~p'},{fromNode:'~s',toNode:'~p'},{fromNode:'~p',toNode:'~e'}]");
        publish("go", "{}");
        Map process = waitProcess(flow, 1);
        // n ends at 2: one false run, then "ok". The two branches did not each run p's code.
        assertEquals(2, ((Number) ((Map) process.get("flowData")).get("n")).intValue());
        // p is recorded once, although its code ran twice.
        assertEquals(List.of("s", "p", "e"), stepNodes((String) process.get("_id")));
    }

    @Test
    public void failingCodeRecordsAFailedStepAndFailsTheProcess() throws Exception {
        // Calling an undefined function makes the script engine throw after the log call has
        // already run.
        String flow = flow("[{_id:'~s',type:0,event:'~go',code:'1'},{_id:'~a',type:1,code:'$script.log(\"info\", \"before\"); noSuchFunction()'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~a'},{fromNode:'~a',toNode:'~e'}]");
        publish("go", "{}");
        Map process = waitProcess(flow, -1);
        Map step = service.getStep(ctx, (String) process.get("_id")).stream().filter(s -> (prefix + "a").equals(s.get("node"))).findFirst().get();
        assertEquals(false, step.get("ok"));
        assertTrue(step.get("result").toString().contains("noSuchFunction"));
        // The log written before the failure is kept on the failed step.
        assertEquals(1, ((List) step.get("logs")).size());
    }

    @Test
    public void endNodeFinishesOnlyWhenNoBranchIsLeft() throws Exception {
        // s leads straight to e, and also through w, which waits for ~go, to e.
        String flow = flow("[{_id:'~s',type:0,event:'~start',code:'1'},{_id:'~w',type:3,event:'~go'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~e'},{fromNode:'~s',toNode:'~w'},{fromNode:'~w',toNode:'~e'}]");
        publish("start", "{}");
        waitFor("the first branch at the end", () -> !processes(flow).isEmpty() && stepNodes((String) processes(flow).get(0).get("_id")).contains("e"));
        // One branch has reached e, but the process keeps running while the branch at w is left.
        assertEquals(0, processes(flow).get(0).get("status"));
        publish("go", "{}");
        waitProcess(flow, 1);

        // The end branch counts while the event's branch is between its old thread and its next.
        String raced = flow("[{_id:'~s2',type:0,event:'~start2',code:'1'},{_id:'~w2',type:3,event:'~go2'},{_id:'~e2',type:-1,code:'java.lang.Thread.sleep(1000)'}]",
                "[{fromNode:'~s2',toNode:'~e2'},{fromNode:'~s2',toNode:'~w2'},{fromNode:'~w2',toNode:'~e2',code:'java.lang.Thread.sleep(2000)'}]");
        publish("start2", "{}");
        waitFor("the first branch in the end node", () -> !processes(raced).isEmpty() && ServiceRun.serviceRun.flowData.containsKey(processes(raced).get(0).get("_id")));
        publish("go2", "{}");
        // e2 is recorded twice, once for each branch, and the process finishes only after both.
        assertEquals(2, Collections.frequency(stepNodes((String) waitProcess(raced, 1).get("_id")), "e2"));
    }

    //------------------------------ history and control ------------------------------
    @Test
    public void processesAreListedStoppedAndDeletedWithTheirFlow() throws Exception {
        String flow = flow("[{_id:'~s',type:0,event:'~start',code:'1'},{_id:'~w',type:3,event:'~go'},{_id:'~e',type:-1}]",
                "[{fromNode:'~s',toNode:'~w'},{fromNode:'~w',toNode:'~e'}]");
        publish("start", "{\"order\":5}");
        publish("start", "{\"order\":6}");
        // processes(flow).get(1) is the newer process; by the time its branch waits, the older
        // one's already is.
        waitFor("two waiting branches", () -> processes(flow).size() == 2 && waiting((String) processes(flow).get(1).get("_id")) == 1);
        // Filters on the flow, the event ignoring case, a query on eventData (order 5), and 0 for
        // the status filter; only the first process matches.
        List<Map> found = (List<Map>) service.listProcess(ctx, flow, prefix.toUpperCase() + "START", Map.of("eventData.order", 5), 0, null, 0, 0)[1];
        assertEquals(1, found.size());
        assertEquals(0L, service.listProcess(ctx, flow, null, null, 1, null, 0, 0)[0]);
        String first = (String) found.get(0).get("_id");
        // Only s has a step, since w has not yet had its event.
        assertEquals(List.of("s"), stepNodes(first));

        // While the process runs, deleting it, deleting its flow or replacing the diagram are all
        // refused.
        for (Callable refused : List.<Callable>of(() -> { service.delProcess(ctx, first); return null; },
                () -> { service.delFlow(ctx, flow); return null; },
                () -> { service.setFlowDiagram(ctx, flow, json("[]"), json("[]")); return null; })) {
            try {
                refused.call();
                fail("refused while running");
            } catch (Exception expected) {
            }
        }

        for (Map process : processes(flow))
            service.stopProcess(ctx, (String) process.get("_id"));
        // A stopped process gets status -2, and its waiting branches are removed.
        assertEquals(-2, processes(flow).get(0).get("status"));
        assertEquals(0, waiting(first));

        // Deleting a process also deletes its steps.
        service.delProcess(ctx, first);
        assertEquals(1, processes(flow).size());
        assertTrue(service.getStep(ctx, first).isEmpty());
        String second = (String) processes(flow).get(0).get("_id");
        // Deleting the flow removes its remaining processes and their steps, its nodes and lines,
        // and the flow itself.
        service.delFlow(ctx, flow);
        assertTrue(processes(flow).isEmpty());
        assertTrue(service.getStep(ctx, second).isEmpty());
        assertTrue(((List) service.getFlowDiagram(ctx, flow)[0]).isEmpty());
        assertTrue(service.getFlow(ctx, List.of(flow)).isEmpty());
    }
}
