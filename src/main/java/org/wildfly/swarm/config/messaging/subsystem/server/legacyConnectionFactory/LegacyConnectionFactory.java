package org.wildfly.swarm.config.messaging.subsystem.server.legacyConnectionFactory;

import java.util.List;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

/**
 * One legacy-connection-factory entry of a messaging server. Every option is boxed and starts
 * null, so unset stays distinct from false, 0 or -1. T is the subclass type returned by chained
 * setters.
 */
@Address("/subsystem=messaging-activemq/server=*/legacy-connection-factory=*")
public class LegacyConnectionFactory<T extends LegacyConnectionFactory> {

    /**
     * The key is stored as given and has no setter, and null or empty is not rejected.
     */
    public LegacyConnectionFactory(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * Whether producers created from this factory will automatically assign their <code>JMSXGroupID</code> based on the
     * target destination.
     */

    private Boolean autoGroup;

    @ModelNodeBinding(detypedName = "auto-group")
    public Boolean autoGroup() {
        return this.autoGroup;
    }

    public T autoGroup(Boolean value) {
        this.autoGroup = value;
        // The unchecked cast is erased to LegacyConnectionFactory, so it never fails here. A wrong
        // T shows up only where the result is used.
        return (T) this;
    }

    /**
     * Whether or not messages from consumers created from this factory will be acknowledged synchronously.
     */

    private Boolean blockOnAcknowledge;

    @ModelNodeBinding(detypedName = "block-on-acknowledge")
    public Boolean blockOnAcknowledge() {
        return this.blockOnAcknowledge;
    }

    /**
     * Null means not set, not false, and unboxing a null Boolean throws NullPointerException.
     */
    public T blockOnAcknowledge(Boolean value) {
        this.blockOnAcknowledge = value;
        return (T) this;
    }

    /**
     * Whether or not message producers created from this factory will send durable messages synchronously.
     */

    private Boolean blockOnDurableSend;

    @ModelNodeBinding(detypedName = "block-on-durable-send")
    public Boolean blockOnDurableSend() {
        return this.blockOnDurableSend;
    }

    public T blockOnDurableSend(Boolean value) {
        this.blockOnDurableSend = value;
        return (T) this;
    }

    /**
     * Whether or not message producers created from this factory will send non-durable messages synchronously.
     */

    private Boolean blockOnNonDurableSend;

    @ModelNodeBinding(detypedName = "block-on-non-durable-send")
    public Boolean blockOnNonDurableSend() {
        return this.blockOnNonDurableSend;
    }

    public T blockOnNonDurableSend(Boolean value) {
        this.blockOnNonDurableSend = value;
        return (T) this;
    }

    /**
     * Whether ActiveMQ Artemis should cache client large messages on the disk.
     */

    private Boolean cacheLargeMessageClient;

    @ModelNodeBinding(detypedName = "cache-large-message-client")
    public Boolean cacheLargeMessageClient() {
        return this.cacheLargeMessageClient;
    }

    /**
     * Null means unset, not false.
     */
    public T cacheLargeMessageClient(Boolean value) {
        this.cacheLargeMessageClient = value;
        return (T) this;
    }

    /**
     * How long (in milliseconds) to wait for an invocation to perform a failover.
     */

    private Long callFailoverTimeout;

    @ModelNodeBinding(detypedName = "call-failover-timeout")
    public Long callFailoverTimeout() {
        return this.callFailoverTimeout;
    }

    /**
     * In milliseconds, so 30000 means 30 seconds.
     */
    public T callFailoverTimeout(Long value) {
        this.callFailoverTimeout = value;
        return (T) this;
    }

    /**
     * How long (in milliseconds) to wait for an invocation to perform.
     */

    private Long callTimeout;

    @ModelNodeBinding(detypedName = "call-timeout")
    public Long callTimeout() {
        return this.callTimeout;
    }

    /**
     * Milliseconds, held as a Long, so 5000 waits 5 seconds per call.
     */
    public T callTimeout(Long value) {
        this.callTimeout = value;
        return (T) this;
    }

    /**
     * Period (in milliseconds) used to check if connections used by clients have failed to ping the server. Used
     * server-side to close invalid connections resulting from such failures.
     */

    private Long clientFailureCheckPeriod;

    @ModelNodeBinding(detypedName = "client-failure-check-period")
    public Long clientFailureCheckPeriod() {
        return this.clientFailureCheckPeriod;
    }

    /**
     * Milliseconds, so 30000 checks every 30 seconds.
     */
    public T clientFailureCheckPeriod(Long value) {
        this.clientFailureCheckPeriod = value;
        return (T) this;
    }

    /**
     * A client ID to apply to client connections originating from this factory.
     */
    private String clientId;

    @ModelNodeBinding(detypedName = "client-id")
    public String clientId() {
        return this.clientId;
    }

    /**
     * Stored as given, and nothing here checks that it is unique.
     */
    public T clientId(String value) {
        this.clientId = value;
        return (T) this;
    }

    /**
     * Whether the client connection factory will compress large messages.
     */

    private Boolean compressLargeMessages;

    @ModelNodeBinding(detypedName = "compress-large-messages")
    public Boolean compressLargeMessages() {
        return this.compressLargeMessages;
    }

    public T compressLargeMessages(Boolean value) {
        this.compressLargeMessages = value;
        return (T) this;
    }

    /**
     * The size of the confirmation window for client connections, in bytes.
     */

    private Integer confirmationWindowSize;

    @ModelNodeBinding(detypedName = "confirmation-window-size")
    public Integer confirmationWindowSize() {
        return this.confirmationWindowSize;
    }

    /**
     * Bytes held in an Integer, so at most 2,147,483,647. For example, 1048576 is 1 MiB.
     */
    public T confirmationWindowSize(Integer value) {
        this.confirmationWindowSize = value;
        return (T) this;
    }

    /**
     * The full name of the class which implements the load balancing policy for client connections. When not specified,
     * <code>org.apache.activemq.artemis.api.core.client.loadbalance.RoundRobinConnectionLoadBalancingPolicy</code> is
     * used by default to balance client connections across the servers evenly.
     */
    private String connectionLoadBalancingPolicyClassName;

    @ModelNodeBinding(detypedName = "connection-load-balancing-policy-class-name")
    public String connectionLoadBalancingPolicyClassName() {
        return this.connectionLoadBalancingPolicyClassName;
    }

    /**
     * A fully qualified class name stored as text, and nothing here checks that the class exists.
     */
    public T connectionLoadBalancingPolicyClassName(String value) {
        this.connectionLoadBalancingPolicyClassName = value;
        return (T) this;
    }

    /**
     * The time to live (in milliseconds) for client connections.
     */

    private Long connectionTtl;

    @ModelNodeBinding(detypedName = "connection-ttl")
    public Long connectionTtl() {
        return this.connectionTtl;
    }

    /**
     * Milliseconds, so 60000 is a 60-second time to live.
     */
    public T connectionTtl(Long value) {
        this.connectionTtl = value;
        return (T) this;
    }

    /**
     * List of connectors which consumers created from this factory will use.
     */

    private List<String> connectors;

    @ModelNodeBinding(detypedName = "connectors")
    public List<String> connectors() {
        return this.connectors;
    }

    /**
     * The caller's list is kept, not copied. Both this and discoveryGroup can be set, and nothing
     * here makes them exclusive.
     */
    public T connectors(List<String> value) {
        this.connectors = value;
        return (T) this;
    }

    /**
     * The maximum rate of message consumption for consumers created by this factory, expressed in messages/second.
     * <code>-1</code> means no limit.
     */

    private Integer consumerMaxRate;

    @ModelNodeBinding(detypedName = "consumer-max-rate")
    public Integer consumerMaxRate() {
        return this.consumerMaxRate;
    }

    /**
     * -1 is stored as a value meaning no limit, while null leaves the rate unset.
     */
    public T consumerMaxRate(Integer value) {
        this.consumerMaxRate = value;
        return (T) this;
    }

    /**
     * The size of the consumer window for consumers created by this factory, in bytes.
     */

    private Integer consumerWindowSize;

    @ModelNodeBinding(detypedName = "consumer-window-size")
    public Integer consumerWindowSize() {
        return this.consumerWindowSize;
    }

    /**
     * Bytes held as an Integer, so 65536 is a 64 KiB window.
     */
    public T consumerWindowSize(Integer value) {
        this.consumerWindowSize = value;
        return (T) this;
    }

    /**
     * The name of a discovery group to use to get the list of connectors for this factory.
     */
    private String discoveryGroup;

    @ModelNodeBinding(detypedName = "discovery-group")
    public String discoveryGroup() {
        return this.discoveryGroup;
    }

    public T discoveryGroup(String value) {
        this.discoveryGroup = value;
        return (T) this;
    }

    /**
     * When a consumer of this factory is in <code>DUPS_OK_ACKNOWLEDGE</code> mode, it will acknowledge messages in
     * batches to prevent a flood of acknowledgements from being sent to the server. This value is the size of the batch
     * in bytes.
     */

    private Integer dupsOkBatchSize;

    @ModelNodeBinding(detypedName = "dups-ok-batch-size")
    public Integer dupsOkBatchSize() {
        return this.dupsOkBatchSize;
    }

    /**
     * Bytes, so 1048576 batches acknowledgements per 1 MiB.
     */
    public T dupsOkBatchSize(Integer value) {
        this.dupsOkBatchSize = value;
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
     * Shared with the caller's list, so later changes show through.
     */
    public T entries(List<String> value) {
        this.entries = value;
        return (T) this;
    }

    /**
     * The JMS <code>ConnectionFactory</code> type.
     */

    private String factoryType;

    @ModelNodeBinding(detypedName = "factory-type")
    public String factoryType() {
        return this.factoryType;
    }

    /**
     * Free text, and no set of allowed types is enforced here.
     */
    public T factoryType(String value) {
        this.factoryType = value;
        return (T) this;
    }

    /**
     * Whether to failover after the initial connection.
     */

    private Boolean failoverOnInitialConnection;

    @ModelNodeBinding(detypedName = "failover-on-initial-connection")
    public Boolean failoverOnInitialConnection() {
        return this.failoverOnInitialConnection;
    }

    public T failoverOnInitialConnection(Boolean value) {
        this.failoverOnInitialConnection = value;
        return (T) this;
    }

    /**
     * A group ID to apply to client connections originating from this factory.
     */
    private String groupId;

    @ModelNodeBinding(detypedName = "group-id")
    public String groupId() {
        return this.groupId;
    }

    /**
     * Like clientId, this is stored as plain text with no check.
     */
    public T groupId(String value) {
        this.groupId = value;
        return (T) this;
    }

    /**
     * Whether this connection factory support high availability. If true then connection load balancing and failover
     * is enabled.
     */

    private Boolean ha;

    @ModelNodeBinding(detypedName = "ha")
    public Boolean ha() {
        return this.ha;
    }

    /**
     * Null, true and false are three distinct states here, with null meaning unset.
     */
    public T ha(Boolean value) {
        this.ha = value;
        return (T) this;
    }

    /**
     * The initial number of connection attempts when using <code>createConnection()</code> or making remote calls. The
     * total number of attempts is <code>initialConnectAttempts + 1</code>. <code>-1</code> means "infinite".
     */

    private Integer initialConnectAttempts;

    @ModelNodeBinding(detypedName = "initial-connect-attempts")
    public Integer initialConnectAttempts() {
        return this.initialConnectAttempts;
    }

    /**
     * For example, 3 gives 4 attempts in total, and -1 never stops.
     */
    public T initialConnectAttempts(Integer value) {
        this.initialConnectAttempts = value;
        return (T) this;
    }

    /**
     * The initial number of packets to use when transmitting large messages which the paging system needs to read.
     * After the first part of the message is paged in, the messages will be transmitted on sequential packets as the
     * consumer session parses each packet.
     */

    private Integer initialMessagePacketSize;

    @ModelNodeBinding(detypedName = "initial-message-packet-size")
    public Integer initialMessagePacketSize() {
        return this.initialMessagePacketSize;
    }

    public T initialMessagePacketSize(Integer value) {
        // An Integer with no range check here, so negative values are accepted.
        this.initialMessagePacketSize = value;
        return (T) this;
    }

    /**
     * The maximum time to wait between retries when the connection factory is trying to reconnect to the server.
     */

    private Long maxRetryInterval;

    @ModelNodeBinding(detypedName = "max-retry-interval")
    public Long maxRetryInterval() {
        return this.maxRetryInterval;
    }

    /**
     * Stored as a Long like retryInterval, and no check ties the two together.
     */
    public T maxRetryInterval(Long value) {
        this.maxRetryInterval = value;
        return (T) this;
    }

    /**
     * The smallest size a message can be before it's considered to be a 'large message' and transmitted in fragments by
     * the client.
     */

    private Integer minLargeMessageSize;

    @ModelNodeBinding(detypedName = "min-large-message-size")
    public Integer minLargeMessageSize() {
        return this.minLargeMessageSize;
    }

    /**
     * Bytes held as an Integer, so 102400 treats messages of 100 KiB and more as large.
     */
    public T minLargeMessageSize(Integer value) {
        this.minLargeMessageSize = value;
        return (T) this;
    }

    /**
     * Whether a consumer acknowledges a message as soon as the broker has received it (before the client has received
     * it).
     */

    private Boolean preAcknowledge;

    @ModelNodeBinding(detypedName = "pre-acknowledge")
    public Boolean preAcknowledge() {
        return this.preAcknowledge;
    }

    public T preAcknowledge(Boolean value) {
        this.preAcknowledge = value;
        return (T) this;
    }

    /**
     * The maximum rate of message production for consumers created by this factory, expressed in messages/second.
     * <code>-1</code> means no limit.
     */

    private Integer producerMaxRate;

    @ModelNodeBinding(detypedName = "producer-max-rate")
    public Integer producerMaxRate() {
        return this.producerMaxRate;
    }

    /**
     * The same -1 and null rules apply as for consumerMaxRate.
     */
    public T producerMaxRate(Integer value) {
        this.producerMaxRate = value;
        return (T) this;
    }

    /**
     * The size of the producer window for consumers created by this factory, in bytes.
     */

    private Integer producerWindowSize;

    @ModelNodeBinding(detypedName = "producer-window-size")
    public Integer producerWindowSize() {
        return this.producerWindowSize;
    }

    /**
     * Bytes held as an Integer, so 65536 is 64 KiB.
     */
    public T producerWindowSize(Integer value) {
        this.producerWindowSize = value;
        return (T) this;
    }

    /**
     * The number of reconnection attempts when using <code>createConnection()</code> or making remote calls. The total
     * number of attempts is <code>reconnectAttempts + 1</code>. <code>-1</code> means "infinite".
     */

    private Integer reconnectAttempts;

    @ModelNodeBinding(detypedName = "reconnect-attempts")
    public Integer reconnectAttempts() {
        return this.reconnectAttempts;
    }

    /**
     * As with initialConnectAttempts, 2 gives 3 attempts and -1 retries without end.
     */
    public T reconnectAttempts(Integer value) {
        this.reconnectAttempts = value;
        return (T) this;
    }

    /**
     * The period (in milliseconds) between subsequent reconnection attempts if the connection is down or if
     * attempts to establish the initial connection fail.
     */

    private Long retryInterval;

    @ModelNodeBinding(detypedName = "retry-interval")
    public Long retryInterval() {
        return this.retryInterval;
    }

    /**
     * Milliseconds, so 2000 waits 2 seconds between reconnection attempts.
     */
    public T retryInterval(Long value) {
        this.retryInterval = value;
        return (T) this;
    }

    /**
     * The maximum number of threads in the scheduled thread pool for instantiating and managing objects created from
     * this factory.
     */

    private Integer scheduledThreadPoolMaxSize;

    @ModelNodeBinding(detypedName = "scheduled-thread-pool-max-size")
    public Integer scheduledThreadPoolMaxSize() {
        return this.scheduledThreadPoolMaxSize;
    }

    /**
     * An upper bound on threads, so 5 caps the scheduled pool at five.
     */
    public T scheduledThreadPoolMaxSize(Integer value) {
        this.scheduledThreadPoolMaxSize = value;
        return (T) this;
    }

    /**
     * The maximum number of threads in the thread pool for instantiating and managing objects created from
     * this factory.
     */

    private Integer threadPoolMaxSize;

    @ModelNodeBinding(detypedName = "thread-pool-max-size")
    public Integer threadPoolMaxSize() {
        return this.threadPoolMaxSize;
    }

    /**
     * Like scheduledThreadPoolMaxSize, an Integer with no range check here.
     */
    public T threadPoolMaxSize(Integer value) {
        this.threadPoolMaxSize = value;
        return (T) this;
    }

    /**
     * The batch size (in bytes) between acknowledgements when using the <code>DUPS_OK_ACKNOWLEDGE</code> mode.
     */

    private Integer transactionBatchSize;

    @ModelNodeBinding(detypedName = "transaction-batch-size")
    public Integer transactionBatchSize() {
        return this.transactionBatchSize;
    }

    public T transactionBatchSize(Integer value) {
        // Bytes held as an Integer, and no link to dupsOkBatchSize is enforced.
        this.transactionBatchSize = value;
        return (T) this;
    }

    /**
     * Whether to use the global pools for this connection factory for creating ActiveMQ Artemis JMS objects.
     */

    private Boolean useGlobalPools;

    @ModelNodeBinding(detypedName = "use-global-pools")
    public Boolean useGlobalPools() {
        return this.useGlobalPools;
    }

    public T useGlobalPools(Boolean value) {
        // Null means unset, which is distinct from false.
        this.useGlobalPools = value;
        return (T) this;
    }

}
