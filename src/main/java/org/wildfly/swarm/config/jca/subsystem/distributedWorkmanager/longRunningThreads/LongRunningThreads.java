/*
 * Describes one long-running thread pool under a distributed work manager, keyed by a constructor
 * argument, as twelve optional values: sizing limits, queue and counter figures, a keepalive map,
 * and names of a handoff executor and thread factory. Each value has a getter bound to a dashed
 * attribute name and a same-named setter that overwrites it and returns the instance for chaining.
 * No method checks one value against another.
 */
package org.wildfly.swarm.config.jca.subsystem.distributedWorkmanager.longRunningThreads;

import java.util.Map;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.ModelNodeBinding;

@Address("/subsystem=jca/distributed-workmanager=*/long-running-threads=*")
public class LongRunningThreads<T extends LongRunningThreads> {

    private String key;

    /**
     * All fields are wrappers left null until set, so an unset count differs from zero.
     */
    private Boolean allowCoreTimeout;
    private Integer coreThreads;
    private Integer currentThreadCount;
    private String handoffExecutor;
    /**
     * Held as a raw Map by reference; its keys are not checked here.
     */
    private Map keepaliveTime;
    private Integer largestThreadCount;
    private Integer maxThreads;
    private String name;
    private Integer queueLength;
    private Integer queueSize;
    private Integer rejectedCount;
    private String threadFactory;

    /**
     * The key is fixed at construction since no setter exists for it.
     */
    public LongRunningThreads(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    @ModelNodeBinding(detypedName = "allow-core-timeout")
    public Boolean allowCoreTimeout() {
        return this.allowCoreTimeout;
    }

    public T allowCoreTimeout(Boolean value) {
        this.allowCoreTimeout = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "core-threads")
    public Integer coreThreads() {
        return this.coreThreads;
    }

    /**
     * Accepts any Integer, including null, zero or a negative, with no check against maxThreads or
     * other fields.
     */
    public T coreThreads(Integer value) {
        this.coreThreads = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "current-thread-count")
    public Integer currentThreadCount() {
        return this.currentThreadCount;
    }

    /**
     * This count can be set like any other value; no code here derives or updates it.
     */
    public T currentThreadCount(Integer value) {
        this.currentThreadCount = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "handoff-executor")
    public String handoffExecutor() {
        return this.handoffExecutor;
    }

    public T handoffExecutor(String value) {
        this.handoffExecutor = value;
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

    /**
     * Stored as given; setting maxThreads below coreThreads is not rejected by this class.
     */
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

    @ModelNodeBinding(detypedName = "queue-length")
    public Integer queueLength() {
        return this.queueLength;
    }

    public T queueLength(Integer value) {
        this.queueLength = value;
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
        // The unchecked cast of this to T lets chained calls keep a subclass type when T names
        // one.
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
