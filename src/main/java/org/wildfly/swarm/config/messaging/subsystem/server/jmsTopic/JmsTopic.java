package org.wildfly.swarm.config.messaging.subsystem.server.jmsTopic;

import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * One jms-topic entry. Fields are boxed and start null, so an unset count reads as null, not 0.
 */
@Address("/subsystem=messaging-activemq/server=*/jms-topic=*")
public class JmsTopic<T extends JmsTopic> {

    /**
     * The key is kept as passed in and is never reassigned in this class.
     */
    public JmsTopic(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * The number of messages the topic has delivering, across all subscriptions (including subscription queues,
     * scheduled, and paging).
     */

    private Integer deliveringCount;

    @ModelNodeBinding(detypedName = "delivering-count")
    public Integer deliveringCount() {
        return this.deliveringCount;
    }

    /**
     * This count is an Integer, as are the durable, non-durable and subscription counts, while
     * messageCount and messagesAdded are Long. Adding an Integer to a Long widens the result to
     * long.
     */
    public T deliveringCount(Integer value) {
        this.deliveringCount = value;
        return (T) this;
    }

    /**
     * The number of durable messages the topic has across all durable subscriptions (including subscription queues,
     * scheduled, and paging).
     */

    private Integer durableMessageCount;

    @ModelNodeBinding(detypedName = "durable-message-count")
    public Integer durableMessageCount() {
        return this.durableMessageCount;
    }

    /**
     * Unboxing in arithmetic throws NullPointerException when the field was never set.
     */
    public T durableMessageCount(Integer value) {
        this.durableMessageCount = value;
        return (T) this;
    }

    /**
     * The number of durable subscriptions this topic has
     */

    private Integer durableSubscriptionCount;

    @ModelNodeBinding(detypedName = "durable-subscription-count")
    public Integer durableSubscriptionCount() {
        return this.durableSubscriptionCount;
    }

    public T durableSubscriptionCount(Integer value) {
        this.durableSubscriptionCount = value;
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
     * The list is shared with the caller, not copied.
     */
    public T entries(List<String> value) {
        this.entries = value;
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
     * Kept apart from entries, and each setter replaces only its own list.
     */
    public T legacyEntries(List<String> value) {
        this.legacyEntries = value;
        return (T) this;
    }

    /**
     * The number of messages the topic has across all subscriptions (including subscription queues, scheduled, and
     * paging).
     */

    private Long messageCount;

    @ModelNodeBinding(detypedName = "message-count")
    public Long messageCount() {
        return this.messageCount;
    }

    /**
     * Long holds values above 2,147,483,647, where the Integer counts would overflow.
     */
    public T messageCount(Long value) {
        this.messageCount = value;
        return (T) this;
    }

    /**
     * The number of messages added to this topic since it was created.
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
     * The number of non-durable messages the topic has across all of its non-durable subscriptions (including
     * subscription queues, scheduled, and paging).
     */

    private Integer nonDurableMessageCount;

    @ModelNodeBinding(detypedName = "non-durable-message-count")
    public Integer nonDurableMessageCount() {
        return this.nonDurableMessageCount;
    }

    public T nonDurableMessageCount(Integer value) {
        this.nonDurableMessageCount = value;
        return (T) this;
    }

    /**
     * The number of non-durable subscriptions this topic has
     */

    private Integer nonDurableSubscriptionCount;

    @ModelNodeBinding(detypedName = "non-durable-subscription-count")
    public Integer nonDurableSubscriptionCount() {
        return this.nonDurableSubscriptionCount;
    }

    public T nonDurableSubscriptionCount(Integer value) {
        this.nonDurableSubscriptionCount = value;
        return (T) this;
    }

    /**
     * The number of subscriptions this topic has
     */

    private Integer subscriptionCount;

    @ModelNodeBinding(detypedName = "subscription-count")
    public Integer subscriptionCount() {
        return this.subscriptionCount;
    }

    /**
     * Nothing here ties this to the durable and non-durable subscription counts, and each is set
     * on its own.
     */
    public T subscriptionCount(Integer value) {
        this.subscriptionCount = value;
        return (T) this;
    }

    /**
     * Whether the topic is temporary
     */

    private Boolean temporary;

    @ModelNodeBinding(detypedName = "temporary")
    public Boolean temporary() {
        return this.temporary;
    }

    /**
     * Null means unknown rather than false.
     */
    public T temporary(Boolean value) {
        this.temporary = value;
        return (T) this;
    }

    /**
     * Topic address
     */
    private String topicAddress;

    @ModelNodeBinding(detypedName = "topic-address")
    public String topicAddress() {
        return this.topicAddress;
    }

    /**
     * Stored as given, and no format is checked.
     */
    public T topicAddress(String value) {
        this.topicAddress = value;
        return (T) this;
    }

}
