/*
 * Exposes service entry points that store and query event definitions, flow definitions, flow
 * diagrams (nodes and lines) and the process instances run from those flows, all in MongoDB
 * collections reached through Service.MongoDBInst. A flow's diagram is replaced as a whole, and
 * the flow's events list is derived from the diagram's type 0 nodes. A process record with status
 * 0 counts as still running. Deleting a flow, replacing its diagram or deleting a process is
 * refused while such a record exists, and stopping a process moves it out of status 0. Deleting or
 * modifying a flow or its diagram ends with ServiceRun.adjustListener, and list queries return a
 * total count next to one page of results.
 */
package pridalia.service.ubsi.eventflow;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

/**
 * Holds no fields; every entry works only through the shared Service.MongoDBInst database handle.
 */
public class ServiceEntry
{
  //------------------------------事件定义------------------------------
  @USEntry(
    tips="新增/修改事件定义",
    params={
      @USParam(name="id",     tips="事件ID"),
      @USParam(name="desc",   tips="事件说明"),
      @USParam(name="data",   tips="事件数据说明"),
      @USParam(name="domain", tips="事件所属的数据域")
    },
    readonly=false
  )
  public void setEvent(ServiceContext ctx, String id, String desc, String data, String domain)
    throws Exception
  {
    DB.Event evt = new DB.Event();
    // When checkEmpty yields null for the given id, a fresh UUID becomes the key, so a blank id
    // creates a new event rather than overwriting one.
    id = Util.checkEmpty(id);
    evt._id    = (id == null ? Util.getUUID() : id);
    evt.desc   = desc;
    evt.data   = data;
    evt.domain = domain;
    
    MongoCollection<DB.Event> col = Service.MongoDBInst.getCollection(DB.COL_EVENT, DB.Event.class);
    // Upsert replaces the whole stored document, so a desc, data or domain passed as null
    // overwrites the old value instead of keeping it; with no match a new document is inserted.
    col.replaceOne(new Document("_id", evt._id), evt, new ReplaceOptions().upsert(true));
  }
  
  @USEntry(
    tips="删除事件定义",
    params=@USParam(name="id", tips="事件ID"),
    readonly=false
  )
  public void delEvent(ServiceContext ctx, String id) throws Exception
  {
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_EVENT);
    col.deleteOne(new Document("_id", id));
  }
  
  @USEntry(
    tips="获得事件定义",
    params=@USParam(name="id", tips="事件ID(模糊查询)，null表示不限"),
    result="事件定义(DB.Event)"
  )
  public Map getEvent(ServiceContext ctx, String id) throws Exception
  {
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_EVENT);
    // Matches _id exactly and returns null when no event has that id.
    return (Document)col.find(new Document("_id", id)).first();
  }
  
  @USEntry(
    tips="查询事件定义",
    params={
      @USParam(name="id",     tips="事件ID(模糊查询)，null表示不限"),
      @USParam(name="domain", tips="事件所属的数据域，null表示不限"),
      @USParam(name="sortby", tips="排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
      @USParam(name="skip",   tips="跳过的数量"),
      @USParam(name="limit",  tips="返回的数量，0表示不限")
    },
    result="格式：[ 总数量(long), 事件定义(DB.Event)的列表(List<Map>) ]"
  )
  public Object[] listEvent(
    ServiceContext ctx, String id, String domain, List sortby, int skip, int limit)
    throws Exception
  {
    Document q = new Document();
    // Each filter is added only when its argument is non-null, so all nulls give an empty query
    // that matches every event.
    if(id != null)
      q.append("_id", Util.fuzzyMatch(id, false, false, true));
    if(domain != null)
      q.append("domain", domain);
    
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_EVENT);
    // The count uses the same filter without skip or limit, so it is the total; e.g. 25 matches
    // with skip 20 and limit 10 give 25 and at most 5 items.
    return new Object[]{
      col.countDocuments(q),
      MongoUtil.query(col, q, sortby == null ? null : Util.toBson(sortby.toArray()), skip, limit, null)
    };
  }
  //------------------------------流程定义------------------------------
  @USEntry(
    tips="新增流程定义",
    params={
      @USParam(name="name",   tips="流程名字"),
      @USParam(name="desc",   tips="流程说明"),
      @USParam(name="domain", tips="流程所属的数据域"),
      @USParam(name="status", tips="流程状态")
    },
    readonly=false,
    result="流程ID"
  )
  public String addFlow(ServiceContext ctx, String name, String desc, String domain, int status)
    throws Exception
  {
    DB.Flow flow = new DB.Flow();
    // The id is the hex form of a new ObjectId, so callers cannot choose it and insertOne does not
    // collide with an existing flow.
    flow._id        = new ObjectId().toHexString();
    flow.name       = name;
    flow.desc       = desc;
    flow.domain     = domain;
    flow.status     = status;
    flow.updateTime = System.currentTimeMillis();
    
    MongoCollection<DB.Flow> col = Service.MongoDBInst.getCollection(DB.COL_FLOW, DB.Flow.class);
    col.insertOne(flow);
    return flow._id;
  }
  
  @USEntry(
    tips="删除流程定义",
    params=@USParam(name="flow", tips="流程ID"),
    readonly=false
  )
  public void delFlow(ServiceContext ctx, String flow) throws Exception
  {
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
    // Refuses while any process of this flow still has status 0, the running state that
    // stopProcess leaves.
    if(col.countDocuments(new Document("flow", flow).append("status", 0)) > 0)
      throw new Exception("process of flow still in execution");
    
    Document q = new Document("flow", flow);
    // Process ids are collected before deleteMany, since afterwards they can no longer be found;
    // they drive the thread and step cleanup below.
    Collection processes = col.distinct("_id", q, String.class).into(new ArrayList<>());
    col.deleteMany(q);
    
    col = Service.MongoDBInst.getCollection(DB.COL_FLOW);
    col.deleteOne(new Document("_id", flow));
    
    col = Service.MongoDBInst.getCollection(DB.COL_NODE);
    // The same flow filter serves nodes and lines because setFlowDiagram stamps each of them with
    // the flow id.
    col.deleteMany(q);
    
    col = Service.MongoDBInst.getCollection(DB.COL_LINE);
    col.deleteMany(q);
    
    // If the flow had no processes the $in list is empty and the thread and step deletes match
    // nothing.
    q = new Document("process", new Document("$in", processes));
    
    col = Service.MongoDBInst.getCollection(DB.COL_THREAD);
    col.deleteMany(q);
    
    col = Service.MongoDBInst.getCollection(DB.COL_STEP);
    col.deleteMany(q);
    
    ServiceRun.adjustListener();
  }
  
  @USEntry(
    tips="修改流程定义",
    params={
      @USParam(name="flow",   tips="流程ID"),
      @USParam(name="name",   tips="流程名字，null不表示不修改"),
      @USParam(name="desc",   tips="流程说明，null不表示不修改"),
      @USParam(name="domain", tips="流程所属的数据域，null不表示不修改"),
      @USParam(name="status", tips="流程状态，null不表示不修改")
    },
    readonly=false
  )
  public void setFlow(
    ServiceContext ctx, String flow, String name, String desc, String domain, Integer status)
    throws Exception
  {
    // Only non-null arguments go into $set, but updateTime is always set, so a call with all nulls
    // still refreshes the timestamp; an unknown flow id updates nothing and raises no error.
    Document doc = new Document();
    if(name != null)
      doc.append("name", name);
    if(desc != null)
      doc.append("desc", desc);
    if(domain != null)
      doc.append("domain", domain);
    if(status != null)
      doc.append("status", status);
    doc.append("updateTime", System.currentTimeMillis());
    
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_FLOW);
    col.updateOne(new Document("_id", flow), new Document("$set", doc));
    
    ServiceRun.adjustListener();
  }
  
  @USEntry(
    tips="获得流程定义",
    params=@USParam(name="ids", tips="流程ID的列表"),
    result="流程定义(DB.Flow)的列表"
  )
  public List<Map> getFlow(ServiceContext ctx, List<String> ids) throws Exception
  {
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_FLOW);
    // Ids that match no flow are simply absent from the returned list.
    return MongoUtil.query(col, new Document("_id", new Document("$in", ids)), null, 0, 0, null);
  }
  
  @USEntry(
    tips="查询流程定义",
    params={
      @USParam(name="name",    tips="流程名字(模糊查询)，null表示不限"),
      @USParam(name="event",   tips="响应事件(模糊查询)，null表示不限"),
      @USParam(name="domain",  tips="流程所属的数据域，null表示不限"),
      @USParam(name="status",  tips="状态，0:正常，x:不正常，null表示不限"),
      @USParam(name="sortby",  tips="排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
      @USParam(name="skip",    tips="跳过的数量"),
      @USParam(name="limit",   tips="返回的数量，0表示不限")
    },
    result="格式：[ 总数量(long), 流程定义(DB.Flow)的列表(List<Map>) ]"
  )
  public Object[] listFlow(
    ServiceContext ctx, String name, String event, String domain, Integer status,
    List sortby, int skip, int limit) throws Exception
  {
    Document q = new Document();
    if(name != null)
      q.append("name", Util.fuzzyMatch(name, false, false, true));
    if(event != null)
      q.append("events", Util.fuzzyMatch(event, false, false, true));
    if(domain != null)
      q.append("domain", domain);
    if(status != null)
      q.append("status", (status == 0 ? 0 : new Document("$ne", 0)));
    
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_FLOW);
    return new Object[]{
      col.countDocuments(q),
      MongoUtil.query(col, q, sortby == null ? null : Util.toBson(sortby.toArray()), skip, limit, null)
    };
  }
  
  //------------------------------流程图定义------------------------------
  @USEntry(
    tips="获得流程图",
    params=@USParam(name="flow", tips="流程ID"),
    result="格式：[ 流程节点(DB.Node)的列表(List<Map>), 流程连线(DB.Line)的列表(List<Map>) ]"
  )
  public Object[] getFlowDiagram(ServiceContext ctx, String flow) throws Exception
  {
    Document q = new Document("flow", flow);
    // Both lists are capped at 10000 entries.
    return new Object[]{
      MongoUtil.query(Service.MongoDBInst.getCollection(DB.COL_NODE), q, null, 0, 10000, null),
      MongoUtil.query(Service.MongoDBInst.getCollection(DB.COL_LINE), q, null, 0, 10000, null)
    };
  }
  
  @USEntry(
    tips="设置流程图",
    params={
      @USParam(name="flow", tips="流程ID"),
      @USParam(name="node", tips="流程的节点定义"),
      @USParam(name="line", tips="流程的连线定义")
    },
    readonly=false
  )
  public void setFlowDiagram(ServiceContext ctx, String flow, List<Map> node, List<Map> line)
    throws Exception
  {
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
    if(col.countDocuments(new Document("flow", flow).append("status", 0)) > 0)
      throw new Exception("process of flow still in execution");
    
    col = Service.MongoDBInst.getCollection(DB.COL_FLOW);
    // The existence check runs before any write, so an unknown flow leaves the node and line
    // collections untouched.
    if(col.countDocuments(new Document("_id", flow)) == 0)
      throw new Exception("flow not found");
    
    Set<String> events = new HashSet<String>();
    // Every node must carry its own _id and is stamped with the flow id; the event of each type 0
    // node goes into a set, so two nodes on the same event yield one entry.
    for(int i=0; i<node.size(); i++)
      {
        Map nd = node.get(i);
        if(Util.checkEmpty((String)nd.get("_id")) == null)
          throw new Exception("node's _id is empty");
        nd.put("flow", flow);
        int type = (Integer)nd.get("type");
        // type 0 nodes are the ones that respond to an event
        if(type == 0)
          {
            String event = (String)nd.get("event");
            if(Util.checkEmpty(event) != null)
              events.add(event);
          }
        // Entries of the caller's list are replaced by Document copies so insertMany on the
        // untyped collection accepts them; the caller's lists are changed in place.
        node.set(i, new Document(nd));
      }
    
    for(int i=0; i<line.size(); i++)
      {
        Map ln = line.get(i);
        // A line without an _id gets a generated ObjectId hex string, unlike nodes, which are
        // rejected.
        if(Util.checkEmpty((String)ln.get("_id")) == null)
          ln.put("_id", new ObjectId().toHexString());
        ln.put("flow", flow);
        line.set(i, new Document(ln));
      }
    
    Document q = new Document("flow", flow);
    MongoCollection col_node = Service.MongoDBInst.getCollection(DB.COL_NODE);
    // Delete-then-insert replaces the whole diagram; the isEmpty guards are needed because the
    // driver's insertMany rejects an empty list.
    col_node.deleteMany(q);
    if(!node.isEmpty())
      col_node.insertMany(node);
    
    MongoCollection col_line = Service.MongoDBInst.getCollection(DB.COL_LINE);
    col_line.deleteMany(q);
    if(!line.isEmpty())
      col_line.insertMany(line);
    
    Document doc = new Document("events", events).append("updateTime", System.currentTimeMillis());
    // col still refers to the flow collection from the existence check; events is overwritten by
    // the new set, e.g. nodes on events A, A and B give [A, B].
    col.updateOne(new Document("_id", flow), new Document("$set", doc));
    
    ServiceRun.adjustListener();
  }
  //------------------------------流程运行相关------------------------------
  @USEntry(
    tips="查询流程执行实例",
    params={
      @USParam(name="flow",       tips="流程定义的ID，null表示不限"),
      @USParam(name="event",      tips="响应事件(模糊查询)，null表示不限"),
      @USParam(name="eventData",  tips="事件数据(mongo语法)，null表示不限"),
      @USParam(name="status",     tips="状态，0:未结束，x:已结束，null表示不限"),
      @USParam(name="sortby",     tips="排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
      @USParam(name="skip",       tips="跳过的数量"),
      @USParam(name="limit",      tips="返回的数量，0表示不限")
    },
    result="格式：[ 总数量(long), 流程执行实例(DB.Process)的列表(List<Map>) ]"
  )
  public Object[] listProcess(
    ServiceContext ctx, String flow, String event, Map eventData, Integer status, List sortby,
    int skip, int limit) throws Exception
  {
    // eventData is the base query so callers can pass raw Mongo conditions; the flow, event and
    // status filters are appended afterwards and replace any same-named keys from eventData.
    Document q = (eventData == null ? new Document() : new Document(eventData));
    if(flow != null)
      q.append("flow", flow);
    if(event != null)
      q.append("event", Util.fuzzyMatch(event, false, false, true));
    if(status != null)
      q.append("status", (status == 0 ? 0 : new Document("$ne", 0)));
    
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
    return new Object[]{
      col.countDocuments(q),
      MongoUtil.query(col, q, sortby == null ? null : Util.toBson(sortby.toArray()), skip, limit, null)
    };
  }
  
  @USEntry(
    tips="查询流程执行步骤",
    params=@USParam(name="process", tips="流程实例的ID"),
    result="流程执行步骤(DB.Step)的列表(List<Map>)，按'分支/时间'顺序排列"
  )
  public List<Map> getStep(ServiceContext ctx, String process) throws Exception
  {
    Document q = new Document("process", process);
    MongoCollection col = Service.MongoDBInst.getCollection(DB.COL_STEP);
    // Sorting by thread, then enterTime groups the steps of each branch and orders them in time;
    // at most 10000 steps are returned.
    return MongoUtil.query(
      col, q, 
      Util.toBson(new Object[]{ "thread", 1, "enterTime", 1 }),
      0, 10000, null
    );
  }
  
  @USEntry(
    tips="终止流程实例",
    params=@USParam(name="process", tips="流程实例的ID"),
    readonly=false
  )
  public void stopProcess(ServiceContext ctx, String process) throws Exception
  {
    // Only a running process matches, so a missing or already ended one makes the call return
    // silently.
    Document q = new Document("_id", process).append("status", 0);
    MongoCollection<Document> col = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
    if(col.countDocuments(q) == 0)
      return;
    
    // Status -2 marks manual termination, and the stop time and reason are recorded.
    Document set = new Document("status", -2)
                     .append("stopTime", System.currentTimeMillis())
                     .append("result", "manually terminated");
    col.updateOne(q, new Document("$set", set));
    
    // Thread records are removed, but step records stay so getStep can still show the history.
    Service.MongoDBInst.getCollection(DB.COL_THREAD).deleteMany(new Document("process", process));
  }
  
  @USEntry(
    tips="删除流程实例",
    params=@USParam(name="process", tips="流程实例的ID"),
    readonly=false
  )
  public void delProcess(ServiceContext ctx, String process) throws Exception
  {
    MongoCollection<Document> col = Service.MongoDBInst.getCollection(DB.COL_PROCESS);
    // A running process must be stopped first; for an unknown id the deletes below simply match
    // nothing.
    if(col.countDocuments(new Document("_id", process).append("status", 0)) > 0)
      throw new Exception("process still in execution");
    
    // Steps and threads are deleted before the process record itself.
    Service.MongoDBInst.getCollection(DB.COL_STEP).deleteMany(new Document("process", process));
    Service.MongoDBInst.getCollection(DB.COL_THREAD).deleteMany(new Document("process", process));
    col.deleteOne(new Document("_id", process));
  }
}
