/*
 * Holds one JMS queue resource as a mutable bean: a key fixed at construction, plus optional
 * fields for its settings and its counters. The settings include durability, selector, entry names
 * and the dead-letter and expiry addresses; the counters include message, delivering and scheduled
 * counts. Each field has a no-argument accessor carrying a detyped name and a same-named setter
 * that stores the value and returns this as T so calls chain. Nothing checks the values or keeps
 * the counters consistent with one another, and every field reads null until set.
 */
package org.wildfly.swarm.config.messaging.subsystem.server.jmsQueue;

import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=messaging-activemq/server=*/jms-queue=*")
public class JmsQueue<T extends JmsQueue> {

    /**
     * The key is stored as given, null included, and has no setter, so it stays fixed for the
     * object's life.
     */
    public JmsQueue(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * Number of consumers on the JMS queue
     */

    private Integer consumerCount;

    @ModelNodeBinding(detypedName = "consumer-count")
    public Integer consumerCount() {
        return this.consumerCount;
    }

    /**
     * Any Integer is stored as given, negative or null included.
     */
    public T consumerCount(Integer value) {
        this.consumerCount = value;
        return (T) this;
    }

    /**
     * Dead letter address to assign to queues using the matching address setting.
     */
    private String deadLetterAddress;

    @ModelNodeBinding(detypedName = "dead-letter-address")
    public String deadLetterAddress() {
        return this.deadLetterAddress;
    }

    public T deadLetterAddress(String value) {
        this.deadLetterAddress = value;
        return (T) this;
    }

    /**
     * Number of messages that have been delivered to consumers of the JMS queue but not acked
     */

    private Integer deliveringCount;

    @ModelNodeBinding(detypedName = "delivering-count")
    public Integer deliveringCount() {
        return this.deliveringCount;
    }

    public T deliveringCount(Integer value) {
        this.deliveringCount = value;
        return (T) this;
    }

    /**
     * Durable
     */

    private Boolean durable;

    @ModelNodeBinding(detypedName = "durable")
    public Boolean durable() {
        return this.durable;
    }

    public T durable(Boolean value) {
        this.durable = value;
        return (T) this;
    }

    /**
     * Entries
     */

    private List<String> entries;

    @ModelNodeBinding(detypedName = "entries")
    public List<String> entries() {
        return this.entries;
    }

    /**
     * The list is stored by reference, so later changes by the caller show through entries().
     */
    public T entries(List<String> value) {
        this.entries = value;
        return (T) this;
    }

    /**
     * Expiry address to use for messages from this queue
     */
    private String expiryAddress;

    @ModelNodeBinding(detypedName = "expiry-address")
    public String expiryAddress() {
        return this.expiryAddress;
    }

    public T expiryAddress(String value) {
        this.expiryAddress = value;
        return (T) this;
    }

    /**
     * Entries
     */

    private List<String> legacyEntries;

    @ModelNodeBinding(detypedName = "legacy-entries")
    public List<String> legacyEntries() {
        return this.legacyEntries;
    }

    /**
     * Kept apart from entries; the two lists are never merged or compared here.
     */
    public T legacyEntries(List<String> value) {
        this.legacyEntries = value;
        return (T) this;
    }

    /**
     * Number of messages currently in this queue (includes scheduled, paging, and messages pending acknowledgement).
     */

    private Long messageCount;

    /**
     * This count is a Long, unlike the Integer delivering count, so values past Integer.MAX_VALUE
     * fit; nothing here ties the two together.
     */
    @ModelNodeBinding(detypedName = "message-count")
    public Long messageCount() {
        return this.messageCount;
    }

    /**
     * The stored value is not checked against scheduledCount or deliveringCount, even though the
     * field's description says it includes both.
     */
    public T messageCount(Long value) {
        this.messageCount = value;
        return (T) this;
    }

    /**
     * Number of messages added to this queue since it was created
     */

    private Long messagesAdded;

    @ModelNodeBinding(detypedName = "messages-added")
    public Long messagesAdded() {
        return this.messagesAdded;
    }

    public T messagesAdded(Long value) {
        this.messagesAdded = value;
        return (T) this;
    }

    /**
     * Whether the JMS queue is paused
     */

    private Boolean paused;

    @ModelNodeBinding(detypedName = "paused")
    public Boolean paused() {
        return this.paused;
    }

    /**
     * A null here differs from false: it means the flag was never set on this object.
     */
    public T paused(Boolean value) {
        this.paused = value;
        return (T) this;
    }

    /**
     * Queue address
     */
    private String queueAddress;

    @ModelNodeBinding(detypedName = "queue-address")
    public String queueAddress() {
        return this.queueAddress;
    }

    public T queueAddress(String value) {
        this.queueAddress = value;
        return (T) this;
    }

    /**
     * Number of scheduled messages for this queue.
     */

    private Long scheduledCount;

    @ModelNodeBinding(detypedName = "scheduled-count")
    public Long scheduledCount() {
        return this.scheduledCount;
    }

    /**
     * Like the other counters, this is a plain overwrite: calling it twice keeps only the later
     * value.
     */
    public T scheduledCount(Long value) {
        this.scheduledCount = value;
        return (T) this;
    }

    /**
     * Selector
     */

    private String selector;

    @ModelNodeBinding(detypedName = "selector")
    public String selector() {
        return this.selector;
    }

    public T selector(String value) {
        this.selector = value;
        return (T) this;
    }

    /**
     * Temporary
     */

    private Boolean temporary;

    @ModelNodeBinding(detypedName = "temporary")
    public Boolean temporary() {
        return this.temporary;
    }

    /**
     * Setting a value only records it; these setters do not create, pause or alter any queue.
     */
    public T temporary(Boolean value) {
        this.temporary = value;
        return (T) this;
    }

}
