package org.wildfly.swarm.config.camunda.bpm.platform.job_executor;

/**
* A functional interface that receives {@link JobAcquisitions}
*/
@FunctionalInterface
public interface JobAcquisitionsConsumer<T extends JobAcquisitions<T>>
{

    /**
     * The method that receives {@link JobAcquisitions} instances.
     */
    void accept(T jobAcquisitions);

    default JobAcquisitionsConsumer<T> andThen(JobAcquisitionsConsumer<T> after) {
        // Runs this consumer, then after, on the same instance; if accept throws, after is
        // skipped.
        return (T c) -> {
                    accept(c);
                    after.accept(c);
                };
    }


}
