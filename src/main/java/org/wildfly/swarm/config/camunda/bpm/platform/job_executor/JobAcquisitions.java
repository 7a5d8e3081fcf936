/*
 * Models one job-acquisition resource under a job executor as a keyed, chainable configuration
 * object whose fields bind to management-model attributes. Each setter stores its value, fires a
 * property change event only if a listener has been registered, and returns this instance cast to
 * the self type T so calls can chain. The key passed to the constructor names the resource at the
 * wildcard address and is never reassigned here. The properties map can be replaced whole or
 * filled one entry at a time.
 */
package org.wildfly.swarm.config.camunda.bpm.platform.job_executor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import org.wildfly.swarm.config.runtime.Address;
import org.wildfly.swarm.config.runtime.AttributeDocumentation;
import org.wildfly.swarm.config.runtime.Keyed;
import org.wildfly.swarm.config.runtime.ModelNodeBinding;
import org.wildfly.swarm.config.runtime.ResourceType;

@Address("/subsystem=camunda-bpm-platform/job-executor=*/job-acquisitions=*")
@ResourceType("job-acquisitions")
public class JobAcquisitions<T extends JobAcquisitions<T>> extends HashMap implements Keyed {


    public JobAcquisitions(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    private String key;

    /**
     * Add a property change listener to this resource.  You may reference the listener directly in
     * order to remove it later.
     * @param listener The listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The support object is created on the first listener, so setters fire nothing until then.
        if ( null == this.pcs ) {
            this.pcs = new PropertyChangeSupport(this);
        }
        this.pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Removing before any listener was added does nothing.
        if ( null != this.pcs ) {
            this.pcs.removePropertyChangeListener(listener);
        }
    }

    @ModelNodeBinding(
            detypedName = "acquisition-strategy"
    )
    public String acquisitionStrategy() {
        return this.acquisitionStrategy;
    }

    public T acquisitionStrategy(String value) {
        Object _oldVal = this.acquisitionStrategy;
        this.acquisitionStrategy = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("acquisitionStrategy", _oldVal, value);
        }
        // Unchecked cast; chaining returns the right type only when a subclass passes itself as T.
        return (T) this;
    }

    @ModelNodeBinding(
            detypedName = "name"
    )
    public String name() {
        return this.name;
    }

    public T name(String value) {
        Object _oldVal = this.name;
        this.name = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("name", _oldVal, value);
        }
        return (T) this;
    }

    @ModelNodeBinding(
            detypedName = "properties"
    )
    public Map properties() {
        return this.properties;
    }

    public T properties(Map value) {
        Object _oldVal = this.properties;
        this.properties = value;
        if (this.pcs != null) {
            this.pcs.firePropertyChange("properties", _oldVal, value);
        }
        return (T) this;
    }

    public T property(String key, Object value) {
        // Creates the map on first use. Unlike properties(Map), this fires no change event and
        // writes into whatever map is already set, so a map given earlier is changed in place; a
        // repeated key overwrites its value.
        if (this.properties == null) {
            this.properties = new HashMap();
        }

        this.properties.put(key, value);

        return (T) this;
    }


    /**
     * Stays null until addPropertyChangeListener runs.
     */
    private PropertyChangeSupport pcs;

    @AttributeDocumentation("Deprecated. Used to switch acquisition strategy for the job executor. Defaults to 'SEQUENTIAL'.")
    private String acquisitionStrategy;

    @AttributeDocumentation("The unique name of the job acquisition.")
    private String name;

    @AttributeDocumentation("Customize the job-acquisition through various properties.")
    private Map properties;

}
