/*
 * Models one thread pool in the ejb3 subsystem, holding settings such as the maximum thread count,
 * keepalive time and thread factory beside counters such as the active, completed, rejected and
 * largest thread counts. All values sit side by side in boxed fields, with no validation and no
 * link between them. Each getter carries its hyphenated name in the binding annotation, and each
 * setter overwrites one field and returns this as T.
 */
package org.wildfly.swarm.config.ejb3.subsystem.threadPool;

import java.util.Map;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=ejb3/thread-pool=*")
public class ThreadPool<T extends ThreadPool> {

    public ThreadPool(String key) {
        this.key = key;
    }

    private String key;

    public String getKey() {
        return this.key;
    }

    private Integer activeCount;
    private Integer completedTaskCount;
    private Integer currentThreadCount;
    /**
     * Typed as a raw Map, so the compiler checks neither the key types nor the value types. The
     * map reference is kept exactly as passed, so later changes the caller makes through it show
     * up here.
     */
    private Map keepaliveTime;
    private Integer largestThreadCount;
    private Integer maxThreads;
    /**
     * Separate from the key given to the constructor; this class does not keep the two in step.
     */
    private String name;
    private Integer queueSize;
    private Integer rejectedCount;
    private Integer taskCount;
    private String threadFactory;

    @ModelNodeBinding(detypedName = "active-count")
    public Integer activeCount() {
        return this.activeCount;
    }

    /**
     * Counter fields can be set like any setting. Nothing here recomputes them or checks them
     * against each other, for example activeCount against maxThreads.
     */
    public T activeCount(Integer value) {
        this.activeCount = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "completed-task-count")
    public Integer completedTaskCount() {
        return this.completedTaskCount;
    }

    public T completedTaskCount(Integer value) {
        this.completedTaskCount = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "current-thread-count")
    public Integer currentThreadCount() {
        return this.currentThreadCount;
    }

    public T currentThreadCount(Integer value) {
        this.currentThreadCount = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "keepalive-time")
    public Map keepaliveTime() {
        return this.keepaliveTime;
    }

    public T keepaliveTime(Map value) {
        this.keepaliveTime = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "largest-thread-count")
    public Integer largestThreadCount() {
        return this.largestThreadCount;
    }

    public T largestThreadCount(Integer value) {
        this.largestThreadCount = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "max-threads")
    public Integer maxThreads() {
        return this.maxThreads;
    }

    public T maxThreads(Integer value) {
        this.maxThreads = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "name")
    public String name() {
        return this.name;
    }

    public T name(String value) {
        this.name = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "queue-size")
    public Integer queueSize() {
        return this.queueSize;
    }

    public T queueSize(Integer value) {
        this.queueSize = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "rejected-count")
    public Integer rejectedCount() {
        return this.rejectedCount;
    }

    public T rejectedCount(Integer value) {
        this.rejectedCount = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "task-count")
    public Integer taskCount() {
        return this.taskCount;
    }

    public T taskCount(Integer value) {
        this.taskCount = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "thread-factory")
    public String threadFactory() {
        return this.threadFactory;
    }

    public T threadFactory(String value) {
        this.threadFactory = value;
        return (T) this;
    }

}
