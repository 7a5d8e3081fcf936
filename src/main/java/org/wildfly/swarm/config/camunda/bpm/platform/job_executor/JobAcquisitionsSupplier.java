package org.wildfly.swarm.config.camunda.bpm.platform.job_executor;

/**
* A functional interface that provides {@link JobAcquisitions}
*/
@FunctionalInterface
public interface JobAcquisitionsSupplier<T extends JobAcquisitions> {

    /**
     * The method that provides {@link JobAcquisitions} instances.
     * @return The instance.
     */
    JobAcquisitions get();

}
