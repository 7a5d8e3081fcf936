/*
 * Holds the settings of one named buffer pool in the io subsystem. The name given to the
 * constructor fills the wildcard in the address; the three attributes start null and are set
 * through fluent setters that return this as T so calls chain.
 */
package org.wildfly.swarm.config.io.subsystem.bufferPool;

import org.wildfly.config.runtime.Address;
import org.wildfly.config.runtime.ModelNodeBinding;

@Address("/subsystem=io/buffer-pool=*")
public class BufferPool<T extends BufferPool> {
    private String key;

    /**
     * Stores the key as given, with no check for null or empty; there is no setter, so the name
     * stays fixed for the object's life.
     */
    public BufferPool(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private Integer bufferSize;

    @ModelNodeBinding(detypedName = "buffer-size")
    public Integer bufferSize() {
        return this.bufferSize;
    }

    public T bufferSize(Integer value) {

        this.bufferSize = value;
        return (T) this;
    }

    private Integer buffersPerSlice;

    @ModelNodeBinding(detypedName = "buffers-per-slice")
    public Integer buffersPerSlice() {
        return this.buffersPerSlice;
    }

    public T buffersPerSlice(Integer value) {

        this.buffersPerSlice = value;
        return (T) this;
    }

    private Boolean directBuffers;

    @ModelNodeBinding(detypedName = "direct-buffers")
    public Boolean directBuffers() {
        return this.directBuffers;
    }

    public T directBuffers(Boolean value) {

        this.directBuffers = value;
        return (T) this;
    }

}
