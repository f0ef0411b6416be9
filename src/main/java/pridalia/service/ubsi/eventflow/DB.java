/*
 * Declares the MongoDB document models of an event-driven flow engine and the storage layout they
 * live in. A Flow is started by event names and is drawn as a graph of Node records joined by Line
 * records, and both point back to the flow by its _id. A Process is one run of a flow, with Thread
 * records for its pending branches and Step records logging what happened at a node or line. The
 * constants name the database and one collection per model, Indexes lists the indexes that
 * Service.init creates, and Models lists the classes that getModels describes.
 */
package pridalia.service.ubsi.eventflow;

import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USNote;
import pridalia.ubsi.annotation.USNotes;
import pridalia.ubsi.common.Util;

public class DB {
    @USNotes("事件定义")
    public static class Event {
        @USNote("事件标识")
        public String _id;
        @USNote("事件描述")
        public String desc;
        @USNote("事件数据说明")
        public String data;
        @USNote("事件所属的数据域")
        public String domain;
    }

    @USNotes("流程定义")
    public static class Flow {
        @USNote("流程的标识，自动生成")
        public String _id;
        @USNote("流程的名字")
        public String name;
        @USNote("流程的描述")
        public String desc;
        @USNote("流程所属的数据域")
        public String domain;
        @USNote("流程的启动事件")
        public List<String> events;
        @USNote("流程的状态，0:正常")
        public int status;
        @USNote("更新的时间戳")
        public long updateTime;
    }

    @USNotes("流程节点定义")
    public static class Node {
        @USNote("节点ID，自动生成")
        public String _id;
        @USNote("所属的流程ID")
        public String flow;
        @USNote("节点的标题")
        public String title;
        @USNote("节点的描述")
        public String desc;
        @USNote("节点类型，0:开始，-1:结束，1:自动处理，2:人工处理，3:事件等待，4:轮询等待/合并")
        public int type;
        @USNote("位置及尺寸，[ x, y, width, height ]")
        public List<Double> draw;

        /**
         * event and duration matter only for some node types; for the others they keep their Java
         * defaults of null and 0.
         */
        @USNote("节点触发的事件，只针对'开始/事件等待'节点")
        public String event;
        @USNote("节点执行的代码，'轮询'节点代码返回false表示继续等待，'开始/事件'节点代码返回：-1:忽略/事件有效，0:继续/事件无效，1:继续/事件有效")
        public String code;

        @USNote("轮询的时间间隔，秒数，只针对'轮询等待'节点")
        public int duration;
    }

    @USNotes("流程连线定义")
    public static class Line {
        @USNote("连线ID，自动生成")
        public String _id;
        @USNote("所属的流程ID")
        public String flow;
        @USNote("连线的标题")
        public String title;
        @USNote("连线类型，0:直连，1:拐角")
        public int type;
        @USNote("前置节点ID")
        public String fromNode;
        @USNote("前置节点的锚点，0:left，1:top，2:right，3:bottom")
        public int fromAnchor;
        @USNote("后置节点ID")
        public String toNode;
        @USNote("后置节点的锚点，0:left，1:top，2:right，3:bottom")
        public int toAnchor;
        @USNote("文字锚点（中心点距离连线锚点的位移），[ offset_x, offset_y ]")
        public List<Double> draw;

        @USNote("分支连线的判断条件，代码返回false表示不能向后执行")
        public String code;
    }

    @USNotes("流程执行实例")
    public static class Process {
        @USNote("流程实例ID")
        public String _id;
        @USNote("流程ID")
        public String flow;

        @USNote("启动事件")
        public String event;
        @USNote("事件数据")
        public Object eventData;
        @USNote("流程数据")
        public Map flowData;

        @USNote("流程开始时间")
        public long startTime;
        @USNote("流程结束时间")
        public long stopTime;
        @USNote("流程当前状态，0:执行中，1:正常结束，-1:失败或异常，-2:手工终止")
        public int status;
        @USNote("流程执行结果")
        public Object result;
    }

    @USNotes("流程的待执行分支(内部使用)")
    public static class Thread {
        @USNote("流程分支ID")
        public String _id;
        @USNote("流程实例ID")
        public String process;
        @USNote("执行时间戳，0:待执行，-1:等待事件，xxx:上次轮询的时间戳")
        public long timestamp;
        @USNote("流程当前节点")
        public String node;
        @USNote("节点触发的事件类型")
        public String event;
        @USNote("执行步骤ID，null表示还未开始执行")
        public String step;
    }

    @USNotes("流程执行步骤")
    public static class Step {
        @USNote("步骤ID")
        public String _id;
        @USNote("流程实例ID")
        public String process;
        @USNote("流程分支ID")
        public String thread;
        @USNote("事件类型")
        public String event;
        @USNote("事件数据")
        public Object eventData;
        @USNote("流程数据")
        public Map flowData;
        @USNote("节点ID")
        public String node;
        @USNote("连线ID")
        public String line;

        @USNote("开始时间")
        public long enterTime;
        @USNote("结束时间")
        public long leaveTime;

        @USNote("执行是否正常")
        public boolean ok;
        @USNote("执行结果数据")
        public Object result;
        @USNote("执行日志：[{'time':xxx, 'type':xx, 'text':'xxx'}]")
        public List logs;
    }

    /**
     * Database name passed both to MongoUtil.getMongoClient and to getDatabase in Service.init.
     */
    public static final String DB = "ubsi_eventflow";
    public static final String COL_EVENT = "event";
    public static final String COL_FLOW = "flow";
    public static final String COL_NODE = "node";
    public static final String COL_LINE = "line";
    public static final String COL_PROCESS = "process";
    public static final String COL_THREAD = "thread";
    public static final String COL_STEP = "step";

    /**
     * Read as consecutive pairs: a collection name followed by a list of index keys, each a single
     * field with value 1, which is MongoDB's ascending order. Service.init hands the whole array
     * to MongoUtil.createCollectionAndIndex.
     */
    public static Object[] Indexes = new Object[] {
            COL_FLOW, Util.toList(
                Util.toBson("events", 1)
            ),
            COL_NODE, Util.toList(
                Util.toBson("flow", 1)
            ),
            COL_LINE, Util.toList(
                Util.toBson("flow", 1),
                Util.toBson("fromNode", 1)
            ),
            COL_PROCESS, Util.toList(
                Util.toBson("flow", 1),
                Util.toBson("events", 1),
                Util.toBson("status", 1)
            ),
            COL_THREAD, Util.toList(
                Util.toBson("process", 1),
                Util.toBson("timestamp", 1)
            ),
            COL_STEP, Util.toList(
                Util.toBson("flow", 1),
                Util.toBson("process", 1)
            )
    };

    /**
     * Passed to Util.getUSNotes by getModels, whose result is keyed by model and then by field,
     * with the USNotes and USNote texts as descriptions.
     */
    public static Class[] Models = { Event.class, Flow.class, Node.class, Line.class, Process.class, Step.class };
}
