/*
 * Advances one branch of a stored process flow. `run` executes the pending node's script via
 * `runNode`, then either leaves a merge node waiting, spawns follow-up branches through
 * `nextNode`, or marks the process stopped once its last branch ends. Every node and line
 * execution is written as a step record, and the process document's flowData and result are
 * refreshed after each one. Thread documents in `col_thread` are the queue of branches. Their
 * insertion and deletion is paired with `ServiceRun.adjustListener` under the
 * `ServiceRun.eventListener` monitor.
 */
package pridalia.service.ubsi.eventflow;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.ScriptUtil;
import pridalia.ubsi.common.Util;

public class ServiceThread extends Thread{
    
    /**
     * The branch record being run; its `step` and `_id` are read and mutated by the static
     * helpers.
     */
    DB.Thread thread;
    /**
     * In-memory flow data handed to scripts as `$context`; scripts may modify it, and it is
     * persisted after each execution.
     */
    Map flow_data;
    DB.Node node;
    MongoCollection<DB.Thread> col_thread;
    MongoCollection<Document> col_process;
    MongoCollection<Document> col_node;

    @Override
    public void run() {
        try {
            // `runNode` returns the sentinel -71120911 on failure, after `errorStep` has already
            // deleted the thread and recorded the error.
            Object res = runNode(thread, "pending-node", null, null, flow_data, node.code, col_thread, col_process);
            if(Integer.valueOf(-71120911).equals(res)) return;//发生错误
            
            // A merge node whose script returns exactly Boolean false keeps waiting: its thread
            // document stays, and saving `step` lets the next run overwrite the same step record.
            if(node.type == 4 && isJsFalse(res)) {//merge-node
                col_thread.updateOne(new Document("_id", thread._id), new Document("$set", 
                        new Document("timestamp", System.currentTimeMillis()).append("step", thread.step)));
                return;
            }
            
            // The branch is removed before successors are inserted, so a successor reusing this
            // `_id` in `nextNode` does not collide.
            col_thread.deleteOne(new Document("_id", thread._id));//结束本分支
            if(node.type > 0) {//处于分支内的节点，需选出下一个节点
                nextNode(thread, flow_data, col_thread, col_process, col_node);
            }else {//最后节点，需判断本流程是否结束运行
                // Threads of one process share a lock: the process flow data held in memory, or
                // the node when there is none. A branch that an event moves on is deleted and
                // followed under it, so the count never falls between the two.
                Object lock = ServiceRun.serviceRun.flowData.get(thread.process); if(lock == null) lock = node;
                synchronized(lock) {
                    if(col_thread.countDocuments(new Document("process", thread.process)) > 0) return;//尚有分支在运行
                }
                col_process.updateOne(new Document("_id", thread.process).append("status", 0), new Document("$set", 
                           new Document("stopTime", System.currentTimeMillis()).append("status", 1)));
            }
        } catch(Exception e) {
            Service.ServiceLogger.error("run-thread", e.toString());
        }finally {
            // Runs on every exit path, including the early returns above.
            ServiceRun.serviceRun.flowData.remove(thread.process);//释放内存
        }
    }
    
    //获取单个node节点的输出结果
    static Object[] runCode(Object flowData, Object eventData, String code) {
        // Empty code yields no error, a null result and an empty log list, so lines without code
        // always pass the `isJsFalse` check.
        if(code == null || code.trim().isEmpty()) return new Object[] {null, null, new ArrayList<>()};
        
        Map<String, Object> context = new HashMap<>();
        context.put("$context", flowData);
        if(eventData !=null) context.put("$event", eventData);
        
        // The result triple is {exception, result, script messages}; messages are returned even on
        // failure so the error step still keeps the script's logs.
        ScriptUtil su = new ScriptUtil("pridalia.ubsi.service", Service.ServiceName, "script");
        try {
            Object res = ScriptUtil.runJs(code, su, context);
            return new Object[] {null, res, su.Messages};
        } catch(Exception e) {
            return new Object[] {e, null, su.Messages};
        }
    }
    
    //判断结果是否为false
    static boolean isJsFalse(Object jsResult) {
        // Only a real Boolean false counts; null, 0 or an empty string are not false, so such
        // results still let a line or merge node proceed.
        return (jsResult != null && (jsResult instanceof Boolean) && !((Boolean)jsResult));
    }
    
    //返回int结果
    static int jsInt(Object jsResult) {
        // Non-numeric or null results give 0; fractional numbers are truncated by `intValue`.
        return (jsResult != null && (jsResult instanceof Number)) ? ((Number)jsResult).intValue() : 0;
    }
    
    //错误处理。line不为null，正在遍历下一轮运行节点；line为null，表示正在运行当前node
    static void errorStep(String line, DB.Thread thread, String tip, String msg, long enterTime, String eventChannel, Object eventData, Map flowData, List logs, 
            MongoCollection<DB.Thread> col_thread, MongoCollection<Document> col_process) {
        Service.ServiceLogger.error(tip, msg);
        
        // A failing node ends its branch. The delete and the listener decrement share the
        // `eventListener` monitor with `nextNode`'s insert and increment, so the two stay in step.
        // A failing line leaves the thread alone.
        if(line == null) synchronized(ServiceRun.eventListener) {
            col_thread.deleteOne(new Document("_id", thread._id));
            if(eventChannel != null) ServiceRun.adjustListener(eventChannel, false);
        }
        
        DB.Step step = new DB.Step();
        // A node error reuses the thread's pending step id so the upsert overwrites that step.
        // Line errors always get a fresh id.
        step._id = (line == null && thread.step != null) ? thread.step : new ObjectId().toHexString();
        step.process = thread.process;
        step.thread = thread._id;
        step.event = eventChannel;
        step.eventData = eventData;
        step.flowData = flowData;
        step.node = (line == null) ? thread.node : null;
        step.line = line;
        step.enterTime = enterTime;
        step.leaveTime = System.currentTimeMillis();
        step.ok = false;
        step.result = msg;
        step.logs = logs;

        Service.MongoDBInst.getCollection(DB.COL_STEP).replaceOne(new Document("_id", step._id), new Document((Map)Codec.toObject(step)), new ReplaceOptions().upsert(true));
        // The `status`=0 filter means a process already stopped is not modified.
        if(col_process != null) {
            Document set = new Document("flowData", Codec.toObject(flowData)).append("result", msg);
            col_process.updateOne(new Document("_id", thread.process).append("status", 0), new Document("$set", set));//更新流程对象
        }
    }

    //运行一个node，返回结果和步骤
    static Object runNode(DB.Thread thread, String tip, String eventChannel, Object eventData, Map flowData, String code, 
            MongoCollection<DB.Thread> col_thread, MongoCollection<Document> col_process) {

        Object result;
        List logs = null;
        long enterTime = System.currentTimeMillis();
        try {//execute node code
            Object[] res = runCode(flowData, eventData, code);
            result = res[1]; logs = (List)res[2];
            // Rethrowing the captured exception lets script failures and failures inside `runCode`
            // share one error path; `logs` is assigned first so it survives.
            if(res[0] != null) throw (Exception)res[0];
        } catch(Exception e) {
            errorStep(null, thread, tip, e.toString(), enterTime, eventChannel, eventData, flowData, logs, col_thread, col_process);
            // Autoboxed to Integer, which `run` compares with `Integer.valueOf`.
            return -71120911;
        }
        
        //更新流程对象
        Document set = new Document("flowData", Codec.toObject(flowData)).append("result", Codec.toObject(result));
        col_process.updateOne(new Document("_id", thread.process).append("status", 0), new Document("$set", set));
        
        //记录步骤
        DB.Step step = new DB.Step();
        // A merge node rerun after a false result reuses the same step id, so repeated attempts
        // replace one step rather than adding new ones.
        step._id = (thread.step == null) ? new ObjectId().toHexString() : thread.step;
        step.process = thread.process;
        step.thread = thread._id;
        step.event = eventChannel;
        step.eventData = eventData;
        step.flowData = flowData;
        step.node = thread.node;
        step.line = null;
        step.enterTime = enterTime;
        step.leaveTime = System.currentTimeMillis();
        step.ok = true;
        step.result = result;
        step.logs = logs;

        Service.MongoDBInst.getCollection(DB.COL_STEP).replaceOne(new Document("_id", step._id), new Document((Map)Codec.toObject(step)), new ReplaceOptions().upsert(true));
        // `run` persists this id only on the merge-wait path; otherwise the thread document is
        // deleted.
        thread.step = step._id;//节点运行结束，节点产生的步骤连上线程
        return result;
    }
    
    //遍历所有的下个节点，生成未来运行分支
    static void nextNode(DB.Thread thread, Map flowData, MongoCollection<DB.Thread> col_thread, MongoCollection<Document> col_process, MongoCollection<Document> col_node) {
        // Only `toNode` and `code` are projected; `_id` comes back by default and serves as the
        // line id.
        List<Document> lines = Service.MongoDBInst.getCollection(DB.COL_LINE).find(new Document("fromNode", thread.node)).projection(new Document("toNode", 1).append("code", 1)).into(new ArrayList<>());
        if(lines.isEmpty()) {
            Service.ServiceLogger.warn("next-node", "next node not found, process:" + thread.process + ", node:" + thread.node);
            return;
        }
        
        // Keep the incoming id: the first line that passes reuses it for its successor branch, and
        // every later one gets a fresh ObjectId.
        String threadId = thread._id;
        boolean newThread = false;
        for(Document line : lines) {
            String lineId = line.getString("_id");
            List logs = null;
            Object result;
            long enterTime = System.currentTimeMillis();
            try {//执行line代码，判断是否进入下个节点
                Object[] res = runCode(flowData, null, line.getString("code"));
                result = res[1]; logs = (List)res[2];
                if(res[0] != null) throw (Exception)res[0];
            } catch(Exception e) {
                // A failing line is recorded and skipped; other lines are still tried, and the
                // thread is not deleted here.
                errorStep(lineId, thread, "next-node", "line:" + lineId + " error, " + e.toString(), enterTime, null, null, flowData, logs, col_thread, col_process);
                continue;
            }
            
            //更新流程对象
            Document set = new Document("flowData", Codec.toObject(flowData)).append("result", Codec.toObject(result));
            col_process.updateOne(new Document("_id", thread.process).append("status", 0), new Document("$set", set));
            
            // Example: lines A→false, B→true, C→true. A is skipped, B's branch keeps the original
            // id X, and C's gets a new id Y.
            if(isJsFalse(result)) continue;//结果为false，跳过

            //创建新的分支
            if(newThread) thread._id = new ObjectId().toHexString();
            
            //记录步骤
            DB.Step step = new DB.Step();
            step._id = new ObjectId().toHexString();
            step.process = thread.process;
            step.thread = thread._id;
            step.event = null;
            step.eventData = null;
            step.flowData = flowData;
            // For branches after the first, the step keeps the originating thread id here; the
            // first branch leaves it null.
            step.node = newThread ? threadId : null;
            step.line = lineId;
            step.enterTime = enterTime;
            step.leaveTime = System.currentTimeMillis();
            step.ok = true;
            step.result = result;
            step.logs = logs;
            Service.MongoDBInst.getCollection(DB.COL_STEP).insertOne(new Document((Map)Codec.toObject(step)));
            
            String nextNodeId = line.getString("toNode");
            // `type` is read with `getInteger`, so a node document without it would throw inside
            // `run`'s catch.
            Document node = col_node.find(new Document("_id", nextNodeId)).projection(new Document("type", 1).append("event", 1)).first();
            if(node == null) {
                Service.ServiceLogger.error("next-node", "node:" + nextNodeId + " not found, process:" + thread.process + ", line:" + lineId);
            }else {
                int nodeType = node.getInteger("type");
                String event = Util.checkEmpty(node.getString("event"));
                
                // Type 0 is treated as a start node and never queued as a successor.
                if(nodeType == 0) {
                    Service.ServiceLogger.error("next-node", "node:" + nextNodeId + " is START node, process:" + thread.process);
                }else if(nodeType == 3 && event == null) {
                    Service.ServiceLogger.error("next-node", "node:" + nextNodeId + " miss EVENT, process:" + thread.process);
                }else if(nodeType == 4 && col_thread.countDocuments(new Document("process", thread.process).append("node", nextNodeId)) > 0){
                    Service.ServiceLogger.info("next-node", "node:" + nextNodeId + " to be merged, process:" + thread.process + ", line:" + lineId);
                }else {
                    DB.Thread nextThread = new DB.Thread();
                    nextThread._id = thread._id;
                    nextThread.process = thread.process;
                    // Event nodes get -1, merge nodes 1, others 0; the queue reader presumably
                    // keys on this, but that is not visible here.
                    nextThread.timestamp = nodeType == 3 ? -1 : (nodeType == 4 ? 1 : 0);
                    nextThread.node = nextNodeId;
                    nextThread.event = nodeType == 3 ? event : null;
                    nextThread.step = null;
                    
                    // Inserting the branch and raising the listener count under one lock keeps an
                    // event-node branch and its listener registration consistent.
                    synchronized(ServiceRun.eventListener) {
                        col_thread.insertOne(nextThread);//分支生成，加入队列
                        if(nodeType == 3) ServiceRun.adjustListener(node.getString("event"), true);
                    }
                }
            }
            // Set even when the target node is missing or rejected, so the final warning only
            // fires when no line passed its check.
            newThread = true;
            // Restores the original id so the next line's branch is derived from it and later
            // error steps refer to the right thread.
            thread._id = threadId;//下一轮循环，生成新的线程标识
        }

        // Reached when every line errored or returned false, leaving the process with no branch
        // from this node.
        if(!newThread) {//没有有效的下个节点
            Service.ServiceLogger.warn("next-node", "effectively next node not found, process:" + thread.process + ", node:" + thread.node);
        }
    }
}
