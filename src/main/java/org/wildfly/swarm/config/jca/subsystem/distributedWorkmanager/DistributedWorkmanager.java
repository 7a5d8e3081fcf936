/*
 * Models one JCA distributed work manager whose key comes from the constructor, with string and
 * map attributes plus two lists of thread-pool children. Attribute setters overwrite the stored
 * value and return the instance for chaining, while the child lists sit in an inner holder and the
 * list setters only append. subresources() exposes that same holder, so reads and adds share
 * state.
 */
package org.wildfly.swarm.config.jca.subsystem.distributedWorkmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.wildfly.apigen.invocation.Address;
import org.wildfly.apigen.invocation.ModelNodeBinding;
import org.wildfly.apigen.invocation.Subresource;
import org.wildfly.swarm.config.jca.subsystem.distributedWorkmanager.longRunningThreads.LongRunningThreads;
import org.wildfly.swarm.config.jca.subsystem.distributedWorkmanager.shortRunningThreads.ShortRunningThreads;

@Address("/subsystem=jca/distributed-workmanager=*")
public class DistributedWorkmanager<T extends DistributedWorkmanager> {

    private String key;

    private String name;
    private String policy;
    /**
     * Stored by reference as given, so later changes to the caller's map show up here.
     */
    private Map policyOptions;
    private String selector;
    private Map selectorOptions;

    /**
     * Created once with the instance and never replaced, so every add and read of children goes
     * through the same lists.
     */
    private DistributedWorkmanagerResources subresources = new DistributedWorkmanagerResources();

    /**
     * Non-static, so each holder belongs to one work manager; its lists start empty and are
     * returned live, not copied.
     */
    public class DistributedWorkmanagerResources {

        private List<LongRunningThreads> longRunningThreads = new ArrayList<>();
        private List<ShortRunningThreads> shortRunningThreads = new ArrayList<>();

        @Subresource
        public List<LongRunningThreads> longRunningThreads() {
            return this.longRunningThreads;
        }

        @Subresource
        public List<ShortRunningThreads> shortRunningThreads() {
            return this.shortRunningThreads;
        }

    }

    public DistributedWorkmanager(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    @ModelNodeBinding(detypedName = "name")
    public String name() {
        return this.name;
    }

    public T name(String value) {
        this.name = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "policy")
    public String policy() {
        return this.policy;
    }

    public T policy(String value) {
        this.policy = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "policy-options")
    public Map policyOptions() {
        return this.policyOptions;
    }

    public T policyOptions(Map value) {
        this.policyOptions = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "selector")
    public String selector() {
        return this.selector;
    }

    public T selector(String value) {
        this.selector = value;
        return (T) this;
    }

    @ModelNodeBinding(detypedName = "selector-options")
    public Map selectorOptions() {
        return this.selectorOptions;
    }

    public T selectorOptions(Map value) {
        this.selectorOptions = value;
        return (T) this;
    }

    public DistributedWorkmanagerResources subresources() {
        return this.subresources;
    }

    /**
     * Appends all given items after any already present, so passing the same list twice leaves
     * duplicates; a null list makes addAll throw NullPointerException.
     */
    public T longRunningThreads(List<LongRunningThreads> value) {
        this.subresources.longRunningThreads.addAll(value);
        return (T) this;
    }

    public T longRunningThreads(LongRunningThreads value) {
        this.subresources.longRunningThreads.add(value);
        return (T) this;
    }

    public T shortRunningThreads(List<ShortRunningThreads> value) {
        this.subresources.shortRunningThreads.addAll(value);
        return (T) this;
    }

    /**
     * Appends one item; ArrayList accepts null and duplicates, so neither is rejected here.
     */
    public T shortRunningThreads(ShortRunningThreads value) {
        this.subresources.shortRunningThreads.add(value);
        return (T) this;
    }

}
